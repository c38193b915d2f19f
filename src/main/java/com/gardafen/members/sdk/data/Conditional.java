/*
 * Stores a display condition for a screen, keyed by a field name with a type and value, plus the
 * fields it governs.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "conditionals")
public final class Conditional extends Model {
    @Column(name = "fieldName")
    public String fieldName;

    @Column(name = "type")
    public String type;

    @Column(name = "value")
    public String value;

    @Column(name = "screen")
    public Screen screen;

    public List<Field2> fields = new ArrayList<>();

    /**
     * Copies the condition onto a new screen; each field is deep-copied with the copy's field
     * list, the new screen and the new conditional passed in, then added to the copy.
     */
    public Conditional deepCopy(Screen screen) {
        Conditional deepCopy = new Conditional();

        deepCopy.fieldName = fieldName;
        deepCopy.type = type;
        deepCopy.value = value;

        for (Field2 field : fields) {
            deepCopy.fields.add(field.deepCopy(deepCopy.fields, screen, null, null, deepCopy));
        }

        deepCopy.screen = screen;

        return deepCopy;
    }

    /**
     * Loads stored fields whose conditional column points at this row; this is separate from the
     * in-memory fields list.
     */
    public List<Field2> dbFields() {
        return getMany(Field2.class, "conditional");
    }
}
