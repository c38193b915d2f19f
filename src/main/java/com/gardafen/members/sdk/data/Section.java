/*
 * Stores a named section of a screen layout with its field names, kept as a list in memory and as
 * a string column.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;

import java.util.List;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "sections")
public final class Section extends Model {
    @Column(name = "name")
    public String name;

    public List<String> fields;

    @Column(name = "fields")
    public String dbFields;

    @Column(name = "screenLayout")
    public ScreenLayout screenLayout;

    /**
     * Only the parent is new in the copy; the fields list is the same object, so a change through
     * one section shows in both, and dbFields is not copied.
     */
    public Section deepCopy(ScreenLayout screenLayout) {
        Section deepCopy = new Section();
        deepCopy.name = this.name;
        deepCopy.fields = this.fields;
        deepCopy.screenLayout = screenLayout;

        return deepCopy;
    }
}
