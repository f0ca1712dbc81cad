// Stand-in for the foundation library: data helpers over the host's service helpers.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TmcDataServiceHelper {
    public static DynamicObject[] load(Object[] ids, DynamicObjectType type) {
        return BusinessDataServiceHelper.load(ids, type);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entity, selectFields, filters);
    }

    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entity, selectFields, filters);
    }

    /** The rows of a multi-value field holding these base-data rows, each under fbasedataid. */
    public static DynamicObjectCollection generateMultiPropValue(DynamicObject bill, String field, DynamicObject[] values) {
        DynamicObjectCollection rows = new DynamicObjectCollection(field);
        for (DynamicObject value : values) {
            DynamicObject row = rows.addNew();
            row.set("fbasedataid", value);
            row.set("fbasedataid_id", value.getPkValue());
        }
        return rows;
    }
}
