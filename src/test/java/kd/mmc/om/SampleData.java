package kd.mmc.om;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import standin.Store;

/**
 * A small data set for the tests and the example, saved into the stand-in store: units, tax
 * rates, materials, suppliers, projects with WBS, an outsourcing order tree, purchase and
 * outsourcing requests, quota schemes and records.
 */
public final class SampleData {
    public static final long PCS = 1, BOX = 2, KG = 3;
    public static final long TAX_13 = 11, TAX_6 = 12, TAX_9 = 13;
    /** Master materials: M1 has a tax rate, auxiliary properties and unit direction A; M2 none. */
    public static final long M1 = 21, M2 = 22;
    /** The purchase records of M1 and M2, which the bills' entries hold. */
    public static final long M1_PUR = 31, M2_PUR = 32;
    public static final long SUPPLIER_1 = 41, SUPPLIER_2 = 42, ORG = 51, OTHER_ORG = 52;
    public static final long PROJECT_1 = 61, PROJECT_2 = 62, WBS_1A = 71, WBS_1B = 72, WBS_2A = 73;
    /** Order 81's tree: 811 and 815 at the top, 812 and 813 under 811, 814 under 812. */
    public static final long ORDER = 81, TOP = 811, CHILD = 812, CHILD_TAXED = 813, GRANDCHILD = 814, OTHER_TOP = 815;
    /** Purchase request 101: 100 pcs of M1 split 60/40, 20 pcs of M2 to one supplier. */
    public static final long PUR_APPLY = 101, APPLY_M1 = 1011, APPLY_M2 = 1012;
    public static final long OUT_APPLY = 102, OUT_APPLY_M1 = 1021, OTHER_ORG_APPLY = 103, OTHER_ORG_APPLY_M1 = 1031;
    /** Schemes matching org and material, with no keys, and on procedure. */
    public static final long SCHEME = 92, SCHEME_NO_KEYS = 93, SCHEME_PROCEDURE = 94, QUOTA_RULE = 91;
    /** A component list and an outbound stock bill, each with a row of M1, project 1 and WBS 1A, and a row of M2 with no project. */
    public static final long STOCK = 131, OUT_STOCK = 132;
    /** A rule that pushes an outsourcing order into an outbound stock bill. */
    public static final String ORDER_TO_OUT_STOCK = "1006";

    private SampleData() {
    }

