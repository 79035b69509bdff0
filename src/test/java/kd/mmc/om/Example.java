/*
 * Acts as the host for a run of jobs over the sample data and prints what each job gives back. It
 * pushes order MO-1 into purchase orders and clicks rows on the component list. It edits project
 * and WBS on both stock forms, then tracks a pushed outbound stock bill up to its source. Last, it
 * drives the quota dialog for purchase and outsourcing requests. Every job reads the store that
 * SampleData.load fills, so loading has to come first, and later jobs see the bills that earlier
 * jobs saved.
 */
package kd.mmc.om;

import static kd.mmc.om.SampleData.*;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Form;
import standin.Store;

/**
 * Plays the host: loads the sample data, pushes bills and opens each form by id through the
 * stand-in, does what a user does, and prints what comes back, job by job.
 */
public class Example {

    public static void main(String[] args) {
        // Raising the root logger to WARNING drops info-level logging, so the output holds mainly
        // the printed lines.
        Logger.getLogger("").setLevel(Level.WARNING);
        SampleData.load();

        System.out.println("order MO-1, entry 812 selected, pushed into a purchase order (qty: material, tax rate):");
        // Selecting entry 812 brings that entry, its child 814 and its parent 811 (quantities 6, 8
        // and 5), but not sibling 813 or the other top entry 815.
        pushOrder("pm_purorderbill", "1003", CHILD).forEach(Example::printOrder);
        System.out.println("order MO-1 selected with no entry:");
        // With no entry selected, all five tree entries are pushed.
        pushOrder("pm_purorderbill", "1003", null).forEach(Example::printOrder);

        Form stock = Form.open("om_mftstock", STOCK, Map.of());
        // Row 0 holds M1, whose master uses auxiliary properties, so the field is enabled; row 1
        // holds M2, so it is disabled.
        stock.clickRow("stockentry", 0);
        System.out.println("click row 1 (M1): auxpropertyfield enabled = " + stock.enabled.get("auxpropertyfield"));
        stock.clickRow("stockentry", 1);
        System.out.println("click row 2 (M2): auxpropertyfield enabled = " + stock.enabled.get("auxpropertyfield"));

        // The component list keeps the state from the clicks, while the outbound stock bill is
        // opened fresh; both start with row 1 on project P1 and WBS W1A, and row 2 with no
        // project.
        for (Form form : List.of(stock, Form.open("om_outstock", OUT_STOCK, Map.of()))) {
            String name = form.getDataEntityType().getName();
            System.out.println(name + ": WBS picker on row 1 (project P1): " + numbers(form.openPicker("entrywbs", 0))
                    + ", multi-select " + form.picker.isMultiSelect());
            // P2 does not own W1A, so the row's WBS is cleared and prints as null.
            form.setValue("entrybdproject", PROJECT_2, 0);
            System.out.println(name + ": row 1 project set to P2: WBS = " + number(form.getValue("entrywbs", 0)));
            // Row 2 has no project; W1B belongs to P1, so setting it fills in P1.
            form.setValue("entrywbs", WBS_1B, 1);
            System.out.println(name + ": row 2 WBS set to W1B: project = " + number(form.getValue("entrybdproject", 1)));
        }

        // Pushes the whole order by rule 1006 and saves the result, so the bill has a key and
        // conversion links that the track-up can follow.
        DynamicObject outStock = pushOrder("om_outstock", ORDER_TO_OUT_STOCK, null).get(0);
        SaveServiceHelper.saveOperate("om_outstock", new DynamicObject[]{outStock}, OperateOption.create());
        Form tracked = Form.open("om_outstock", outStock.getPkValue(), Map.of());
        tracked.runOperation("trackup_cus");
        // The order is the only source entity, so the first shown form is the list of om_mftorder
        // filtered to its id.
        ListShowParameter list = (ListShowParameter) tracked.shown.get(0);
        System.out.println("track up from an outbound stock bill pushed from MO-1: list of " + list.getFormId() + " showing "
                + Store.select(list.getFormId(), list.allFilters()).stream().map(b -> b.getString("billno")).toList());
        // OS-1 was saved directly and never pushed, so it has no links and the track-up shows a
        // tip instead of a list.
        Form unpushed = Form.open("om_outstock", OUT_STOCK, Map.of());
        unpushed.runOperation("trackup_cus");
        System.out.println("track up from OS-1, which has no source: tip " + unpushed.tips);

        for (String entity : List.of("pm_purapplybill", "pm_outapplybill")) {
            // The purchase request passes both of its entries; the outsourcing request passes its
            // single entry.
            List<Long> entries = entity.equals("pm_purapplybill") ? List.of(APPLY_M1, APPLY_M2) : List.of(OUT_APPLY_M1);
            // The dialog opens with no bill id and builds its rows from the entity, entry ids and
            // quota scheme in the parameters.
            Form quota = Form.open("om_quotapushorder", null, Map.of("entityid", entity, "entryid", entries, "quotascheme", SCHEME));
            System.out.println(entity + ": default rule " + ((DynamicObject) quota.getValue("botprule")).getPkValue());
            System.out.println(entity + ": " + quota.<Label>getControl("labelap").getText());
            printResultRows(quota);
            System.out.println(entity + ": rule picker lists " + quota.openPicker("botprule", -1).stream().map(DynamicObject::getPkValue).toList());
            // On the purchase request's M1 row, 5 box becomes base 50 pcs (box rate 10) and aux 25
            // kg (kg rate 2).
            quota.setValue("quotaqty", new BigDecimal("5"), 0);
            System.out.println(entity + ": row 1 quota qty set to 5:");
            printResultRows(quota);
            // Selects every result row: three for the purchase request and two for the outsourcing
            // request.
            quota.selectRows("resultentryentity", entries.size() == 2 ? new int[]{0, 1, 2} : new int[]{0, 1});
            if (entries.size() == 2) {
                // Runs once with no order date, so the operation is refused and only the tip is
                // recorded.
                quota.runOperation("generateorder");
                System.out.println(entity + ": generate orders with no order date: tips " + quota.tips);
            }
            quota.setValue("biztime", new Date());
            quota.runOperation("generateorder");
            // After a successful run, the returned data maps "successlist" to the keys of the
            // saved orders.
            List<?> ids = (List<?>) ((Map<?, ?>) quota.returnedData).get("successlist");
            System.out.println(entity + ": generate orders: saved " + ids + ", dialog closed " + quota.closed + ", errors " + quota.errors);
            // Purchase requests generate outsourcing orders, and outsourcing requests generate
            // outsourcing purchase orders.
            String target = entity.equals("pm_purapplybill") ? "om_mftorder" : "pm_om_purorderbill";
            ids.forEach(id -> System.out.println("    " + target + " " + id + ": status " + Store.find(target, id).getString("billstatus")));
        }
    }

