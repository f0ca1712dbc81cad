// Stand-in for the host platform: loads whole bills from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    /**
     * Here and in the loadSingle overloads, selectFields is ignored and whole rows come back,
     * whereas the platform loads only the listed fields.
     */
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return Host.get().store().load(entity, filters).toArray(new DynamicObject[0]);
    }

    /** Loads the rows with these ids, in the ids' order; missing ids are left out. */
    public static DynamicObject[] load(Object[] ids, DynamicObjectType type) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject row = Host.get().store().get(type.getName(), id);
            if (row != null) {
                rows.add(row);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object id, String entity) {
        return id == null ? null : Host.get().store().get(entity, id);
    }

    public static DynamicObject loadSingle(Object id, String entity, String selectFields) {
        return loadSingle(id, entity);
    }

    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        DynamicObject[] rows = load(entity, selectFields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public static DynamicObject newDynamicObject(String entity) {
        return Host.get().store().newObject(entity);
    }
}
