/*
 * Edit-form logic for an outbound stock bill whose entry rows carry a project and a WBS.
 * registerListener hooks the row grid and the WBS picker. propertyChanged keeps each row's project
 * and WBS consistent in both directions. beforeF7Select narrows the WBS picker to the ids a remote
 * bd service returns for the current row's project, and afterDoOperation starts customer tracking
 * once the "trackup_cus" operation has run. The two field setters rely on their own guards so that
 * one change does not bounce back and forth.
 */
package kd.mmc.om.formplugin.outstock;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Map;

import kd.bd.mpdm.common.utils.DynamicObjDataUtil;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mmc.om.common.botp.TrackCustomer;

import org.apache.commons.lang3.StringUtils;

public class OutStockEditPlugin extends AbstractBillPlugIn implements RowClickEventListener, BeforeF7SelectListener {
    private static Log logger = LogFactory.getLog(OutStockEditPlugin.class);
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl("stockentry");
        entryGrid.addRowClickListener(this);
        BasedataEdit entryWbs = this.getView().getControl("entrywbs");
        // The WBS field may be absent from the form layout, so its picker listener is only
        // attached when the control exists.
        if(entryWbs!=null){
            entryWbs.addBeforeF7SelectListener(this);
        }
    }

    /**
     * 操作执行后追踪客户按钮事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = ((AbstractOperate) e.getSource()).getOperateKey();
        // 追踪客户
        if ( StringUtils.equals("trackup_cus",key)) {
            // The tracker is given the current view and the bill's entity name, so the same
            // tracking code serves whichever bill type this form shows.
            TrackCustomer track = new TrackCustomer(this.getView(), this.getModel().getDataEntityType().getName());
            track.invokeOperation();
        }
    }

    /**
     * 属性改变事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Every entry of the change set is handled, so a batch fill or a paste reaches each changed
        // row with its own row index and new value.
        for (ChangeData cd : e.getChangeSet()) {
            //当前修改属性所在行
            int rowIndex = cd.getRowIndex();
            //当前修改的字段key
            String key = e.getProperty().getName();
            //当前值
            Object newObj = cd.getNewValue();
            //当项目字段变更时，清空WBS字段
            if ("entrybdproject".equals(key)) {
                DynamicObject wbs = DynamicObjDataUtil.getDataModelDynamicObjectData(this.getModel(), "entrywbs", rowIndex);
                // The WBS is cleared when the project is emptied or no longer matches the WBS's
                // project number. For example, a WBS under project P1 is dropped once the row's
                // project becomes P2, while choosing P1 again keeps it.
                if (newObj == null || "0".equals(newObj.toString()) || (wbs != null && !kd.bos.dataentity.utils.StringUtils.equals(((DynamicObject) newObj).getString("number"), wbs.getString("project.number")))) {
                    this.getModel().setValue("entrywbs", null, rowIndex);
                }
                //当WBS字段变更时，赋值项目字段
            } else if ("entrywbs".equals(key) && (newObj != null && !"0".equals(newObj.toString()))) {
                DynamicObject wbs = (DynamicObject) newObj;
                // The project is copied from the WBS itself, so the project branch then sees matching
                // numbers and leaves the WBS in place.
                this.getModel().setValue("entrybdproject", wbs.get("project"), rowIndex);
            }
        }

    }
    /**
     * 表体Wbs列过滤字段数据
     * @param beforeF7SelectEvent 事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        Control con = (Control) beforeF7SelectEvent.getSource();
        String source = con.getKey();
        if ("entrywbs".equals(source)){
            wbsBeforeF7Select(beforeF7SelectEvent);
        }
    }
    /**
     * Wbs列过滤规则
     */
    private void wbsBeforeF7Select(BeforeF7SelectEvent e) {
        IDataModel model = this.getModel();
        // The filter is built from the grid's current row, which is taken as the row whose WBS
        // cell opened the picker.
        int index = model.getEntryCurrentRowIndex("stockentry");
        DynamicObject entryRow = (DynamicObject) model.getEntryRowEntity("stockentry", index);
        DynamicObject bdProject = entryRow.getDynamicObject("entrybdproject");
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        if(bdProject!=null){
            String projectNumber = bdProject.getString("number");
            ArrayList<Long> idList = new ArrayList<>();
            try {
                Map<String,Object> resultMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("bd","bd","BdWbsService","queryBdWbs",new Object[]{projectNumber,"",null,null,null});
                Boolean isSuccess = (Boolean) resultMap.get("success");
                // On success every non-null wbsId is collected as a Long. Otherwise the service's
                // errorMsg is shown and no ids are added.
                if (isSuccess){
                    ArrayList<Map<String,Object>> dataList = (ArrayList<Map<String,Object>>) resultMap.get("data");
                    for(Map<String, Object> stringObjectMap : dataList){
                        if (stringObjectMap.get("wbsId")!=null) {
                            idList.add(Long.valueOf(stringObjectMap.get("wbsId").toString()));
                        }
                    }
                }else {
                    this.getView().showErrorNotification(resultMap.get("errorMsg").toString());
                }
            }catch (Exception exception){
                // A failed call is logged with its exception, and idList keeps whatever ids were
                // added before the failure.
                logger.error("WBS service call failed");
                logger.error(exception);
            }

            // The filter is set even when idList is empty, so the list is always limited to the
            // ids gathered for this project.
            QFilter qFilter = new QFilter("id", "in",idList);
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
        // Single selection is enforced in every case. When the row has no project, the list is
        // left without a filter.
        showParameter.setMultiSelect(false);
    }
}
