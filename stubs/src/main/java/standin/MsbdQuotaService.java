/*
 * Stand-in for the msbd app's quota service. A quota scheme (msbd_quotascheme) names the keys an
 * entry is matched on and its calculation rule; quota records (pm_purquota) give a supplier's rate
 * and rank for an org, material and procedure. The validity date is not matched: the records here
 * carry no validity period.
 */
package standin;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class MsbdQuotaService {

    /** The scheme's match keys, empty when there is no such scheme. */
    public Set<String> quotaQueryMatchKey(Object schemeId) {
        DynamicObject scheme = Store.find("msbd_quotascheme", schemeId);
        Set<String> keys = new LinkedHashSet<>();
        if (scheme != null && scheme.getString("matchkeys") != null) {
            Arrays.stream(scheme.getString("matchkeys").split(",")).map(String::trim).filter(k -> !k.isEmpty()).forEach(keys::add);
        }
        return keys;
    }

    /**
     * For each entry of dataInfos, the quota records matching its keys share its baseQty by rate;
     * a share is raised to a whole number of packages. Shares are grouped by rank.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> quotaCalculateService(Map<String, Object> param) {
        Object schemeId = param.get("quotaSchemeID");
        Set<String> keys = quotaQueryMatchKey(schemeId);
        keys.remove("validdate");
        List<Map<String, Object>> details = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> data : ((Map<String, Map<String, Object>>) param.get("dataInfos")).entrySet()) {
            QFilter[] filters = keys.stream().map(k -> new QFilter(k, "=", data.getValue().get(k))).toArray(QFilter[]::new);
            List<DynamicObject> quotas = keys.isEmpty() ? List.of() : Store.select("pm_purquota", filters);
            Map<String, Object> detail = new HashMap<>();
            detail.put("dataKey", data.getKey());
            detail.put("dataSuccess", !quotas.isEmpty());
            details.add(detail);
            if (quotas.isEmpty()) {
                continue;
            }
            detail.put("quotaCalRuleID", Store.find("msbd_quotascheme", schemeId).getLong("quotacalrule"));
            BigDecimal baseQty = (BigDecimal) data.getValue().get("baseQty");
            BigDecimal totalRate = quotas.stream().map(q -> q.getBigDecimal("quotarate")).reduce(BigDecimal.ZERO, BigDecimal::add);
            Map<Integer, List<Map<String, Object>>> byRank = new TreeMap<>();
            for (DynamicObject quota : quotas) {
                BigDecimal share = baseQty.multiply(quota.getBigDecimal("quotarate")).divide(totalRate, MathContext.DECIMAL64);
                BigDecimal pack = quota.getBigDecimal("packageqty");
                Map<String, Object> info = new HashMap<>();
                info.put("supplier", quota.getLong("supplier"));
                info.put("quotarate", quota.getBigDecimal("quotarate"));
                info.put("quotaedBaseQty", share);
                info.put("srcAdjustBaseQty", pack.signum() > 0 ? share.divide(pack, 0, RoundingMode.CEILING).multiply(pack) : share);
                info.put("material", quota.getLong("material"));
                info.put("quotaId", quota.getPkValue());
                info.put("maxBaseQty", quota.getBigDecimal("maxqty"));
                info.put("minBaseQty", quota.getBigDecimal("minqty"));
                info.put("packageBaseQty", pack);
                byRank.computeIfAbsent((Integer) quota.get("rank"), r -> new ArrayList<>()).add(info);
            }
            detail.put("quotaCalculateResultInfos", byRank);
        }
        boolean success = details.stream().anyMatch(d -> (Boolean) d.get("dataSuccess"));
        Map<String, Object> result = new HashMap<>();
        result.put("success", success);
        result.put("detail", success ? "" : "未匹配到符合配额应用方案条件的配额。");
        result.put("quotaRecordDetails", details);
        return result;
    }
}
