/*
 * Stand-in for the kd.bos platform's database: one table of records per entity, kept in memory.
 * A table starts with the rows of data/<entity>.csv on the class path, when there is one.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static final Map<String, Map<String, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000);
    /** What each push made: {source entity, source bill id, target entity, target bill}. */
    public static final List<Object[]> LINKS = new ArrayList<>();

    private Store() {
    }

    /** Empties every table; tables then start again from their data files. */
    public static void reset() {
        TABLES.clear();
        LINKS.clear();
    }

    public static Map<String, DynamicObject> table(String entity) {
        Map<String, DynamicObject> table = TABLES.get(entity);
        if (table == null) {
            table = new LinkedHashMap<>();
            TABLES.put(entity, table);
            load(entity);
        }
        return table;
    }

    /** The record with that id, matched as text, or null. */
    public static DynamicObject find(String entity, Object id) {
        return table(entity).get(String.valueOf(id));
    }

    /** Gives the record and its entry rows new ids where they have none, and stores it. */
    public static Object save(DynamicObject bill) {
        MainEntityType type = (MainEntityType) bill.getDataEntityType();
        newId(bill);
        type.getAllEntities().keySet().stream().filter(e -> !e.equals(type.getName()))
                .forEach(e -> bill.getDynamicObjectCollection(e).forEach(Store::newId));
        table(type.getName()).put(String.valueOf(bill.getPkValue()), bill);
        return bill.getPkValue();
    }

    private static void newId(DynamicObject record) {
        Object id = record.getPkValue();
        if (id == null || "0".equals(id.toString()) || id.toString().isEmpty()) {
            record.set("id", IDS.incrementAndGet());
        }
    }

    /**
     * Each record of the entity, or, when an entry is named, each row of it beside its record, as
     * {record, row} pairs that pass every filter.
     */
    public static List<DynamicObject[]> rows(String entity, String entry, Collection<QFilter> filters) {
        List<DynamicObject[]> rows = new ArrayList<>();
        for (DynamicObject bill : table(entity).values()) {
            List<DynamicObject> entryRows = entry == null ? Arrays.asList((DynamicObject) null) : bill.getDynamicObjectCollection(entry);
            for (DynamicObject row : entryRows) {
                DynamicObject[] pair = {bill, row};
                if (filters.stream().allMatch(f -> f.test(name -> value(pair, entry, name)))) {
                    rows.add(pair);
                }
            }
        }
        return rows;
    }

    /** A name of the entry reads from the row, any other from the record. */
    public static Object value(DynamicObject[] pair, String entry, String name) {
        return entry != null && name.startsWith(entry + ".") ? pair[1].get(name.substring(entry.length() + 1)) : pair[0].get(name);
    }

    /** Whole records that pass the filters, on their header or on any entry row. */
    public static List<DynamicObject> select(String entity, QFilter[] filters) {
        List<QFilter> list = filters == null ? List.of() : Arrays.asList(filters);
        return rows(entity, entryOf(entity, list, ""), list).stream().map(p -> p[0]).distinct().toList();
    }

    /** Flat rows named as selected, one per entry row when an entry field is selected, basedata as its id. */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        List<QFilter> list = filters == null ? List.of() : Arrays.asList(filters);
        boolean ordered = orderBy != null && !orderBy.isBlank();
        String entry = entryOf(entity, list, ordered ? fields + "," + orderBy : fields);
        List<DynamicObject[]> pairs = rows(entity, entry, list);
        if (ordered) {
            pairs.sort((a, b) -> compare(value(a, entry, orderBy.trim()), value(b, entry, orderBy.trim())));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(null);
        for (DynamicObject[] pair : pairs) {
            DynamicObject row = result.addNew();
            for (String name : fields.split(",")) {
                Object value = value(pair, entry, name.trim());
                row.set(name.trim(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
        return result;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        return a == null ? (b == null ? 0 : -1) : b == null ? 1 : ((Comparable) a).compareTo(b);
    }

    /** The entry whose fields the filters or the selected fields name, or null. */
    private static String entryOf(String entity, List<QFilter> filters, String fields) {
        List<String> names = new ArrayList<>(Arrays.asList(fields.split(",")));
        filters.forEach(f -> names.addAll(f.getProperties()));
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        return names.stream().map(String::trim).filter(n -> n.contains(".")).map(n -> n.substring(0, n.indexOf('.')))
                .filter(e -> !e.equals(entity) && type.getAllEntities().containsKey(e)).findFirst().orElse(null);
    }

    private static void load(String entity) {
        InputStream in = Store.class.getResourceAsStream("/data/" + entity + ".csv");
        if (in == null) {
            return;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String[] header = reader.readLine().split(",");
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                String[] cells = line.split(",", -1);
                DynamicObject record = new DynamicObject(type);
                for (int i = 0; i < header.length; i++) {
                    record.set(header[i], type.findProperty(header[i]).parse(cells[i]));
                }
                save(record);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
