/*
 * ActiveAndroid row for one layout variant of a container field, holding the sub-fields shown in
 * it as containerFields.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.ArrayList;
import java.util.List;

/**
 * Layout for container fields.
 */

@Table(name = "field_layouts")
public final class FieldLayout extends Model {
    // fields of database records

    @Column(name = "field")
    public Field2 field;

    @Column(name = "layout_id")
    public String layoutId;

    @Column(name = "min_width")
    public int minWidth;


    // populated with sub-fields
    public List<Field2> containerFields = new ArrayList<>();


    /**
     * Clones each sub-field with the copy's own list as its parent list and with no screen or
     * conditional. It then points each clone back at the copy, so the sub-field clones refer to
     * the new layout rather than the original. The parent field comes from the argument.
     */
    public FieldLayout deepCopy(Field2 parentField) {
        FieldLayout copy = new FieldLayout();
        copy.layoutId = layoutId;
        copy.minWidth = minWidth;
        for (Field2 i : containerFields) {
            Field2 field2 = i.deepCopy(copy.containerFields, null, null, null, null);
            field2.fieldLayout = copy;
            copy.containerFields.add(field2);
        }
        copy.field = parentField;
        return copy;
    }

    public List<Field2> dbContainerFields() {
        return getMany(Field2.class, "fieldLayout");
    }
}
