/*
 * ActiveAndroid row for one choice of a field, with its text, value, score, selection flag,
 * optional action and links.
 */
package com.gardafen.members.sdk.data;

import android.view.View;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.ArrayList;
import java.util.List;

@Table(name = "field_options")
public  final class FieldOption extends Model {
    @Column(name = "action")
    public Action action;

    @Column(name = "description")
    public String description = "";

    /**
     * Owning field; deepCopy sets it to the parent passed in.
     */
    @Column(name = "field")
    public Field2 field;

    @Column(name = "selected")
    public boolean selected;

    @Column(name = "name")
    public String name = "";
    @Column(name = "score")
    public int score;
    @Column(name = "text")
    public String text = "";
    @Column(name = "value")
    public String value = "";

    public List<Link> links = new ArrayList<>();

    public View view;

    // copy

    public FieldOption deepCopy(Field2 parentField) {
        FieldOption copy = new FieldOption();
        copy.name = name;
        copy.selected = selected;
        copy.text = text;
        copy.value = value;
        copy.description = description;
        copy.score = score;
        // The action clone takes parentField as its owner and parentField's screen; a null action
        // stays null.
        copy.action = action == null ? null : action.deepCopy(parentField.screen, parentField);
        for (Link i : links) {
            // Option links get this copy as their option and no field, the reverse of the pair
            // Field2 passes.
            copy.links.add(i.deepCopy(null, copy));
        }
        copy.field = parentField;
        // The view is shared, not recreated, so both option objects refer to the same Android
        // view.
        copy.view = view;
        return copy;
    }

    /**
     * Reads the Link rows whose fieldOption column holds this option's id.
     */
    public List<Link> dbLinks() {
        return getMany(Link.class, "fieldOption");
    }

    @Override
    public String toString() {
        return "{" +
                "name='" + name + '\'' +
                ", selected=" + selected +
                ", text='" + text + '\'' +
                ", value='" + value + '\'' +
                ", description='" + description + '\'' +
                ", score=" + score +
                ", action=" + action +
                '}';
    }
}