    static void printOrder(DynamicObject order) {
        // Only whether an order date is set gets printed, because the date itself changes from run
        // to run.
        System.out.println("    supplier " + order.get("supplier.number") + ", status " + order.get("billstatus") + ", date set " + (order.get("biztime") != null));
        for (DynamicObject row : order.getDynamicObjectCollection("billentry")) {
            System.out.println("    qty " + row.get("qty") + ": " + row.get("material.masterid.number") + ", tax rate " + row.get("taxrate"));
        }
    }

    static void printResultRows(Form quota) {
        // Reads the result rows from the dialog's data entity; each row names its supplier, quota
        // share, three quantities with units and its source entry.
        for (DynamicObject r : quota.getDataEntity(true).getDynamicObjectCollection("resultentryentity")) {
            System.out.println("    rank " + r.get("supplyrank") + " " + r.get("resultsupplier.number") + " " + r.get("resultmaterial.masterid.number")
                    + " rate " + r.get("quotarate") + ": " + r.get("quotaqty") + " " + r.get("resultunit.number") + ", base " + r.get("baseqty")
                    + " " + r.get("baseunit.number") + ", aux " + r.get("auxqty") + " " + r.get("auxunit.number") + ", from entry " + r.get("srcbillentryid"));
        }
    }

    static List<Object> numbers(List<DynamicObject> records) {
        return records.stream().map(SampleData::number).toList();
    }
}
