// Stand-in for the host platform: the rows of an entry or a multi-value field.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final String name;

    public DynamicObjectCollection() {
        this("entry");
    }

    public DynamicObjectCollection(String name) {
        this.name = name;
    }

    /** Appends a new empty row of this entry and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(new DynamicObjectType(name));
        add(row);
        return row;
    }

    public String getName() {
        return name;
    }
}
