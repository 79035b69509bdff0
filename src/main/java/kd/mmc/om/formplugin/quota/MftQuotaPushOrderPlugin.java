/*
 * Splits selected source-bill entries across suppliers by a quota scheme, then pushes the chosen
 * splits into target bills. When the form opens, it picks a default conversion rule and queries
 * the source entries named in the show parameters. It then asks the msbd quota service for
 * allocations and writes one result row per allocated supplier. Editing a result quantity
 * recomputes the base and auxiliary quantities. The generateorder operation groups the selected
 * result rows by supplier and pushes each group's source entries, with per-entry quantities as
 * custom parameters, then saves the targets and returns their ids to the parent form. The entityid
 * show parameter names the source entity and decides the target entity and entry in several
 * methods.
 */
package kd.mmc.om.formplugin.quota;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.UnitConvertHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;
import kd.mmc.om.business.pojo.ReturnResultInfo;

import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.collections4.multimap.ArrayListValuedHashMap;

/**
 *@description 委外配额方案下推表单插件
 */
@SuppressWarnings("unused")
public class MftQuotaPushOrderPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Shared by the instance methods and the static push helper. It records the timing of result
     * filling and the outcome of each push, save, submit and audit.
     */
    private static final Log log = LogFactory.getLog(MftQuotaPushOrderPlugin.class);
    /**
     * Entity whose records are loaded from cache, in one query, to fill the unit fields of the
     * result rows.
     */
    private static final String BD_MEASUREUNITS = "bd_measureunits";
    private static final String BD_MEASUREUNITS_ID = "id";
    private static final int zero = 0;
    private static final String ORG = "org";
    private static final String ENTRYID = "entryid";
    /**
     * Passed to the push helper as the source entry entity key.
     */
    private static final String BILLENTRY = "billentry";
    /**
     * Status passed to the push helper, so pushed target bills are saved but neither submitted nor
     * audited.
     */
    private static final String SAVE = "save";
    private static final String SUCCESSLIST = "successlist";
    private static final String ISQUOTA = "isquota";
    private static final String QUOTA = "quota";

    /**
     * 注册F7事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        IFormView view = this.getView();
        // The conversion rule picker. When it exists on the form, this plugin listens to it so
        // that beforeF7Select can narrow its list.
        BasedataEdit botpRuleEdit = view.getControl("botprule");
        if (botpRuleEdit != null) {
            botpRuleEdit.addBeforeF7SelectListener(this);
        }
    }

    /**
     * 按配额方案计算分配结果并填入结果分录
     * @param evt 事件参数
     */
    @Override
    public void afterCreateNewData(EventObject evt) {
        // Runs before any early return below, so botprule holds a default rule even when the quota
        // calculation stops with a tip.
        ruleDefValue();
        IDataModel model = getModel();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        @SuppressWarnings("unchecked")
        List<Long> applyBillEntryId = (List<Long>)formShowParameter.getCustomParam(ENTRYID);
        // String.valueOf of the order date field. A missing date becomes the text "null" and is
        // sent as validdate unchanged.
        String bizTime = String.valueOf(this.getModel().getValue("biztime"));
        Long quotaScheme = (Long)formShowParameter.getCustomParam("quotascheme");
        //源单实体编码
        String entityName = (String) formShowParameter.getCustomParam("entityid");
        // Source metadata, used only to check whether the billentry entry has a workproid field.
        MainEntityType dataEntityType = (MainEntityType) MetadataServiceHelper.getDataEntityType(entityName);
        EntityType entryEntityType = dataEntityType.getAllEntities().get("billentry");
        @SuppressWarnings("unchecked")
        Set<String> matchKeys = (Set<String>) DispatchServiceHelper.invokeBizService("mpscmm","msbd", "msbdQuotaService", "quotaQueryMatchKey", new Object[]{quotaScheme});
		if (matchKeys.size() == 0){
			this.getView().showTipNotification(ResManager.loadKDString("未找到配额应用方案，或匹配条件为空。", "MftQuotaPushOrderPlugin_0", "mmc-om-formplugin", new Object[0]));
			return;
		}
        // 按选中的源单分录查询，查询字段取决于匹配条件
        QFilter qFilter = new QFilter("billentry.id", "in", applyBillEntryId);
        Set<String> selectlistFields = new HashSet<>(10);
        // 组织
        if (matchKeys.contains(ORG)) {
            selectlistFields.add("org");
        }
        // 物料
        if (matchKeys.contains("material")) {
            selectlistFields.add("billentry.material");
            selectlistFields.add("billentry.materialmasterid");
        }
        // 工序
        if (matchKeys.contains("procedure")) {
            // When procedure matching is required but the source entry has no workproid property,
            // setup stops here instead of querying a field that does not exist.
            if (entryEntityType.findProperty("workproid") == null) {
                this.getView().showTipNotification(ResManager.loadKDString("配额应用方案匹配条件中，“工序”在单据中不存在，请检查配额应用方案配置。", "MftQuotaPushOrderPlugin_10", "mmc-om-formplugin", new Object[0]));
                return;
            }
            selectlistFields.add("billentry.workproid");
        }
        // Ids, bill number, sequence and every quantity and unit column are always queried,
        // whatever the match keys.
        Collections.addAll(selectlistFields,"id","billno","billentry.id","billentry.seq");
        Collections.addAll(selectlistFields,"billentry.qty","billentry.joinqty","billentry.unit","billentry.baseqty",
            "billentry.joinbaseqty","billentry.baseunit","billentry.auxqty","billentry.auxunit");
        // The HashSet gives an arbitrary column order, but the query only depends on the names.
        String selectFields = selectlistFields.stream().collect(Collectors.joining(","));
        // Sorting by entry id fixes the order of dataInfos and, through it, the order of the
        // result rows.
        DynamicObjectCollection rows =  QueryServiceHelper.query(entityName,selectFields,new QFilter[]{qFilter},"billentry.id");

        // 单据分录的数据组装成配额计算需要的结构
        if (!rows.isEmpty()){
            // Number of selected entries, shown later in the summary label.
            Integer dataNum = rows.size();// 选中的申请单分录行数
            // 配额方案id 数据集 日期
            Map<String,Object> quotaCalParam = new HashMap<>(16);
            // Keyed by the entry id as text, in query order. The service echoes this key back as
            // dataKey, which is how results are matched to rows.
            Map<String, Map<String, Object>> dataInfos = new LinkedHashMap<>(16);
            for (DynamicObject row : rows) {
                Map<String,Object> dataInfo = new HashMap<>(16);
                // 组织
                if (matchKeys.contains(ORG)) {
                    dataInfo.put(ORG,row.get("org"));
                }
                // 物料
                if (matchKeys.contains("material")) {
                    // Prefers the entry's own material master id. When that is null or 0, it falls
                    // back to the master id of the cached material, and to 0 when that material is
                    // not found.
                    if (row.get("billentry.materialmasterid") != null && !row.get("billentry.materialmasterid").equals(0L)) {
                        dataInfo.put("material",row.get("billentry.materialmasterid"));
                    } else {
                        DynamicObject materialpur = MaterialQueryHelper.getDataCacheByID(row.get("billentry.material"));
                        dataInfo.put("material",materialpur == null ? 0L : materialpur.get("masterid"));
                    }
                }
                // 日期
                if (matchKeys.contains("validdate")) {
                    dataInfo.put("validdate" ,bizTime);
                }
                // 工序
                if (matchKeys.contains("procedure")) {
                    dataInfo.put("procedure",row.get("billentry.workproid"));
                }
                // 配额数量
                BigDecimal quotaQty = row.getBigDecimal("billentry.baseqty").subtract(row.getBigDecimal("billentry.joinbaseqty"));
                // baseQty
                dataInfo.put("baseQty",quotaQty);
                // baseUnit
                dataInfo.put("baseUnit",row.get("billentry.baseunit"));

                dataInfos.put(row.get("billentry.id").toString(),dataInfo);
            }
            // The calculation input holds only the scheme id and the per-entry data map.
            quotaCalParam.put("quotaSchemeID",quotaScheme);
            quotaCalParam.put("dataInfos",dataInfos);

            // 执行配额计算
            @SuppressWarnings("unchecked")
            Map<String, Object> quotaResult = (Map<String, Object>) DispatchServiceHelper.invokeBizService("mpscmm","msbd", "msbdQuotaService", "quotaCalculateService", new Object[]{quotaCalParam});
            // A null or false success flag stops setup. The tip shows the service's detail text
            // when it is non-empty, and a generic configuration hint otherwise.
            Boolean isSuccess = (Boolean) quotaResult.get("success");
            if (isSuccess == null || !isSuccess) {
                if (quotaResult.get("detail") != null && !quotaResult.get("detail").equals("")) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("所选数据%1$s","MftQuotaPushOrderPlugin_1","mmc-om-formplugin",new Object[0]),quotaResult.get("detail")));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请检查委外配额定义、配额应用方案配置或匹配条件的符合情况。", "MftQuotaPushOrderPlugin_2", "mmc-om-formplugin", new Object[0]));
                }
                return;
            }
            log.info("配额结果呈现到界面开始：" + LocalDateTime.now());
            // 给结果字段赋值
            @SuppressWarnings("unchecked")
            List<Map<String,Object>> quotaRecordDetails = (List<Map<String,Object>>)quotaResult.get("quotaRecordDetails");
            // Without detail records the summary label is not set and no result rows are created.
            if (quotaRecordDetails != null) {
                // 单位集合
                HashSet<Long> unitColl = new HashSet<>(rows.size());
                // Maps each source entry id to its bill id. The map is read back when srcbillid is
                // written on each result row.
                Map<Long,Long> idMap = new HashMap<>(rows.size());//源单分录Id，源单ID
                for (DynamicObject row : rows) {
                    Long unitId = row.getLong("billentry.unit");
                    Long baseUnitId = row.getLong("billentry.baseunit");
                    Long auxUnitId = row.getLong("billentry.auxunit");
                    unitColl.add(unitId);
                    unitColl.add(baseUnitId);
                    if (auxUnitId != null && auxUnitId != 0L) {
                        unitColl.add(auxUnitId);
                    }
                    Long entryId = row.getLong("billentry.id");
                    Long billId = row.getLong("id");
                    idMap.put(entryId,billId);
                }
                QFilter unitFilter = new QFilter("id","in",unitColl);
                Map<Object,DynamicObject> units = BusinessDataServiceHelper.loadFromCache(BD_MEASUREUNITS,new QFilter[]{unitFilter});
                // Running index over all result rows, across entries and ranks. It assumes the
                // result entry starts empty, so the rows created by each batch line up with this
                // index.
                int rowId = 0;
                // Looping over source rows on the outside keeps result rows grouped by source
                // entry in query order, whatever order the service returns details in.
                for (DynamicObject rowData : rows) {
                    for (int n = 0; n < quotaRecordDetails.size(); n++) {
                        Map<String,Object> recordDetail = quotaRecordDetails.get(n);
                        // A detail applies to a row only when dataSuccess is true and its dataKey
                        // equals the row's entry id as text. A detail without an allocation map is
                        // skipped.
                        if (recordDetail.get("dataSuccess") != null && (Boolean)recordDetail.get("dataSuccess") && rowData.getString("billentry.id").equals(recordDetail.get("dataKey").toString())) {
                            // 分录对应的一行或多行数据
                            @SuppressWarnings("unchecked") Map<Integer,List<Map<String,Object>>> quotaInfos = (Map<Integer,List<Map<String,Object>>>)recordDetail.get("quotaCalculateResultInfos");
                            if (quotaInfos == null) {
                                continue;
                            }
                            // 配额血缘 分配方式 物料数量 单位 分配数量 最大计量单位数量 最小计量单位数量
                            for (int m = 1; m < 999; m++) {
                                List<Map<String,Object>> quotaedInfoLst = quotaInfos.get(m);
                                if (quotaedInfoLst != null) {
                                    // 给结果单据赋值
                                    model.batchCreateNewEntryRow("resultentryentity",quotaedInfoLst.size());
                                    // Quantities missing from the service result are read as zero
                                    // through this value.
                                    BigDecimal qtyZero = new BigDecimal(0);
                                    // 配额信息
                                    for (int i = 0; i < quotaedInfoLst.size(); i++) {
                                        // maxBaseQty
                                        BigDecimal maxBaseQty = new BigDecimal(quotaedInfoLst.get(i).get("maxBaseQty") != null ? quotaedInfoLst.get(i).get("maxBaseQty").toString()  : qtyZero.toString());
                                        // minBaseQty
                                        BigDecimal minBaseQty = new BigDecimal(quotaedInfoLst.get(i).get("minBaseQty") != null ? quotaedInfoLst.get(i).get("minBaseQty").toString() : qtyZero.toString());
                                        // packageBaseQty
                                        BigDecimal packageBaseQty = new BigDecimal(quotaedInfoLst.get(i).get("packageBaseQty") != null ? quotaedInfoLst.get(i).get("packageBaseQty").toString() : qtyZero.toString());
                                        // The rank key itself becomes the row's supply rank, and
                                        // the material comes from the source row, not from the
                                        // service.
                                        model.setValue("supplyrank",m,rowId);
                                        model.setValue("resultmaterial", rowData.getLong("billentry.material"), rowId);
                                        // 供应商
                                        model.setValue("resultsupplier", quotaedInfoLst.get(i).get("supplier"),rowId);
                                        // 分配比例
                                        model.setValue("quotarate", quotaedInfoLst.get(i).get("quotarate"),rowId);
                                        // 分配基本数量
                                        BigDecimal allotbaseqty = new BigDecimal(quotaedInfoLst.get(i).get("quotaedBaseQty") != null ? quotaedInfoLst.get(i).get("quotaedBaseQty").toString() : qtyZero.toString());
                                        // 物料信息相关的配额数量需要进行计量单位换算
                                        // 基本数量
                                        BigDecimal baseQty = new BigDecimal(quotaedInfoLst.get(i).get("srcAdjustBaseQty") != null ? quotaedInfoLst.get(i).get("srcAdjustBaseQty").toString() : qtyZero.toString());
                                        // 计量单位
                                        DynamicObject baseUnit = units.get(rowData.getLong("billentry.baseunit"));
                                        // Units come from the cached map by the source row's ids.
                                        // A unit missing from the map leaves the field empty and
                                        // converts with id 0.
                                        Long baseUnitId = baseUnit == null ? 0L : baseUnit.getLong("id");
                                        DynamicObject unit = units.get(rowData.getLong("billentry.unit"));
                                        Long unitId = unit == null ? 0L : unit.getLong("id");
                                        DynamicObject auxUnit = units.get(rowData.getLong("billentry.auxunit"));
                                        Long auxUnitId = auxUnit == null ? 0L : auxUnit.getLong("id");

                                        // Quantities in the order unit, the auxiliary unit and the
                                        // max and min bill quantities are converted only when the
                                        // result names a material. Base quantity, units and links
                                        // are set either way.
                                        if (quotaedInfoLst.get(i).get("material") != null) {
                                            Long materialID = Long.valueOf(quotaedInfoLst.get(i).get("material").toString());
                                            // qty
                                            BigDecimal qty = UnitConvertHelper.calculateNewQty(baseQty,unitId,baseUnitId,materialID, new StringBuilder());
                                            // 分配数量
                                            BigDecimal allotqty = UnitConvertHelper.calculateNewQty(allotbaseqty,unitId,baseUnitId,materialID, new StringBuilder());
                                            // 辅助数量
                                            BigDecimal auxQty = UnitConvertHelper.calculateNewQty(baseQty,auxUnitId,baseUnitId,materialID, new StringBuilder());
                                            // maxQty
                                            BigDecimal maxQty = UnitConvertHelper.calculateNewQty(maxBaseQty,unitId,baseUnitId,materialID, new StringBuilder());
                                            // minQty
                                            BigDecimal minQty = UnitConvertHelper.calculateNewQty(minBaseQty,unitId,baseUnitId,materialID, new StringBuilder());
                                            // Each conversion passes the quantity, the unit to
                                            // convert to and the base unit it is in, using the
                                            // material's rates. For example, 70 base pieces at an
                                            // assumed 10 pieces per order unit gives 7.
                                            model.setValue("quotaqty",qty, rowId);
                                            model.setValue("allotqty", allotqty, rowId);
                                            model.setValue("auxqty",auxQty, rowId);
                                            model.setValue("maxbillqty",maxQty,rowId);
                                            model.setValue("minbillqty",minQty,rowId);
                                        }
                                        // Values the result row needs whether or not conversion
                                        // ran. The minimum package quantity is stored as returned,
                                        // in base units.
                                        model.setValue("baseqty",baseQty, rowId);
                                        model.setValue("baseunit",baseUnit,rowId);
                                        model.setValue("resultunit",unit,rowId);
                                        model.setValue("auxunit",auxUnit,rowId);
                                        // 最小采购包装数量
                                        model.setValue("packagebatchqty",packageBaseQty,rowId);
                                        // 配额档案
                                        DynamicObject purQuota = BusinessDataServiceHelper.loadSingleFromCache("pm_purquota",new QFilter[]{new QFilter("id", "in", quotaedInfoLst.get(i).get("quotaId"))});
                                        model.setValue("purquotanum",purQuota, rowId);
                                        // 配额计算规则
                                        DynamicObject quotacalrule = BusinessDataServiceHelper.loadSingleFromCache("msbd_quotacalrule",new QFilter[]{new QFilter("id", "in", recordDetail.get("quotaCalRuleID"))});
                                        model.setValue("quotacalrule",quotacalrule, rowId);

                                        // Links each result row back to its source entry and bill.
                                        // createOrder reads these links to build the push
                                        // selection.
                                        model.setValue("srcbillentryid",rowData.getLong("billentry.id"), rowId);
                                        model.setValue("srcbillid",idMap.get(rowData.get("billentry.id")), rowId);
                                        rowId++;
                                    }
                                }

                            }
                        }
                    }
                }
                // Fills the summary with the selected entry count, the number of details the
                // service returned and the total result rows created. For example, 3 entries whose
                // allocations yield 5 rows show 3, 3 and 5.
                String result = String.format(ResManager.loadKDString("根据配额计算，选中的%1$s行申请单分录中有%2$s行被拆分为%3$s行。","MftQuotaPushOrderPlugin_3","mmc-om-formplugin",new Object[0]),dataNum,quotaRecordDetails.size(),rowId);
                // Assumes the form has a labelap label control.
                Label labelAp = this.getView().getControl("labelap");
                labelAp.setText(result);
                log.info("配额结果呈现到界面结束：" + LocalDateTime.now());
            }
        }
    }
    /**
     * 操作前事件校验日期
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Every operation on this form is cancelled while the order date is empty, not only
        // generateorder. createOrder reads the date's time for each push, so it must be set before
        // any push runs.
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        Date biztime = (Date)model.getValue("biztime");
        if (biztime == null) {
            view.showTipNotification(ResManager.loadKDString("请选择订单日期。", "MftQuotaPushOrderPlugin_4", "mmc-om-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Result-row fields fire here with a change set. Each entry carries its row index and row
        // data.
        String fieldKey = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        IDataModel model = this.getModel();
        for (int i = 0; i < changeSet.length; i++) {
            ChangeData changeData = changeSet[i];
            Object newValue = changeData.getNewValue();
            Object oldValue = changeData.getOldValue();
            DynamicObject dataEntity = changeData.getDataEntity();
            int rowIndex = changeData.getRowIndex();

            // No-change cases: both values null, equal values, base data with the same primary
            // key, or decimals equal apart from scale, such as 5.0 and 5.00. These return from the
            // whole method rather than skipping to the next change entry.
            if ((newValue == null) && (oldValue == null)) {
                return;
            }
            if ((newValue != null) && newValue.equals(oldValue)) {
                return;
            }
            if ((oldValue instanceof DynamicObject) && (newValue instanceof DynamicObject)
                && ((DynamicObject)oldValue).getPkValue().equals(((DynamicObject)newValue).getPkValue())) {
                return;
            }
            if (oldValue instanceof BigDecimal && newValue instanceof BigDecimal) {
                if (((BigDecimal)oldValue).compareTo((BigDecimal)newValue) == 0) {
                    return;
                }
            }
            // Only quotaqty edits trigger reconversion. Other fields fall through without effect.
            if ("quotaqty".equals(fieldKey)) {
                // 结果辅助单位
                DynamicObject auxUnit = dataEntity.getDynamicObject("auxunit");
                Long auxUnitId = auxUnit == null ? 0 : auxUnit.getLong("id");
                // 物料
                DynamicObject material = dataEntity.getDynamicObject("resultmaterial");
                DynamicObject masterid = material.getDynamicObject("masterid");
                // Without a material master there are no conversion rates, so the typed quantity
                // is left as is and nothing else changes.
                if (null == masterid) {
                    return;
                }
                Long materialmasterid = (Long)masterid.getPkValue();
                // 基本单位
                DynamicObject baseUnit = dataEntity.getDynamicObject("baseunit");
                Long baseUnitId = baseUnit == null ? 0 : baseUnit.getLong("id");
                // 结果单位
                DynamicObject resultUnit = dataEntity.getDynamicObject("resultunit");
                Long resultUnitId = resultUnit == null ? 0 : resultUnit.getLong("id");

                BigDecimal resultQty = (BigDecimal)newValue;
                // 基本单位数量 = 结果单位数量 * 换算率
                BigDecimal baseUnitQty = UnitConvertHelper.calculateNewQty(resultQty, baseUnitId, resultUnitId, materialmasterid,new StringBuilder());

                model.setValue("baseqty", baseUnitQty, rowIndex);

                String unitconvertdir = masterid.getString("unitconvertdir");
                // 换算方向为A或C时同步换算辅助数量
                if (StringUtils.equals("A", unitconvertdir) || StringUtils.equals("C", unitconvertdir)) {
                    BigDecimal changeAuxQty = UnitConvertHelper.calculateNewQty(resultQty, auxUnitId, resultUnitId, materialmasterid,new StringBuilder());
                    model.setValue("auxqty", changeAuxQty, rowIndex);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs){
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // Only generateorder is handled here. Other operations get just the base behaviour.
        if ("generateorder".equals(key)) {
            // 1.数量为0的不允许进行生成
            DynamicObject bill = model.getDataEntity(true);
            DynamicObjectCollection entryRow = bill.getDynamicObjectCollection("resultentryentity");
            List<Integer> qtyEmptyRow = new ArrayList<>(10);
            EntryGrid entry = (EntryGrid) this.getControl("resultentryentity");
            int[] selectRows = entry.getSelectRows();
            // Bounds the check by the smaller of the selection size and the entry size.
            int size = selectRows.length > entryRow.size() ? entryRow.size() : selectRows.length;
            for (int rowIndex = 0; rowIndex < size; rowIndex++) {
                DynamicObject row = entryRow.get(selectRows[rowIndex]);
                BigDecimal quotaqty = row.getBigDecimal("quotaqty");
                // compareTo ignores scale, so a quantity of 0.00 also counts as empty.
                if (BigDecimal.ZERO.compareTo(quotaqty) == 0) {
                    // Grid indexes are zero-based, and the collected row numbers are one-based.
                    // For example, index 2 is stored as 3.
                    int rowNum = selectRows[rowIndex] + 1;
                    qtyEmptyRow.add(rowNum);
                }
            }
            // A single selected row with zero quantity blocks the push for all selected rows.
            if (qtyEmptyRow.size() > 0) {
                view.showTipNotification(ResManager.loadKDString("请填写“配额数量”。","MftQuotaPushOrderPlugin_5","mmc-om-formplugin",new Object[0]));
                return;
            }
            // An empty selection only shows a tip, and nothing is pushed.
            if (selectRows.length < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。","MftQuotaPushOrderPlugin_6","mmc-om-formplugin",new Object[0]));
            } else {
                // 2.下推委外订单
                MultiValuedMap<Long,DynamicObject> map = new ArrayListValuedHashMap<>(selectRows.length);
                for (int i = 0; i < selectRows.length; i++) {
                    int rowIndex = selectRows[i];
                    DynamicObject supplier = (DynamicObject) this.getModel().getValue("resultsupplier",rowIndex);
                    Long supplierId = (Long)supplier.getPkValue();
                    DynamicObject row = (DynamicObject) this.getModel().getEntryRowEntity("resultentryentity", rowIndex);
                    map.put(supplierId, row);
                }
                createOrder(selectRows, map);
            }
        }
    }
    /**
     * 下推生成目标单
     * @param selectRows 选中的结果分录行
     * @param rowSupplier 按供应商分组的结果分录行
     */
    protected void createOrder(int[] selectRows, MultiValuedMap<Long,DynamicObject> rowSupplier) {
        // Source entry id to source bill id for the current supplier group. It is cleared after
        // each group.
        Map<Long, Long> sourceIdMap = new HashMap<>(selectRows.length);
        // Custom push parameters for one group: fixed keys plus one key per source entry id.
        Map<String,String> param = new HashMap<>(selectRows.length);
        Map<String,Object> subParam = new HashMap<>(16);
        // Holds the messages of the groups, keyed by their success flag. Failing groups also go to
        // failMessage.
        Map<Boolean,String> isSuccess = new HashMap<>(rowSupplier.size());
        // Collects the target ids saved across all groups, returned to the parent on success.
        List<Object> successList = new ArrayList<>(selectRows.length);
        Date bizTime = (Date) this.getModel().getValue("biztime");
        DynamicObject botpRule = (DynamicObject) this.getModel().getValue("botprule");
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String entityName = (String) formShowParameter.getCustomParam("entityid");
        Map<Boolean, String> failMessage = new HashMap<>();
        // 根据供应商进行多次下推操作，生成多个目标单
        for (Long groupKey : rowSupplier.keySet()) {
            boolean isSave = true;
            // Added again for every group, because param is cleared at the end of each group.
            param.put("biztime", String.valueOf(bizTime.getTime()));
            param.put("isquota", "quota");
            Collection<DynamicObject> groupValue = rowSupplier.get(groupKey);
            for (DynamicObject entryRow : groupValue) {
                // 分配数量不为0
                BigDecimal baseQty = entryRow.getBigDecimal("baseqty");
                // Rows with a base quantity of exactly zero are left out of the push. A null base
                // quantity is still included.
                if (baseQty != null && baseQty.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                subParam.put("supplier",entryRow.getDynamicObject("resultsupplier").getPkValue());
                subParam.put("qty", entryRow.getBigDecimal("quotaqty"));
                subParam.put("baseqty", baseQty);
                subParam.put("auxqty", entryRow.getBigDecimal("auxqty"));
                try {
                    // Each source entry id maps to a JSON text with supplier, quantity, base
                    // quantity and auxiliary quantity. If two rows of one supplier share a source
                    // entry, the later row replaces the earlier one in both maps.
                    param.put(entryRow.get("srcbillentryid").toString(), JSONUtils.toString(subParam));
                } catch (IOException e) {
                    log.error(e.fillInStackTrace());
                    throw new KDBizException(ResManager.loadKDString("JSON转换异常。","MftQuotaPushOrderPlugin_7","mmc-om-formplugin",new Object[0]));
                }
                // 获取源单分录id，源单id用于下推接口
                Long billEntryID = entryRow.getLong("srcbillentryid");
                Long billID = entryRow.getLong("srcbillid");
                sourceIdMap.put(billEntryID,billID);
                // Emptied so the next row's JSON is built from scratch in the same reused map.
                subParam.clear();
            }
            // 调用下推目标单据接口
            ReturnResultInfo resultInfo = null;
            String targetBySrcBill = getTargetBySrcBill(entityName);
            // Only the two mapped source entities can be pushed. Any other entityid stops the
            // whole loop with an exception.
            if (StringUtils.isEmpty(targetBySrcBill)) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据实体%1$s未获取到分录配置信息。","MftQuotaPushOrderPlugin_8","mmc-om-formplugin",new Object[0]),entityName));
            }
            // 目标单分录标识
            String entryIdentifier = null;
            // 目标单实体标识
            String entityIdentifier = null;
            // The mapping value joins the target entity and target entry with a comma. For
            // example, "om_mftorder,treeentryentity" gives om_mftorder and treeentryentity.
            String[] split = targetBySrcBill.split(",");
                entityIdentifier = split[0];
                entryIdentifier = split[1];
            // Without a selected conversion rule no push is made. resultInfo stays null, so the
            // group counts as neither success nor failure.
            if (botpRule != null && botpRule.getPkValue() != null) {
                // Always asks the helper to save the target bills and to stop at the first failed
                // stage, since ignoreFail is false.
                resultInfo = botpGenerateTargetBill(sourceIdMap,(String) botpRule.getPkValue(),entityName,BILLENTRY,entityIdentifier,entryIdentifier,SAVE,param,false, isSave);
            }
            if (!Objects.isNull(resultInfo) && resultInfo.isSuccess()) {
                successList.addAll(resultInfo.getSuccessList());
                isSuccess.put(resultInfo.isSuccess(),resultInfo.getMessage());
            }
            // Failures are keyed by whether the target bills were built, true for a failed save
            // and false for a failed push. Only the last message of each kind is kept.
            if (!Objects.isNull(resultInfo) && !resultInfo.isSuccess()) {
                isSuccess.put(resultInfo.isSuccess(),resultInfo.getMessage());
                failMessage.put(resultInfo.isConverted(),resultInfo.getMessage());
            }
            // Resets the per-group state before the next supplier.
            param.clear();
            sourceIdMap.clear();
        }
        // 所有下推失败
        if (!isSuccess.containsKey(true) && failMessage.containsKey(false)) {
            this.getView().showErrorNotification(ResManager.loadKDString("所选数据不符合转换规则下推条件。","MftQuotaPushOrderPlugin_11","mmc-om-formplugin",new Object[0]));
            return;
        }
        // 单据保存失败
        if (!isSuccess.containsKey(true) && failMessage.containsKey(true)) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("配额下单单据保存失败，失败原因：%1$s","MftQuotaPushOrderPlugin_12","mmc-om-formplugin",new Object[0]),failMessage.get(true)));
            return;
        }
        // 标识所有数据都下推成功
        boolean flag = true;
        String message = null;
        for (Map.Entry<Boolean,String> entryInfo : isSuccess.entrySet()) {
            if (entryInfo.getKey() != null && entryInfo.getKey().equals(false)) {
                message = entryInfo.getValue();
                flag = false;
                break;
            }
        }
        if (flag) {
            // Hands the order date and all saved target ids to the parent, then closes the dialog.
            Map<String,Object> returnData = new HashMap<>(2);
            returnData.put("biztime",bizTime);
            returnData.put(SUCCESSLIST,successList);
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        } else {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("所选数据下推%1$s。","MftQuotaPushOrderPlugin_9","mmc-om-formplugin",new Object[0]),message));
        }
    }

    /**
     * Maps a source entity to "target entity,target entry". It returns null for any source other
     * than the two listed, which createOrder treats as fatal.
     */
    private String getTargetBySrcBill(String srcBill) {
        Map<String,String> mapping = new HashMap<>(2);
        mapping.put("pm_outapplybill","pm_om_purorderbill,billentry");
        mapping.put("pm_purapplybill","om_mftorder,treeentryentity");
        return mapping.get(srcBill);
    }

    /**
     * 下推申请单 封装成公共方法
     * @param sourceIdMap        源单分录ID与源单ID
     * @param ruleId             下推规则ID
     * @param sourceEntity       源单实体标识
     * @param sourceEntryEntity  源单单据分录实体标识
     * @param targetEntity       目标单据实体标识
     * @param targetEntryEntity  目标单据分录实体标识
     * @param status             请传 save submit audit
     * @param param              下推自定义参数
     * @param ignoreFail         源单分录下推失败以及后续相应目标单操作是否继续，true - 有下推或操作失败时，不影响后续处理。 false - 有下推或操作失败时，不再进行后续处理。
     * @param isSave             操作类型
     * @return 下推及后续操作结果
     */
    public static ReturnResultInfo botpGenerateTargetBill(Map<Long, Long> sourceIdMap, String ruleId,
            String sourceEntity, String sourceEntryEntity, String targetEntity, String targetEntryEntity, String status,
            Map<String, String> param, boolean ignoreFail, boolean isSave) {
        // Push helper with no form state, so it can be called statically. Each early return
        // carries a success flag and, when known, a message.
        ReturnResultInfo returnResultInfo = new ReturnResultInfo();
        // An empty selection returns a failure with no message, so the caller has nothing to show.
        if (sourceIdMap == null || sourceIdMap.size() <= 0) {
            returnResultInfo.setSuccess(false);
            return returnResultInfo;
        }
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(sourceEntity);
        pushArgs.setTargetEntityNumber(targetEntity);
        // Asks the conversion to build its report. A failing push can then return a message to the
        // caller.
        pushArgs.setBuildConvReport(true);
        // Every param entry becomes a custom parameter of the push, visible to the conversion
        // rule.
        if (param != null) {
            for (Map.Entry<String, String> entry : param.entrySet()) {
                pushArgs.addCustomParam(entry.getKey(), entry.getValue());
            }
        }
        pushArgs.setRuleId(ruleId);

        List<ListSelectedRow> sourceEntryRows = new ArrayList<>(sourceIdMap.size());
        // Each selected row pairs the source bill id, as primary key, with the source entry id, as
        // entry key. Map keys are unique, so each source entry is selected once.
        for (Map.Entry<Long, Long> entry : sourceIdMap.entrySet()) {
            ListSelectedRow row = new ListSelectedRow();
            // 源单ID
            row.setPrimaryKeyValue(entry.getValue());
            // 源单分录ID
            row.setEntryPrimaryKeyValue(entry.getKey());
            // The selected rows are source rows, so they carry the source entry entity key.
            row.setEntryEntityKey(sourceEntryEntity);
            sourceEntryRows.add(row);
        }
        pushArgs.setSelectedRows(sourceEntryRows);
       
        // The push only builds target data. The steps below load it and, depending on status,
        // persist it.
        ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(targetEntity);
        // Lets loading fill base-data references in the pushed target objects before they are
        // saved.
        IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {
            @Override
            public void fillReferenceData(Object[] dataEntitys, IDataEntityType dataType) {
                BusinessDataServiceHelper.loadRefence(dataEntitys, dataType);
            }
        };
        List<DynamicObject> targetBills = null;
        
        // A failed conversion returns its message, and nothing is saved.
        if (!result.isSuccess()) {
            log.info("源单单据(" + sourceEntity + ")下推目标单据(" + targetEntity + ")失败：" + result.getMessage());
            returnResultInfo.setSuccess(false);
            returnResultInfo.setMessage(result.getMessage());
            return returnResultInfo;
        }
        /*
         * 加载目标单据数据
         */
        targetBills = result.loadTargetDataObjects(refDataProvider, mainType);
        log.info("源单单据(" + sourceEntity + ")下推目标单据(" + targetEntity + ")成功");
        // When no target bills are loaded, flow skips to the generic failure at the end.
        if (targetBills != null && targetBills.size() > 0) {
            returnResultInfo.setConverted(true);

            // Chained stages: save, then submit on the saved ids, then audit on the submitted ids.
            // Any other status returns the unsaved target objects themselves as the success list.
            if (SAVE.equals(status) || "submit".equals(status) || "audit".equals(status)) {
                // 保存
                OperateOption option = OperateOption.create();
                option.setVariableValue("isStrict", String.valueOf(Boolean.FALSE)); // 非严格模式，保存报错时，不会中断，继续保存
                // 操作（不使用当前登录人判断权限，true表示忽略使用当前登录人判断权限）
                option.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
                // WF传false 非工作流
                option.setVariableValue("WF", String.valueOf(false));
                option.setVariableValue("vmioperate",Boolean.TRUE.toString());
                OperationResult saveResult = SaveServiceHelper.saveOperate(targetEntity,
                        targetBills.toArray(new DynamicObject[0]), option);
                // A stage continues only with at least one success id and with either ignoreFail
                // or full success. For example, saving 3 bills with 1 failure stops here when
                // ignoreFail is false.
                if (saveResult != null && saveResult.getSuccessPkIds().size() > 0
                        && (ignoreFail || saveResult.isSuccess())) {
                    List<Object> saveSuccessPkIds = saveResult.getSuccessPkIds();
                    // Submit runs only on ids that saved, so bills that failed to save are never
                    // submitted.
                    if ("submit".equals(status) || "audit".equals(status)) {// 提交
                        OperationResult submitResult = OperationServiceHelper.executeOperate("submit", targetEntity,
                                saveSuccessPkIds.toArray(new Object[0]), option);
                        if (submitResult != null && submitResult.getSuccessPkIds().size() > 0
                                && (ignoreFail || submitResult.isSuccess())) {
                            List<Object> submitSuccessPkIds = submitResult.getSuccessPkIds();
                            // Audit runs only on ids that submitted.
                            if ("audit".equals(status)) {// 审核
                                OperationResult auditResult = OperationServiceHelper.executeOperate("audit",
                                        targetEntity, submitSuccessPkIds.toArray(new Object[0]), option);
                                if (auditResult != null && auditResult.getSuccessPkIds().size() > 0
                                        && (ignoreFail || auditResult.isSuccess())) {
                                    log.info("目标单据(" + targetEntity + ")审核成功："
                                            + auditResult.getSuccessPkIds());
                                    returnResultInfo.setSuccess(true);
                                    returnResultInfo.setSuccessList(auditResult.getSuccessPkIds());
                                    return returnResultInfo;
                                } else {
                                    // A null operation result falls through to the generic failure
                                    // at the end, with no message.
                                    if (auditResult != null) {
                                        log.error("目标单据(" + targetEntity + ")审核异常："
                                                + buildErrorInfoMessage(auditResult));
                                        returnResultInfo.setSuccess(false);
                                        returnResultInfo.setMessage(auditResult.getMessage());
                                        return returnResultInfo;
                                    }
                                }

                            } else {
                                log.info("目标单据(" + targetEntity + ")提交成功：" + submitSuccessPkIds);
                                returnResultInfo.setSuccess(true);
                                returnResultInfo.setSuccessList(submitSuccessPkIds);
                                return returnResultInfo;
                            }
                        } else {
                            if (submitResult != null) {
                                log.error("目标单据(" + targetEntity + ")提交异常："
                                        + buildErrorInfoMessage(submitResult));
                                returnResultInfo.setSuccess(false);
                                returnResultInfo.setMessage(submitResult.getMessage());
                                return returnResultInfo;
                            }
                        }

                    } else {
                        log.info("目标单据(" + targetEntity + ")保存成功：" + saveSuccessPkIds);
                        returnResultInfo.setSuccess(true);
                        returnResultInfo.setSuccessList(saveSuccessPkIds);
                        return returnResultInfo;
                    }
                } else {
                    if (saveResult != null) {
                        log.error("目标单据(" + targetEntity + ")保存异常：" + buildErrorInfoMessage(saveResult));
                        returnResultInfo.setSuccess(false);
                        returnResultInfo.setMessage(saveResult.getMessage());
                        return returnResultInfo;
                    }
                }
            } else {
                // Here the success list holds target DynamicObjects, not primary keys.
                log.info("目标单据(" + targetEntity + ")下推成功：" + targetBills);
                returnResultInfo.setSuccess(true);
                returnResultInfo.setSuccessList(targetBills);
                return returnResultInfo;
            }
        }
        // Reached when no targets were loaded or an operation returned null.
        returnResultInfo.setSuccess(false);
        return returnResultInfo;
    }
    /**
     * 拼接异常
     *
     * @param opResult 操作结果
     * @return 所有错误信息拼接后的文本
     */
    private static String buildErrorInfoMessage(OperationResult opResult) {
        // Joins every error message with no separator between them. It returns an empty string
        // when there are no errors.
        List<OperateErrorInfo> allErrorInfos = opResult.getAllErrorInfo();
        StringBuilder sb = new StringBuilder();
        if (allErrorInfos != null) {
            for (OperateErrorInfo errorInfo : allErrorInfos) {
                String message = errorInfo.getMessage();
                sb.append(message);
            }
        }
        return sb.toString();
    }
    /**
     * Same source entities as getTargetBySrcBill, but returns only the target entity name. It is
     * used to find conversion rules and to filter the rule picker.
     */
    private String getTargetEntityBySrcBill(String srcBill) {
        Map<String,String> mapping = new HashMap<>(2);
        mapping.put("pm_outapplybill","pm_om_purorderbill");
        mapping.put("pm_purapplybill","om_mftorder");
        return mapping.get(srcBill);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        // Only enabled rules are offered.
        QFilter enable = new QFilter("enabled","=","1");
        switch (fieldKey) {
            case "botprule":
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                //源单实体标识
                String entityName = (String) formShowParameter.getCustomParam("entityid");
                // Limits the list to rules from the current source entity to its mapped target.
                // For an unmapped source the target filter compares against null.
                String targetBySrcBill = getTargetEntityBySrcBill(entityName);
                QFilter sourceentitynumber = new QFilter("sourceentitynumber","=",entityName);
                QFilter targetentitynumber = new QFilter("targetentitynumber","=",targetBySrcBill);
                // Appended to the picker's existing list filters rather than replacing them.
                showParameter.getListFilterParameter().getQFilters().addAll(Arrays.asList(enable,sourceentitynumber,targetentitynumber));
                break;
            default:
                break;
        }
    }

    /**
     * 默认规则
     */
    private void  ruleDefValue(){
        // Stays null when no enabled rule exists, in which case botprule is left unchanged.
        String ruleId = null;
        //获取源单信息
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        //源单
        String entityName = (String)showParameter.getCustomParam("entityid");
        //目标单
        String targetBySrcBill = this.getTargetEntityBySrcBill(entityName);
        // Rules are loaded for this source and its mapped target only.
        List<ConvertRuleElement> loadRules = ConvertMetaServiceHelper.loadRules(entityName, targetBySrcBill);
        if (loadRules != null && loadRules.size() > 0){
            for (int i = 0 ; i < loadRules.size() ; i++) {
                ConvertRuleElement loadRule = loadRules.get(i);
                boolean enabled = loadRule.isEnabled();
                //优先取启用的默认规则，否则取第一条启用规则
                if (enabled) {
                    if (loadRule.isDefRule()) {
                        ruleId = loadRule.getId();
                        break;
                    } else if (StringUtils.isBlank(ruleId)){
                        ruleId = loadRule.getId();
                    }
                }
            }
        }
        // Long.valueOf needs a numeric rule id. A non-numeric id would throw NumberFormatException
        // while the form is being created.
        if (!StringUtils.isEmpty(ruleId)) {
            this.getModel().setValue("botprule",Long.valueOf(ruleId));
        }
    }
}
