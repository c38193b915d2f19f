/*
 * Stores one layout variant of a screen, identified by layoutId with a minimum width, together
 * with the sections it shows.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "screen_layouts")
public final class ScreenLayout extends Model {
    @Column(name = "screen")
    public Screen screen;

    @Column(name = "layout_id")
    public String layoutId;

    @Column(name = "min_width")
    public int minWidth;

    public List<Section> sections = new ArrayList<>();

    /**
     * Copies the layout onto a new screen; each section is copied with the new layout as its
     * parent, so the copied sections do not point back at this layout.
     */
    public ScreenLayout deepCopy(Screen screen) {
        ScreenLayout deepCopy = new ScreenLayout();
        deepCopy.layoutId = this.layoutId;
        deepCopy.minWidth = this.minWidth;

        for (Section section : sections) {
            Section sectionCopy = section.deepCopy(deepCopy);
            deepCopy.sections.add(sectionCopy);
        }

        deepCopy.screen = screen;

        return deepCopy;
    }

    /**
     * Loads stored sections whose screenLayout column points at this row, separate from the
     * in-memory list.
     */
    public List<Section> dbSections() {
        return getMany(Section.class, "screenLayout");
    }
}
