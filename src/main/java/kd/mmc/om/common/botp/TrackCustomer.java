/*
 * Tracks a bill up to its source bills: from the links that the conversions recorded, it opens,
 * for each source entity, a list of the bills the shown bill was pushed from.
 */
package kd.mmc.om.common.botp;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

/**
 * 上查源单
 */
public class TrackCustomer {
    private final IFormView view;
    private final String entityName;

    public TrackCustomer(IFormView view, String entityName) {
        this.view = view;
        this.entityName = entityName;
    }

    /**
     * Shows one list per source entity, filtered to that entity's source bills; a tip when the
     * bill has none.
     */
    public void invokeOperation() {
        Object billId = view.getModel().getDataEntity(false).getPkValue();
        Map<String, Set<Object>> sourceBills = ConvertServiceHelper.findSourceBills(entityName, billId);
        if (sourceBills.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("当前单据没有源单。", "TrackCustomer_0", "mmc-om-common", new Object[0]));
            return;
        }
        for (Map.Entry<String, Set<Object>> source : sourceBills.entrySet()) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setFormId(source.getKey());
            showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", source.getValue()));
            view.showForm(showParameter);
        }
    }
}
