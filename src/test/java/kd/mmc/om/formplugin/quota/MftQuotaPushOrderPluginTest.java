/*
 * Drives the quota dialog om_quotapushorder, opened with no bill id and with the parameters
 * entityid, entryid and quotascheme. The tests cover choosing the default rule and splitting each
 * request entry across suppliers by quota rate. They also cover the tips when a scheme cannot
 * split, the rule picker, and the recomputing of base and auxiliary quantities when a quota
 * quantity is edited. Generating orders makes one order per supplier and closes the dialog on
 * success; when one supplier's push fails, the dialog stays open. The last test calls
 * botpGenerateTargetBill directly and reads the ReturnResultInfo it returns.
 */
package kd.mmc.om.formplugin.quota;

import static kd.mmc.om.SampleData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.mmc.om.SampleData;
import kd.mmc.om.business.pojo.ReturnResultInfo;
import standin.Form;
import standin.Store;

/** The quota dialog, opened by the host on request entries. */
class MftQuotaPushOrderPluginTest {

    @BeforeEach
    void load() {
        SampleData.load();
    }

    static Form open(String entity, long scheme, Long... entryIds) {
        return Form.open("om_quotapushorder", null, Map.of("entityid", entity, "entryid", List.of(entryIds), "quotascheme", scheme));
    }

    /**
     * Renders one result row as supplier, quota quantity and unit, base and auxiliary quantities,
     * and source bill/entry, so each expected row fits in one string.
     */
    static String row(Form form, int row) {
        DynamicObject r = form.getDataEntity(true).getDynamicObjectCollection("resultentryentity").get(row);
        return r.get("resultsupplier.number") + " " + r.get("quotaqty") + " " + r.get("resultunit.number") + ", base " + r.get("baseqty")
                + ", aux " + r.get("auxqty") + ", from " + r.get("srcbillid") + "/" + r.get("srcbillentryid");
    }

    @ParameterizedTest
    @CsvSource({"pm_purapplybill, 1011, 1001", "pm_outapplybill, 1021, 1002"})
    void opensWithTheDefaultEnabledRule(String entity, long entryId, String rule) {
        // Adds a disabled rule marked as default for the same source and target; the dialog must
        // still pick the enabled rule, 1001 or 1002.
        SampleData.save("botp_crrule", 0L, "sourceentitynumber", entity, "targetentitynumber", "om_mftorder", "enabled", "0", "isdefault", true);
        assertEquals(rule, ((DynamicObject) open(entity, SCHEME, entryId).getValue("botprule")).getPkValue());
    }

    @Test
    void splitsEachEntryBySupplierQuota() {
        Form form = open("pm_purapplybill", SCHEME, APPLY_M1, APPLY_M2);
        // Entry 1011 is 10 box, base 100 pcs and aux 50 kg; S1's 60% gives 6 box, base 60 and aux
        // 30, and S2's 40% gives 4, 40 and 20. M2 has one quota at 100%, so entry 1012 keeps 20
        // pcs, and aux 0 because it has no auxiliary quantity.
        assertEquals("S1 6 box, base 60, aux 30, from 101/1011", row(form, 0));
        assertEquals("S2 4 box, base 40, aux 20, from 101/1011", row(form, 1));
        assertEquals("S1 20 pcs, base 20, aux 0, from 101/1012", row(form, 2));
        assertEquals("根据配额计算，选中的2行申请单分录中有2行被拆分为3行。", form.<Label>getControl("labelap").getText());
    }

    @ParameterizedTest
    @CsvSource({"93, 1011, 未找到配额应用方案，或匹配条件为空。", "94, 1011, 配额应用方案匹配条件中，“工序”在单据中不存在，请检查配额应用方案配置。",
            "92, 1031, 所选数据未匹配到符合配额应用方案条件的配额。"})
    void tipsWhenTheSchemeCannotSplit(long scheme, long entryId, String tip) {
        Form form = open("pm_purapplybill", scheme, entryId);
        assertEquals(List.of(tip), form.tips);
        // Whichever tip is shown, no result rows are built.
        assertTrue(form.getDataEntity(true).getDynamicObjectCollection("resultentryentity").isEmpty());
    }

    @Test
    void rulePickerListsEnabledRulesOfThisSourceAndTarget() {
        // A disabled rule for the same source and target is saved, so the picker must filter on
        // enabled rules and list only 1001; row -1 addresses a header field.
        SampleData.save("botp_crrule", 0L, "sourceentitynumber", "pm_purapplybill", "targetentitynumber", "om_mftorder", "enabled", "0");
        Form form = open("pm_purapplybill", SCHEME, APPLY_M1);
        assertEquals(List.of("1001"), form.openPicker("botprule", -1).stream().map(DynamicObject::getPkValue).toList());
    }

