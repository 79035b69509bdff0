/*
 * Opens the component list and the outbound stock bill by id through Form and checks their
 * behaviour. Row clicks toggle the auxiliary property field by the row's master material. Project
 * and WBS are kept consistent in both directions, including batch fills. The WBS picker is limited
 * to the row's project. Track-up lists the source bills, or shows a tip when there are none. Every
 * test reloads the sample data first, so a bill pushed or a row edited in one test cannot reach
 * another.
 */
package kd.mmc.om.formplugin;

import static kd.mmc.om.SampleData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.om.SampleData;
import standin.Form;

/** The component list (OmComponentEdit) and the outbound stock bill (OutStockEditPlugin), opened by the host. */
class StockFormsTest {

    @BeforeEach
    void load() {
        SampleData.load();
    }

    @Test
    void rowClickEnablesAuxiliaryPropertyByMasterMaterial() {
        Form form = Form.open("om_mftstock", STOCK, Map.of());
        form.clickRow("stockentry", 0);
        // Row 0 holds M1's purchase record, whose master M1 has isuseauxpty true; row 1 holds M2,
        // which has it false.
        assertEquals(true, form.enabled.get("auxpropertyfield"));
        form.clickRow("stockentry", 1);
        assertEquals(false, form.enabled.get("auxpropertyfield"));
        // The map is cleared first, so an empty map afterwards proves that a click with no
        // selected row (-1) writes nothing.
        form.enabled.clear();
        form.clickRow("stockentry", -1);
        assertTrue(form.enabled.isEmpty(), "no selected row: left as it is");
    }

    @ParameterizedTest
    @CsvSource({"om_mftstock, 131", "om_outstock, 132"})
    void projectAndWbsStayConsistent(String formId, long billId) {
        Form form = Form.open(formId, billId, Map.of());
        // Row 0 already holds P1 and W1A; setting the same project again must not clear the WBS.
        form.setValue("entrybdproject", PROJECT_1, 0);
        assertEquals("W1A", number(form.getValue("entrywbs", 0)), "same project keeps its WBS");
        form.setValue("entrybdproject", PROJECT_2, 0);
        assertNull(form.getValue("entrywbs", 0), "another project clears it");
        // Row 1 starts with no project, so the WBS alone decides the project.
        form.setValue("entrywbs", WBS_1B, 1);
        assertEquals("P1", number(form.getValue("entrybdproject", 1)), "a WBS brings its project");
        assertEquals("W1B", number(form.getValue("entrywbs", 1)));
        // A fill sets W2A on rows 0 and 1 in one call; each row must pick up W2A's project, P2.
        form.fill("entrywbs", WBS_2A, 0, 1);
        assertEquals("P2", number(form.getValue("entrybdproject", 0)));
        assertEquals("P2", number(form.getValue("entrybdproject", 1)), "a batch fill reaches every row");
    }

    @ParameterizedTest
    @CsvSource({"om_mftstock, 131", "om_outstock, 132"})
    void wbsPickerListsTheRowProjectsWbsOnly(String formId, long billId) {
        Form form = Form.open(formId, billId, Map.of());
        // Row 0's project is P1, so W2A, which belongs to P2, is left out.
        assertEquals(List.of("W1A", "W1B"), form.openPicker("entrywbs", 0).stream().map(SampleData::number).toList());
        assertFalse(form.picker.isMultiSelect());
        // The sample data has three WBS records in all: W1A, W1B and W2A.
        assertEquals(3, form.openPicker("entrywbs", 1).size(), "a row with no project: every WBS");

        // This project is never saved, so no project with number P404 can be found; the picker
        // comes back empty and an error names the number.
        DynamicObject unknown = new DynamicObject(EntityMetadataCache.getDataEntityType("bd_project"));
        unknown.set("number", "P404");
        form.setValue("entrybdproject", unknown, 0);
        assertEquals(List.of(), form.openPicker("entrywbs", 0));
        assertEquals(List.of("未找到编码为P404的项目。"), form.errors);
    }

    @Test
    void trackUpListsTheSourceBillsOrTipsWhenNone() {
        DynamicObject pushed = pushOrder("om_outstock", ORDER_TO_OUT_STOCK, null).get(0);
        // The key is taken from the save result, because the pushed object is new and only the
        // saved bill has links back to order 81.
        Object pushedId = SaveServiceHelper.saveOperate("om_outstock", new DynamicObject[]{pushed}, OperateOption.create()).getSuccessPkIds().get(0);

        Form form = Form.open("om_outstock", pushedId, Map.of());
        assertTrue(form.runOperation("trackup_cus"));
        ListShowParameter list = (ListShowParameter) form.shown.get(0);
        assertEquals("om_mftorder", list.getFormId());
        // The filter holds the one source bill, order 81.
        assertEquals("id in [81]", list.getListFilterParameter().getFilter().toString());

        Form unpushed = Form.open("om_outstock", OUT_STOCK, Map.of());
        unpushed.runOperation("trackup_cus");
        assertEquals(List.of("当前单据没有源单。"), unpushed.tips);
        assertTrue(unpushed.shown.isEmpty());
    }
}
