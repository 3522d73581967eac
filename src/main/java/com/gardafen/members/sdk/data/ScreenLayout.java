/*
 * Persisted layout variant of a screen, with a layout id, minimum width and sections; deepCopy
 * rebuilds it and its sections under a new owning screen.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.ArrayList;
import java.util.List;

@Table(name = "screen_layouts")
public final class ScreenLayout extends Model {
    @Column(name = "layout_id")
    public String layoutId;

    @Column(name = "min_width")
    public int minWidth;

    @Column(name = "screen")
    public Screen screen;

    /**
     * In-memory only; dbSections reads the stored rows that point back at this layout.
     */
    public List<LayoutSection> sections = new ArrayList<>();

    public List<LayoutSection> dbSections() {
        return getMany(LayoutSection.class, "screenLayout");
    }

    /**
     * The sections are copied before the screen is assigned, each pointing at the new layout
     * rather than the original.
     */
    public ScreenLayout deepCopy(Screen screen) {
        ScreenLayout screenLayout = new ScreenLayout();
        screenLayout.layoutId = this.layoutId;
        screenLayout.minWidth = this.minWidth;
        for (LayoutSection section : this.sections) {
            screenLayout.sections.add(section.deepCopy(screenLayout));
        }
        screenLayout.screen = screen;
        return screenLayout;
    }
}
