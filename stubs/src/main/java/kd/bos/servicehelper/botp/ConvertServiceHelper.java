/*
 * Stand-in for the kd.bos platform's push, done plainly: the selected bills and entries become
 * filters, the rule's plug-ins may change them, each source bill whose rows the filters select
 * becomes one target bill, fields copied by equal name, and the plug-ins then see the targets.
 * Each push records which source bill each target came from.
 */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class ConvertServiceHelper {

    public static ConvertOperationResult push(PushArgs args) {
        DynamicObject rule = Store.find("botp_crrule", args.getRuleId());
        if (rule == null || !args.getSourceEntityNumber().equals(rule.getString("sourceentitynumber"))
                || !args.getTargetEntityNumber().equals(rule.getString("targetentitynumber"))) {
            return new ConvertOperationResult(false, "no conversion rule " + args.getRuleId() + " from "
                    + args.getSourceEntityNumber() + " to " + args.getTargetEntityNumber(), List.of());
        }
        MainEntityType targetType = EntityMetadataCache.getDataEntityType(args.getTargetEntityNumber());
        Set<Object> billIds = new HashSet<>();
        Set<Object> entryIds = new HashSet<>();
        String entryKey = null;
        for (ListSelectedRow row : args.getSelectedRows()) {
            billIds.add(row.getPrimaryKeyValue());
            if (row.getEntryPrimaryKeyValue() != null) {
                entryIds.add(row.getEntryPrimaryKeyValue());
                entryKey = row.getEntryEntityKey();
            }
        }
        List<QFilter> filters = new ArrayList<>(List.of(new QFilter("id", "in", billIds)));
        if (!entryIds.isEmpty()) {
            filters.add(new QFilter(entryKey + ".id", "in", entryIds));
        }
        List<AbstractConvertPlugIn> plugins = new ArrayList<>();
        for (String name : Objects.toString(rule.getString("convertplugins"), "").split(";")) {
            if (!name.isBlank()) {
                try {
                    AbstractConvertPlugIn plugin = (AbstractConvertPlugIn) Class.forName(name.trim()).getDeclaredConstructor().newInstance();
                    plugin.setTgtMainType(targetType);
                    plugins.add(plugin);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create conversion plug-in " + name, e);
                }
            }
        }
        AfterBuildQueryParemeterEventArgs queryArgs = new AfterBuildQueryParemeterEventArgs(filters);
        // Only afterBuildQueryParemeter and afterConvert reach the plug-ins here. The platform's
        // push raises further plug-in events, such as those around field mapping, which this stub
        // never calls.
        plugins.forEach(p -> p.afterBuildQueryParemeter(queryArgs));

        String sourceEntry = rule.getString("sourceentry");
        String targetEntry = rule.getString("targetentry");
        Map<DynamicObject, DynamicObject> targets = new LinkedHashMap<>();
        for (DynamicObject[] pair : Store.rows(args.getSourceEntityNumber(), sourceEntry, queryArgs.getQFilters())) {
            DynamicObject target = targets.computeIfAbsent(pair[0], source -> copy(source, new DynamicObject(targetType)));
            copy(pair[1], target.getDynamicObjectCollection(targetEntry).addNew());
        }
        if (targets.isEmpty()) {
            return new ConvertOperationResult(false, "no source row of " + args.getSourceEntityNumber() + " meets the rule's conditions", List.of());
        }
        // Each link holds the target object itself, in memory, rather than its id at push time.
        targets.forEach((source, target) -> Store.LINKS.add(new Object[]{args.getSourceEntityNumber(), source.getPkValue(), targetType.getName(), target}));
        ExtendedDataEntitySet targetSet = new ExtendedDataEntitySet();
        targetSet.Parse(targets.values().toArray(new DynamicObject[0]), targetType);
        AfterConvertEventArgs convertArgs = new AfterConvertEventArgs(targetSet);
        plugins.forEach(p -> p.afterConvert(convertArgs));
        List<DynamicObject> result = new ArrayList<>();
        for (ExtendedDataEntity entity : convertArgs.getTargetExtDataEntitySet().FindByEntityKey(targetType.getName())) {
            result.add(entity.getDataEntity());
        }
        return new ConvertOperationResult(true, null, result);
    }

    /** The bills that the pushes made the target bill from, as source entity to bill ids. */
    public static Map<String, Set<Object>> findSourceBills(String targetEntity, Object targetId) {
        Map<String, Set<Object>> sources = new LinkedHashMap<>();
        for (Object[] link : Store.LINKS) {
            // The target's id is read at lookup and compared as text, so a target saved after the
            // push is found under the id that saving gave it.
            if (link[2].equals(targetEntity) && String.valueOf(targetId).equals(String.valueOf(((DynamicObject) link[3]).getPkValue()))) {
                sources.computeIfAbsent((String) link[0], k -> new HashSet<>()).add(link[1]);
            }
        }
        return sources;
    }

    /** Copies each field that both have, but the id and the status, and returns the target. */
    private static DynamicObject copy(DynamicObject source, DynamicObject target) {
        EntityType sourceType = source.getDataEntityType();
        for (String name : target.getDataEntityType().getProperties().keySet()) {
            if (!"id".equals(name) && !"billstatus".equals(name) && sourceType.findProperty(name) != null) {
                target.set(name, source.get(name));
            }
        }
        return target;
    }
}