    /** Empties the store and saves the data set. */
    public static void load() {
        Store.reset();
        save("bd_measureunits", PCS, "number", "pcs");
        save("bd_measureunits", BOX, "number", "box");
        save("bd_measureunits", KG, "number", "kg");
        save("bd_taxrate", TAX_13, "taxrate", new BigDecimal("13"));
        save("bd_taxrate", TAX_6, "taxrate", new BigDecimal("6"));
        save("bd_taxrate", TAX_9, "taxrate", new BigDecimal("9"));
        save("bd_material", M1, "number", "M1", "taxrate", TAX_13, "isuseauxpty", true, "unitconvertdir", "A", "baseunit", PCS);
        save("bd_material", M2, "number", "M2", "isuseauxpty", false, "unitconvertdir", "B", "baseunit", PCS);
        save("bd_materialpurchaseinfo", M1_PUR, "masterid", M1);
        save("bd_materialpurchaseinfo", M2_PUR, "masterid", M2);
        save("bd_materialunitconv", 0L, "material", M1, "unit", BOX, "rate", new BigDecimal("10"));
        save("bd_materialunitconv", 0L, "material", M1, "unit", KG, "rate", new BigDecimal("2"));
        save("bd_supplier", SUPPLIER_1, "number", "S1", "taxrate", TAX_6);
        save("bd_supplier", SUPPLIER_2, "number", "S2");
        save("bd_org", ORG, "number", "ORG1");
        save("bd_org", OTHER_ORG, "number", "ORG2");
        save("bd_project", PROJECT_1, "number", "P1");
        save("bd_project", PROJECT_2, "number", "P2");
        save("bd_wbs", WBS_1A, "number", "W1A", "project", PROJECT_1);
        save("bd_wbs", WBS_1B, "number", "W1B", "project", PROJECT_1);
        save("bd_wbs", WBS_2A, "number", "W2A", "project", PROJECT_2);

        DynamicObject order = save("om_mftorder", ORDER, "billno", "MO-1", "org", ORG, "supplier", SUPPLIER_1, "billstatus", "C");
        row(order, "treeentryentity", TOP, "pid", 0L, "material", M1_PUR, "qty", new BigDecimal("5"));
        row(order, "treeentryentity", CHILD, "pid", TOP, "material", M2_PUR, "qty", new BigDecimal("6"));
        row(order, "treeentryentity", CHILD_TAXED, "pid", TOP, "material", M1_PUR, "taxrateid", TAX_9, "taxrate", new BigDecimal("9"), "qty", new BigDecimal("7"));
        row(order, "treeentryentity", GRANDCHILD, "pid", CHILD, "material", M2_PUR, "qty", new BigDecimal("8"));
        row(order, "treeentryentity", OTHER_TOP, "pid", 0L, "material", M2_PUR, "qty", new BigDecimal("9"));

        DynamicObject apply = save("pm_purapplybill", PUR_APPLY, "billno", "PA-1", "org", ORG);
        row(apply, "billentry", APPLY_M1, "seq", 1, "material", M1_PUR, "materialmasterid", M1, "qty", new BigDecimal("10"), "unit", BOX,
                "baseqty", new BigDecimal("100"), "baseunit", PCS, "auxqty", new BigDecimal("50"), "auxunit", KG);
        row(apply, "billentry", APPLY_M2, "seq", 2, "material", M2_PUR, "materialmasterid", 0L, "qty", new BigDecimal("20"), "unit", PCS,
                "baseqty", new BigDecimal("20"), "baseunit", PCS);
        DynamicObject outApply = save("pm_outapplybill", OUT_APPLY, "billno", "OA-1", "org", ORG);
        row(outApply, "billentry", OUT_APPLY_M1, "seq", 1, "material", M1_PUR, "materialmasterid", M1, "qty", new BigDecimal("3"), "unit", BOX,
                "baseqty", new BigDecimal("30"), "baseunit", PCS);
        DynamicObject otherOrgApply = save("pm_purapplybill", OTHER_ORG_APPLY, "billno", "PA-2", "org", OTHER_ORG);
        row(otherOrgApply, "billentry", OTHER_ORG_APPLY_M1, "seq", 1, "material", M1_PUR, "materialmasterid", M1, "unit", PCS,
                "baseqty", new BigDecimal("10"), "baseunit", PCS);

        save("msbd_quotacalrule", QUOTA_RULE, "number", "QR-1");
        save("msbd_quotascheme", SCHEME, "matchkeys", "org,material", "quotacalrule", QUOTA_RULE);
        save("msbd_quotascheme", SCHEME_NO_KEYS, "matchkeys", "", "quotacalrule", QUOTA_RULE);
        save("msbd_quotascheme", SCHEME_PROCEDURE, "matchkeys", "material,procedure", "quotacalrule", QUOTA_RULE);
        save("pm_purquota", 0L, "org", ORG, "material", M1, "supplier", SUPPLIER_1, "quotarate", new BigDecimal("60"), "rank", 1);
        save("pm_purquota", 0L, "org", ORG, "material", M1, "supplier", SUPPLIER_2, "quotarate", new BigDecimal("40"), "rank", 1);
        save("pm_purquota", 0L, "org", ORG, "material", M2, "supplier", SUPPLIER_1, "quotarate", new BigDecimal("100"), "rank", 1);

        save("botp_crrule", Long.parseLong(ORDER_TO_OUT_STOCK), "sourceentitynumber", "om_mftorder", "sourceentry", "treeentryentity",
                "targetentitynumber", "om_outstock", "targetentry", "stockentry", "enabled", "1");
        for (DynamicObject stock : List.of(save("om_mftstock", STOCK, "billno", "MS-1"), save("om_outstock", OUT_STOCK, "billno", "OS-1"))) {
            row(stock, "stockentry", 0L, "materialid", M1_PUR, "entrybdproject", PROJECT_1, "entrywbs", WBS_1A);
            row(stock, "stockentry", 0L, "materialid", M2_PUR);
        }
    }

    /** Pushes order 81, with that tree entry selected or with none, into the target by the rule, and gives the targets. */
    public static List<DynamicObject> pushOrder(String target, String ruleId, Long entryId) {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber("om_mftorder");
        args.setTargetEntityNumber(target);
        args.setRuleId(ruleId);
        ListSelectedRow row = new ListSelectedRow();
        row.setPrimaryKeyValue(ORDER);
        row.setEntryPrimaryKeyValue(entryId);
        row.setEntryEntityKey("treeentryentity");
        args.setSelectedRows(List.of(row));
        return ConvertServiceHelper.push(args).loadTargetDataObjects(BusinessDataServiceHelper::loadRefence, EntityMetadataCache.getDataEntityType(target));
    }

    public static Object number(Object record) {
        return record == null ? null : ((DynamicObject) record).getString("number");
    }

    /** Saves a record of the entity with that id (0 for a new one) and those field, value pairs. */
    public static DynamicObject save(String entity, long id, Object... fields) {
        DynamicObject record = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        record.set("id", id);
        set(record, fields);
        Store.save(record);
        return record;
    }

    /** Adds a row to the record's entry and saves the record again. */
    public static DynamicObject row(DynamicObject record, String entry, long id, Object... fields) {
        DynamicObject row = record.getDynamicObjectCollection(entry).addNew();
        row.set("id", id);
        set(row, fields);
        Store.save(record);
        return row;
    }

    private static void set(DynamicObject record, Object... fields) {
        for (int i = 0; i < fields.length; i += 2) {
            record.set((String) fields[i], fields[i + 1]);
        }
    }
}
