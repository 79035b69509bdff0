/*
 * Drives the stock entry grid of a bill form. Clicking a grid row enables or disables the
 * auxiliary property field, depending on whether the row's master material uses auxiliary
 * properties. Project and WBS edits on the same row are kept consistent: changing the project
 * clears a WBS that belongs to another project, and choosing a WBS copies its project into the
 * row. Before the WBS picker opens, it is limited to the WBS ids that the "bd" BdWbsService
 * returns for the row's project.
 */
package kd.mmc.om.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Map;

import kd.bd.mpdm.common.utils.DynamicObjDataUtil;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 简介：[备料表详情编辑面板]
 */
public class OmComponentEdit extends AbstractBillPlugIn implements RowClickEventListener, BeforeF7SelectListener {
    private static Log logger = LogFactory.getLog(OmComponentEdit.class);
    /**
     * Row clicks are handled only for "stockentry". The picker hook is attached only when an
     * "entrywbs" control exists on the form.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl("stockentry");
        entryGrid.addRowClickListener(this);
        BasedataEdit entrywbs = this.getView().getControl("entrywbs");
        if (entrywbs != null){
            entrywbs.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Reads the first selected row, whose index is -1 when nothing is selected. The handler
     * returns silently when there is no row entity or no material, which leaves the field's
     * enabled state unchanged.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid)evt.getSource();
        if (StringUtils.equals("stockentry", entryGrid.getKey())) {
            DynamicObject entryentity = (DynamicObject)getModel().getEntryRowEntity("stockentry", getSelectEntryRowIndex());
            if (entryentity == null)
                return;
            DynamicObject material = entryentity.getDynamicObject("materialid");
            if (material == null)
                return;
            Boolean enable = isUseAuxpty(material);
            this.getView().setEnable(enable, new String[]{"auxpropertyfield"});
        }
    }

    /**
     * Every entry of the change set is used, so a batch fill or a paste reaches each changed row
     * with its own row index and new value.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        for (ChangeData cd : e.getChangeSet()) {
            int rowIndex = cd.getRowIndex();
            String key = e.getProperty().getName();
            Object newValue = cd.getNewValue();
            if ("entrybdproject".equals(key)) {
                // 获取对应行的wbs
                Object wbs = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "entrywbs", rowIndex);
                // A project counts as empty when it is null or its text is "0", and then the WBS is
                // always cleared. Otherwise the WBS is cleared only when its project.number differs
                // from the new project's number.
                if(newValue != null && !"0".equals(newValue.toString())){
                    // 若wbs不为空 再判断项目
                    if (wbs != null && !StringUtils.equals(((DynamicObject)newValue).getString("number"), ((DynamicObject)wbs).getString("project.number"))){
                        // 判断项目和wbs 是否相等
                        // 设置wbs为null
                        getModel().setValue("entrywbs",null,rowIndex);
                    }
                }else {
                    // 设置wbs为null
                    getModel().setValue("entrywbs",null,rowIndex);
                }

            }
            // Copies the project key of the chosen WBS, or null when the WBS has no project. If
            // setting the project fires this handler again for "entrybdproject", the numbers match and
            // the WBS is kept. Clearing the WBS sets no project, because a null value is skipped here.
            if ("entrywbs".equals(key)) {
                //设置对应行的项目
                if(newValue != null && !"0".equals(newValue.toString())){
                    DynamicObject wbs = (DynamicObject)newValue;
                    DynamicObject project = wbs.getDynamicObject("project");
                    getModel().setValue("entrybdproject", project == null? null: project.getPkValue(), rowIndex);
                }
            }
        }
    }

    //F7监听
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        Control con = (Control)beforeF7SelectEvent.getSource();
        String source = con.getKey();
        // Only the WBS field gets a picker filter; other F7 sources pass through untouched.
        if ("entrywbs".equals(source)) {
            this.wbsFilter(beforeF7SelectEvent);
        }
    }

    /**
     * @description: wbs过滤
     */
    private void wbsFilter(BeforeF7SelectEvent e){
        // Uses the grid's current row, not the selected rows used on row click. When the row has
        // no project, no filter is set and the picker lists every WBS.
        IDataModel model = this.getModel();
        int index = model.getEntryCurrentRowIndex("stockentry");
        DynamicObject entryRow = (DynamicObject)model.getEntryRowEntity("stockentry", index);
        DynamicObject bdProject = entryRow.getDynamicObject("entrybdproject");
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        if (bdProject != null) {
            // 设置过滤条件
            String projectNumber = bdProject.getString("number");
            ArrayList<Long> idList = new ArrayList<>();
            try{
                // The service takes the project number, an empty string and three nulls. It
                // answers with a map whose "success" flag chooses between a "data" list of entries
                // carrying "wbsId" and an "errorMsg" text.
                Map<String, Object> resultMap = (Map<String, Object>)DispatchServiceHelper
                        .invokeBizService("bd", "bd", "BdWbsService",
                                "queryBdWbs", new Object[]{projectNumber,"",null,null,null});
                Boolean isSuccess = (Boolean)resultMap.get("success");
                if (isSuccess){
                    ArrayList<Map<String,Object>> dataList = (ArrayList)resultMap.get("data");
                    for (Map<String, Object> stringObjectMap : dataList) {
                        if (stringObjectMap.get("wbsId")!=null){
                            idList.add(Long.valueOf(stringObjectMap.get("wbsId").toString()));
                        }
                    }
                }else {
                    getView().showErrorNotification(resultMap.get("errorMsg").toString());
                }
            }catch (Exception exception){
                // On any exception the failure and its exception are logged, and the filter below
                // still uses whatever ids were collected before the failure.
                logger.error("WBS service call failed");
                logger.error(exception);
            }
            // When no ids were collected, the filter is an "in" over an empty list, so the picker
            // shows no rows.
            QFilter qFilter  = new QFilter("id","in",idList);
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
        // Single selection is set whether or not a project filter was applied.
        showParameter.setMultiSelect(false);
    }

    /**
    * @description: 判断辅助属性
    */
    private Boolean isUseAuxpty(DynamicObject material) {
        // Reads the flag from the "bd_material" record loaded from cache by the material's master
        // id, not from the row's own material object.
        Object pkValue = material.getDynamicObject("masterid").getPkValue();
        DynamicObject masterMaterial = BusinessDataServiceHelper.loadSingleFromCache("bd_material",
            new QFilter[] { new QFilter("id", "=", pkValue) });
        if (masterMaterial.getBoolean("isuseauxpty"))
            return Boolean.TRUE;
        return Boolean.FALSE;
    }

    /**
     * Returns the first selected index in the grid, or -1 when the selection is null or empty.
     */
    private int getSelectEntryRowIndex() {
        int currentEntryIndex = -1;
        EntryGrid entryGrid = this.getView().getControl("stockentry");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows != null && selectRows.length > 0)
            currentEntryIndex = selectRows[0];
        return currentEntryIndex;
    }
}
