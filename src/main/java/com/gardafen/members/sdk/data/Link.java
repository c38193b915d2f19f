package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * Link within a field or field option.
 * range       text range of the link
 * string      the string as it appears in the text
 * url         URL to open
 */

@Table(name = "links")
public final class Link extends Model {
    /**
     * A link belongs either to a field or to an option; the other reference is null.
     */
    @Column(name = "field")
    public Field2 field;

    @Column(name = "fieldOption")
    public FieldOption fieldOption;

    @Column(name = "range")
    public String range;

    @Column(name = "string")
    public String string;

    @Column(name = "url")
    public String url;

    // copy

    public Link deepCopy(Field2 parentField, FieldOption reference) {
        // Owners are set from the arguments, never taken from the source link.
        Link copy = new Link();
        copy.range = range;
        copy.string = string;
        copy.url = url;
        copy.field = parentField;
        copy.fieldOption = reference;
        return copy;
    }

    @Override
    public String toString() {
        return "Link{" +
                "range='" + range + '\'' +
                ", string='" + string + '\'' +
                ", url='" + url + '\'' +
                '}';
    }
}