    @Test
    void editingQuotaQtyRecomputesBaseAndAuxiliaryByDirection() {
        Form form = open("pm_purapplybill", SCHEME, APPLY_M1, APPLY_M2);
        // 5 box of M1 gives base 50 (rate 10) and aux 25 (50 / 2 for kg); M2 converts in direction
        // B, so row 2's 7 pcs gets no auxiliary quantity.
        form.setValue("quotaqty", new BigDecimal("5"), 0);
        assertEquals("S1 5 box, base 50, aux 25, from 101/1011", row(form, 0));
        form.setValue("quotaqty", new BigDecimal("7"), 2);
        assertEquals("S1 7 pcs, base 7, aux 0, from 101/1012", row(form, 2), "M2 converts in direction B: no auxiliary");
    }

    @Test
    void operationsWaitForTheOrderDate() {
        Form form = open("pm_purapplybill", SCHEME, APPLY_M1);
        form.selectRows("resultentryentity", 0);
        // With no order date, the operation returns false before any push.
        assertFalse(form.runOperation("generateorder"));
        assertEquals(List.of("请选择订单日期。"), form.tips);
    }

    @Test
    void generateOrderPushesOneOrderPerSupplier() {
        Form form = open("pm_purapplybill", SCHEME, APPLY_M1, APPLY_M2);
        form.setValue("biztime", new Date());
        // The first run has no rows selected, and the second hits a zero quota quantity on row 1;
        // each records one tip, and no order is generated.
        form.runOperation("generateorder");
        form.setValue("quotaqty", BigDecimal.ZERO, 1);
        form.selectRows("resultentryentity", 1, 2);
        form.runOperation("generateorder");
        assertEquals(List.of("请选择一行数据。", "请填写“配额数量”。"), form.tips);

        // All rows are selected and row 1 gets a quantity again; rows 0 and 2 go to S1 and row 1
        // to S2, so two orders are saved with status A.
        form.selectRows("resultentryentity", 0, 1, 2);
        form.setValue("quotaqty", new BigDecimal("4"), 1);
        form.runOperation("generateorder");
        List<?> ids = (List<?>) ((Map<?, ?>) form.returnedData).get("successlist");
        assertEquals(2, ids.size());
        ids.forEach(id -> assertEquals("A", Store.find("om_mftorder", id).getString("billstatus")));
        assertTrue(form.closed);
    }

    @Test
    void generateOrderKeepsTheDialogWhenOneSupplierFails() {
        Form form = open("pm_purapplybill", SCHEME, APPLY_M1, APPLY_M2);
        form.setValue("biztime", new Date());
        // Entry 1012 is removed from the stored request after the rows were built, so S1's push of
        // row 2 finds no source row while S2's push of row 1 still succeeds.
        Store.find("pm_purapplybill", PUR_APPLY).getDynamicObjectCollection("billentry").remove(1);
        form.selectRows("resultentryentity", 1, 2);
        form.runOperation("generateorder");
        // The push's own reason is wrapped between the prefix "所选数据下推" and the closing "。".
        assertEquals(List.of("所选数据下推no source row of pm_purapplybill meets the rule's conditions。"), form.errors);
        assertFalse(form.closed, "S2's order saved, S1's entry is gone");
    }

    @Test
    void generateTargetBillSavesSubmitsAndAuditsOrFailsWithTheReason() {
        // Auditing as the final operation leaves the target at status C.
        ReturnResultInfo audited = MftQuotaPushOrderPlugin.botpGenerateTargetBill(Map.of(OUT_APPLY_M1, OUT_APPLY), "1002",
                "pm_outapplybill", "billentry", "pm_om_purorderbill", "billentry", "audit", Map.of(), false, true);
        assertTrue(audited.isSuccess());
        assertEquals("C", Store.find("pm_om_purorderbill", audited.getSuccessList().get(0)).getString("billstatus"));

        // Entry 1011 is on purchase request 101, not on outsourcing request 102, so no source row
        // meets the rule and its message is returned unchanged.
        ReturnResultInfo failed = MftQuotaPushOrderPlugin.botpGenerateTargetBill(Map.of(APPLY_M1, OUT_APPLY), "1002",
                "pm_outapplybill", "billentry", "pm_om_purorderbill", "billentry", "save", Map.of(), false, true);
        assertFalse(failed.isSuccess());
        assertEquals("no source row of pm_outapplybill meets the rule's conditions", failed.getMessage());
    }
}
