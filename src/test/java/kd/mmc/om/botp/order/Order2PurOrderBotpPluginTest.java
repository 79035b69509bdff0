package kd.mmc.om.botp.order;

import static kd.mmc.om.SampleData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.om.SampleData;

/** Pushes of order 81 into purchase orders by the shipped rule, which runs the plug-in. */
class Order2PurOrderBotpPluginTest {

    @BeforeEach
    void load() {
        SampleData.load();
    }

    /** Pushes the order, with the entry selected or with no entry, and gives the purchase order's rows. */
    static List<DynamicObject> push(Long entryId) {
        List<DynamicObject> bills = pushOrder("pm_purorderbill", "1003", entryId);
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
