/*
 * Widens a manufacturing-order-to-purchase-order push so the source rows always come with their
 * tree relatives, and fills in the purchase orders after conversion. afterBuildQueryParemeter
 * swaps the selected entry filter for one that also covers each entry's direct children and direct
 * parent, or every entry of the selected bills. afterConvert fills any missing entry tax rate from
 * the material master or the supplier. It then passes every target bill to a purchase-order
 * service for default values and loads the returned objects back into the target set.
 */
package kd.mmc.om.botp.order;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * om_mftorder 下推采购订单的转换插件
 */
public class Order2PurOrderBotpPlugin extends AbstractConvertPlugIn {

    /**
     * Collects ids from two kinds of incoming filter, those on "treeentryentity.id" and those on
     * bill "id", and only counts values that arrive as a Set. It then grows the entry set by
     * queries on "om_mftorder" and adds one "in" filter on the result. Example: selecting entry 5,
     * whose parent is 2 and whose children are 7 and 8, ends with the filter id in {5, 7, 8, 2}.
     */
    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        Set<Long>entryIds = new HashSet<>(6);
        Set<Object>billIds = new HashSet<>(6);
        List<QFilter> qFilters = e.getQFilters();
        Iterator<QFilter> iterator = qFilters.iterator();
        while (iterator.hasNext()) {
            QFilter qFilter = iterator.next();
            String property = qFilter.getProperty();
            // The original entry filter is removed so that the wider filter added at the end
            // replaces it rather than being combined with it.
            if ("treeentryentity.id".equals(property)) {
                Object value = qFilter.getValue();
                if (value instanceof Set) {
                    entryIds.addAll((Collection<? extends Long>) value);
                    iterator.remove();
                }
            }
            // Bill id filters stay in the query; the ids are only copied out so they can narrow
            // the child lookup or list every entry of those bills.
            if ("id".equals(property)){
                Object value = qFilter.getValue();
                if (value instanceof Set){
                    billIds.addAll((Collection<? extends Object>) value);
                }
            }
        }
        String sourceEntity ="om_mftorder";
        String algoKey = Order2PurOrderBotpPlugin.class.getName() + ".afterBuildQueryParemeter";
        if (!entryIds.isEmpty()){
            // 查询下级分录
            QFilter entryPidFilter = new QFilter("treeentryentity.pid", "in", entryIds);
            QFilter[] childFilters = {entryPidFilter};
            if (billIds.size()>0){
                entryPidFilter.and("id","in",billIds);
            }
            // Finds entries whose pid is one of the selected ids, which reaches children one level
            // down and no further.
            DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, sourceEntity, "treeentryentity.id",childFilters, null);
            try (dataSet) {
                while (dataSet.hasNext()) {
                    Row next = dataSet.next();
                    entryIds.add(next.getLong("treeentryentity.id"));
                }
            }
            // 补充上级分录 -- pid
            QFilter[] parentFilters ={new QFilter("treeentryentity.id", "in",entryIds)};
            // Reads the pid of every entry gathered so far, children included, and adds those that
            // are neither null nor 0, so each entry's direct parent joins the set.
            DataSet parentDataSet = QueryServiceHelper.queryDataSet(algoKey, sourceEntity, "treeentryentity.pid", parentFilters, null);
            try (parentDataSet) {
                while (parentDataSet.hasNext()) {
                    Row next = parentDataSet.next();
                    Long pid = next.getLong("treeentryentity.pid");
                    if (pid != null && pid != 0) {
                        entryIds.add(pid);
                    }
                }
            }
        }
        else if (!billIds.isEmpty()){
            // With no entry selection but a bill selection, every tree entry of those bills is
            // gathered.
            QFilter[] billFilters ={new QFilter("id","in",billIds)};
            DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, sourceEntity, "treeentryentity.id", billFilters,null);
            try (dataSet) {
                while (dataSet.hasNext()) {
                    Row next = dataSet.next();
                    entryIds.add(next.getLong("treeentryentity.id"));
                }
            }
        }
        // Added in every case; when neither kind of id was found, this is an "in" filter over an
        // empty set.
        qFilters.add(new QFilter("treeentryentity.id","in",entryIds));
    }

    /**
     * Runs after field mapping, on the target bills of the main target type.
     */
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(getTgtMainType().toString());
        List<DynamicObject> bills = new ArrayList<>(entitys.length);
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject dataEntity = entity.getDataEntity();
            DynamicObject supplier = dataEntity.getDynamicObject("supplier");
            DynamicObjectCollection billEntry = dataEntity.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : billEntry) {
                DynamicObject taxrateid = entry.getDynamicObject("taxrateid");
                // Only blank tax rates are filled, so a tax rate already set by the conversion is
                // kept.
                if (taxrateid == null) {
                    DynamicObject material = entry.getDynamicObject("material");//物料
                    DynamicObject defaultTaxRate = getDefaultTaxRate(supplier, material);
                    if (defaultTaxRate != null) {
                        entry.set("taxrateid", defaultTaxRate);
                        entry.set("taxrate", defaultTaxRate.getBigDecimal("taxrate"));
                    }
                }
            }
            bills.add(dataEntity);
        }
        if (!bills.isEmpty()){
            // Sends every converted bill together in one call to the "scmc"/"pm" PurOrderService
            // method batchSetPODefValue. The returned list then replaces the contents of the
            // target set, using the type of the first bill for all of them.
            List<DynamicObject> dynamicObjects = (List<DynamicObject>)DispatchServiceHelper
                    .invokeBizService("scmc","pm","PurOrderService","batchSetPODefValue",
                            new Object[]{bills});
            MainEntityType mainType = (MainEntityType)bills.get(0).getDataEntityType();
            entitySet.Parse(dynamicObjects.toArray(new DynamicObject[0]),mainType);
            e.setTargetExtDataEntitySet(entitySet);
        }
    }

    /**
     * Prefers the tax rate on the material's master record and falls back to the supplier's tax
     * rate. Returns null when neither exists; otherwise it returns the "bd_taxrate" record from
     * the cached load, with id, taxrate, activedate and expdate.
     */
    public static DynamicObject getDefaultTaxRate(DynamicObject supplier, DynamicObject material) {
        DynamicObject taxrate = null;
        if (material != null) {
            DynamicObject master = material.getDynamicObject("masterid");
            if (master != null && master.getDynamicObject("taxrate") != null) {
                taxrate = master.getDynamicObject("taxrate");
            }
        }
        if (taxrate == null && supplier != null){
                taxrate = supplier.getDynamicObject("taxrate");
        }
        if (taxrate != null) {
            // The primary key is cast to Long, so this requires a tax rate key of that type.
            Long taxRateId = (Long)taxrate.getPkValue();
            // 查询税率
            taxrate = BusinessDataServiceHelper.loadSingleFromCache("bd_taxrate",
                    "id, taxrate,activedate,expdate", new QFilter[]{new QFilter("id", "=", taxRateId)});
        }
        return taxrate;
    }
}
