// Stand-in for the host platform: the in-memory database behind the service helpers.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class Store {
    /** How deep references are read when a row is loaded. */
    private static final int DEPTH = 3;

    /** A reference kept in a stored row: the entity and the id it points at. */
    static final class Ref {
        final String entity;
        final Object id;

        Ref(String entity, Object id) {
            this.entity = entity;
            this.id = id;
        }
    }

    private final Map<String, Map<Object, DynamicObject>> tables = new LinkedHashMap<>();
    private final Registry registry;
    private long nextId = 1_000_000L;

    public Store(Registry registry) {
        this.registry = registry;
    }

    public List<String> entities() {
        return new ArrayList<>(tables.keySet());
    }

    /** A new row of the entity, with the entity's default values. */
    public DynamicObject newObject(String entity) {
        DynamicObject row = new DynamicObject(new DynamicObjectType(entity));
        registry.defaults(entity).forEach(row::set);
        return row;
    }

    public long newId() {
        return nextId++;
    }

    /** Loads the rows of an entity that meet the filters, references read through. */
    public List<DynamicObject> load(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (String table : registry.tables(entity)) {
            for (DynamicObject raw : table(table).values()) {
                DynamicObject row = resolve(raw, table, "", DEPTH);
                if (QFilter.testAll(filters, row)) {
                    result.add(row);
                }
            }
        }
        return result;
    }

    /** The row with this id; a view (such as a lookup over two bill tables) gives the real table's row. */
    public DynamicObject get(String entity, Object id) {
        return reference(entity, id, DEPTH + 1);
    }

    /** Flat rows of the selected fields; a field inside an entry gives one row per entry row. */
    public List<DynamicObject> query(String entity, String selectFields, QFilter[] filters) {
        List<String> fields = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            if (!field.trim().isEmpty()) {
                fields.add(field.trim());
            }
        }
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : load(entity, null)) {
            String entry = null;
            for (String field : fields) {
                int dot = field.indexOf('.');
                if (dot > 0 && row.get(field.substring(0, dot)) instanceof DynamicObjectCollection
                        && !field.endsWith(".fbasedataid")) {
                    entry = field.substring(0, dot);
                    break;
                }
            }
            List<DynamicObject> views = new ArrayList<>();
            if (entry == null) {
                views.add(row);
            } else {
                for (DynamicObject entryRow : row.getDynamicObjectCollection(entry)) {
                    DynamicObject view = new DynamicObject(row.getDataEntityType());
                    view.getValues().putAll(row.getValues());
                    DynamicObjectCollection one = new DynamicObjectCollection(entry);
                    one.add(entryRow);
                    view.set(entry, one);
                    views.add(view);
                }
            }
            for (DynamicObject view : views) {
                if (!QFilter.testAll(filters, view)) {
                    continue;
                }
                DynamicObject flat = new DynamicObject(new DynamicObjectType(entity));
                for (String field : fields) {
                    List<Object> found = QFilter.values(view, field);
                    Object value = found.isEmpty() ? null : found.get(0);
                    flat.set(field, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
                result.add(flat);
            }
        }
        return result;
    }

    /** Saves rows of any entity; rows and entry rows without an id get one. */
    public void save(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        if (DynamicObject.toLong(obj.getPkValue()) == 0L) {
            obj.set("id", newId());
        }
        table(entity).put(key(obj.getPkValue()), strip(obj));
    }

    public void delete(String entity, Object id) {
        table(entity).remove(key(id));
    }

    /** Puts a row as given, keeping its id; used to lay the scenario's rows. */
    public void put(String entity, DynamicObject row) {
        long id = DynamicObject.toLong(row.getPkValue());
        nextId = Math.max(nextId, id + 1);
        save(row);
    }

    private Map<Object, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    private static Object key(Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        return id instanceof Number || (id instanceof String && ((String) id).matches("-?\\d+"))
                ? (Object) DynamicObject.toLong(id) : id;
    }

    private DynamicObject strip(DynamicObject obj) {
        DynamicObject copy = new DynamicObject(obj.getDataEntityType());
        for (Map.Entry<String, Object> field : obj.getValues().entrySet()) {
            Object value = field.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(field.getKey());
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (DynamicObject.toLong(row.getPkValue()) == 0L && !row.containsProperty("fbasedataid")) {
                        row.set("id", newId());
                    }
                    rows.add(strip(row));
                }
                value = rows;
            } else if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                value = new Ref(ref.getDataEntityType().getName(), key(ref.getPkValue()));
            } else if (value instanceof Integer) {
                value = ((Integer) value).longValue();
            }
            copy.set(field.getKey(), value);
        }
        return copy;
    }

    private DynamicObject resolve(DynamicObject raw, String entity, String prefix, int depth) {
        DynamicObject copy = new DynamicObject(raw.getDataEntityType());
        for (Map.Entry<String, Object> field : raw.getValues().entrySet()) {
            Object value = field.getValue();
            String path = prefix.isEmpty() ? field.getKey() : prefix + "." + field.getKey();
            String refEntity = registry.refEntity(entity, path, raw.getValues());
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(field.getKey());
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(resolve(row, entity, path, depth));
                }
                value = rows;
            } else if (value instanceof Ref) {
                value = reference(((Ref) value).entity, ((Ref) value).id, depth);
            } else if (refEntity != null && DynamicObject.toLong(value instanceof Number || value instanceof String ? value : null) != 0L) {
                value = reference(refEntity, value, depth);
            } else if (refEntity != null && value != null && !(value instanceof DynamicObject)) {
                value = null;
            }
            copy.set(field.getKey(), value);
        }
        return copy;
    }

    private DynamicObject reference(String entity, Object id, int depth) {
        if (id == null) {
            return null;
        }
        for (String table : registry.tables(entity)) {
            DynamicObject raw = table(table).get(key(id));
            if (raw != null) {
                return depth <= 0 ? bare(table, id) : resolve(raw, table, "", depth - 1);
            }
        }
        return null;
    }

    private static DynamicObject bare(String entity, Object id) {
        {
            DynamicObject bare = new DynamicObject(new DynamicObjectType(entity));
            bare.set("id", key(id));
            return bare;
        }
    }

    /** A copy of the stored tables; stored rows are never changed in place, so the copy can be restored. */
    public Map<String, Map<Object, DynamicObject>> snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new LinkedHashMap<>();
        tables.forEach((entity, rows) -> copy.put(entity, new LinkedHashMap<>(rows)));
        return copy;
    }

    public void restore(Map<String, Map<Object, DynamicObject>> snapshot) {
        tables.clear();
        tables.putAll(snapshot);
    }

    public Map<Object, DynamicObject> rawTable(String entity) {
        return Collections.unmodifiableMap(table(entity));
    }
}
