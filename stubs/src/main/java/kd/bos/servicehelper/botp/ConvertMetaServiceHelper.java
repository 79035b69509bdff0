/* Stand-in for the kd.bos platform: the conversion rules from one entity to another, from botp_crrule records. */
package kd.bos.servicehelper.botp;

import java.util.List;

import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class ConvertMetaServiceHelper {

    public static List<ConvertRuleElement> loadRules(String sourceEntity, String targetEntity) {
        QFilter filter = new QFilter("sourceentitynumber", "=", sourceEntity).and("targetentitynumber", "=", targetEntity);
        return Store.select("botp_crrule", new QFilter[]{filter}).stream().map(ConvertRuleElement::new).toList();
    }
}
