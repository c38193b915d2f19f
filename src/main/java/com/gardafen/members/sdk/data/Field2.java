/*
 * ActiveAndroid model for one row of the fields table. Its columns describe a screen element,
 * while the plain fields hold runtime state such as its view, click listener, parsed padding and
 * params, and the child lists. The db methods read layouts, options, rules and links from their
 * tables through getMany. deepCopy clones the in-memory child lists so every cloned child points
 * back at the new field. The screen references and the parent list are not cloned; the caller of
 * deepCopy supplies them.
 */
package com.gardafen.members.sdk.data;

import android.view.View;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.EdgeInsets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@Table(name = "fields")
public final class Field2 extends Model {
    public static final String FIELD_DATA_KEY = "field_data";

    // fields of database records
    
    @Column(name = "accessibilityLabel")
    public String accessibilityLabel;

    @Column(name = "action")
    public Action action;

    @Column(name = "color")
    public String color = "";

    @Column(name = "conditional")
    public Conditional conditional;

    @Column(name = "data")
    public byte[] dbData;

    @Column(name = "dialog")
    public DialogModel dialog;

    @Column(name = "fieldLayout")
    public FieldLayout fieldLayout;

    @Column(name = "image")
    public String image = "";

    @Column(name = "layout")
    public Layout2 layout;

    @Column(name = "name")
    public String name = "";

    @Column(name = "osController")
    public String osController = "";

    @Column(name = "padding")
    public String dbPadding = "";

    @Column(name = "params")
    public String dbParams = "";

    @Column(name = "placeholder")
    public String placeholder = "";

    @Column(name = "screen")
    public Screen screen;
    @Column(name = "screenFooter")
    public Screen screenFooter;
    @Column(name = "screenHiddenFields")
    public Screen screenHiddenFields;

    @Column(name = "text")
    public String text = "";

    @Column(name = "textColor")
    public String textColor = "";

    @Column(name = "requestKey")
    public String requestKey = "";

    @Column(name = "title")
    public String title = "";

    @Column(name = "type")
    public String type = "";

    // non-database fields
    public boolean addedToRoot;
    public ClickActionListener clickActionListener;
    public List<Field2> fields; // parent fields list
    public List<FieldLayout> fieldLayouts = new ArrayList<>();
    public HashMap<String, Object> data = new HashMap<>();
    public EdgeInsets padding = new EdgeInsets();
    public ArrayList<String> params = new ArrayList<>();
    public View view;
    public List<Link> links = new ArrayList<>();
    public List<FieldOption> options = new ArrayList<>();
    public List<Rule> rules = new ArrayList<>();
    public int topMargin;

    /**
     * Linear search that returns the first field whose name equals the given one, so with
     * duplicate names the earlier entry wins. A null name, or no match (including an empty list),
     * gives null.
     */
    public static Field2 getFieldByName(List<Field2> fields, String name) {
        if (name == null) {
            return null;
        }
        
        for (Field2 field : fields) {
            if (field.name.equals(name)) {
                return field;
            }
        }
        
        return null;
    }

    // copy

    public Field2 deepCopy(List<Field2> fields, Screen screen, Screen screenFooter, Screen screenHiddenFields,
            Conditional conditional) {
        // Builds an unsaved Field2 that shares the strings. params and data become new containers
        // holding the same elements. Links, options, rules, field layouts, action and layout are
        // cloned with the copy as their parent. The screen, footer, hidden-fields screen,
        // conditional and parent list come from the arguments, not from this field, so a copy can
        // be placed into a different screen.
        Field2 copy = new Field2();
        copy.color = color;
        copy.image = image;
        copy.name = name;
        copy.osController = osController;
        // Assigned by reference, so both fields hold the same EdgeInsets object.
        copy.padding = padding;
        copy.params = new ArrayList<>(params);
        copy.placeholder = placeholder;
        copy.text = text;
        copy.textColor = textColor;
        copy.title = title;
        copy.type = type;
        copy.requestKey = requestKey;
        copy.dialog = dialog;
        for (Link i : links) {
            // Field-level links get the copy as their field and no option, the reverse of the pair
            // FieldOption passes.
            copy.links.add(i.deepCopy(copy, null));
        }
        for (FieldOption i : options) { // deep copy of all sub-values
            copy.options.add(i.deepCopy(copy));
        }
        for (Rule i : rules) {
            copy.rules.add(i.deepCopy(copy));
        }
        for (FieldLayout i : fieldLayouts) {
            copy.fieldLayouts.add(i.deepCopy(copy));
        }
        // The action is cloned against the screen argument rather than this field's screen, so it
        // follows the copy's new placement.
        copy.action = action == null ? null : action.deepCopy(screen, copy);
        copy.screen = screen;
        copy.screenFooter = screenFooter;
        copy.screenHiddenFields = screenHiddenFields;
        copy.conditional = conditional;

        copy.accessibilityLabel = accessibilityLabel;
        copy.addedToRoot = addedToRoot;
        copy.view = view;
        // The parent list is only referenced here; adding the copy to it is up to the caller, as
        // FieldLayout.deepCopy does.
        copy.fields = fields;
        copy.clickActionListener = clickActionListener;
        copy.topMargin = topMargin;

        // deep copy layout
        copy.layout = layout != null ? layout.deepCopy(copy, null) : null;

        // A new map holding the same values, so entries put into one field's data afterwards do
        // not appear in the other.
        copy.data = new HashMap<>(data);
        return copy;
    }

    /**
     * getMany returns the FieldLayout rows whose field column holds this record's id. These db
     * readers query the tables and are separate from the in-memory lists that deepCopy clones.
     */
    public List<FieldLayout> dbFieldLayouts() {
        return getMany(FieldLayout.class, "field");
    }

    public List<FieldOption> dbOptions() {
        return getMany(FieldOption.class, "field");
    }

    public List<Rule> dbRules() {
        return getMany(Rule.class, "field");
    }

    /**
     * Matches links on the field column; links of an option are read through FieldOption.dbLinks
     * on fieldOption instead.
     */
    public List<Link> dblinks() {
        return getMany(Link.class, "field");
    }

    /**
     * Only screenFooter decides this; screen and screenHiddenFields are not checked.
     */
    public boolean isFooter() {
        return screenFooter != null;
    }

    public void setOnActionListener(ClickActionListener listener) {
        clickActionListener = listener;
    }

    @Override
    public String toString() {
        return "Field{" +
                "color='" + color + '\'' +
                ", image='" + image + '\'' +
                ", name='" + name + '\'' +
                ", params=" + params +
                ", placeholder='" + placeholder + '\'' +
                ", text='" + text + '\'' +
                ", textColor='" + textColor + '\'' +
                ", title='" + title + '\'' +
                ", type='" + type + '\'' +
                ", action=" + action +
                ", data=" + data +
                '}';
    }
}
