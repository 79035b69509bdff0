package kd.mmc.om.botp.order;

import static kd.mmc.om.SampleData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.mmc.om.SampleData;

/** Pushes of order 81 into purchase orders by the shipped rule, which runs the plug-in. */
class Order2PurOrderBotpPluginTest {

    @BeforeEach
    void load() {
        SampleData.load();
    }

    /** Pushes the order, with the entry selected or with no entry, and gives the purchase order's rows. */
    static List<DynamicObject> push(Long entryId) {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber("om_mftorder");
        args.setTargetEntityNumber("pm_purorderbill");
        args.setRuleId("1003");
        ListSelectedRow row = new ListSelectedRow();
        row.setPrimaryKeyValue(ORDER);
        row.setEntryPrimaryKeyValue(entryId);
        row.setEntryEntityKey("treeentryentity");
        args.setSelectedRows(List.of(row));
        ConvertOperationResult result = ConvertServiceHelper.push(args);
        assertTrue(result.isSuccess(), result.getMessage());
        List<DynamicObject> bills = result.loadTargetDataObjects((records, type) -> { }, EntityMetadataCache.getDataEntityType("pm_purorderbill"));
        assertEquals(1, bills.size());
        assertEquals("A", bills.get(0).getString("billstatus"), "the purchase-order service's default status");
        return bills.get(0).getDynamicObjectCollection("billentry");
    }

    /** Each pushed row's quantity, which tells its source entry, mapped to its tax rate. */
    static Map<String, BigDecimal> taxByQty(List<DynamicObject> rows) {
        Map<String, BigDecimal> taxes = new HashMap<>();
        rows.forEach(r -> taxes.put(r.getBigDecimal("qty").toPlainString(), r.getBigDecimal("taxrate")));
        return taxes;
    }

    @Test
    void selectedEntryBringsItsChildrenAndParentOnly() {
        assertEquals(Map.of("6", new BigDecimal("6"), "8", new BigDecimal("6"), "5", new BigDecimal("13")), taxByQty(push(CHILD)));
    }

    @Test
    void billWithNoEntrySelectedBringsEveryEntry() {
        assertEquals(5, push(null).size());
    }

    @Test
    void blankTaxRateComesFromMaterialMasterThenSupplierAndSetOneStays() {
        Map<String, BigDecimal> taxes = taxByQty(push(null));
        assertEquals(new BigDecimal("13"), taxes.get("5"), "M1's master rate");
        assertEquals(new BigDecimal("6"), taxes.get("6"), "M2 has none: supplier S1's rate");
        assertEquals(new BigDecimal("9"), taxes.get("7"), "already set");
    }
}
