/*
 * Persisted section of a screen layout, stored in the sections table, holding a section name and
 * its field list; deepCopy builds an unsaved copy attached to a new owning layout.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.List;

@Table(name = "sections")
public final class LayoutSection extends Model {
    /**
     * In-memory field list with no column; the stored form is the dbFields string.
     */
    public List<String> fields;

    @Column(name = "fields")
    public String dbFields;

    @Column(name = "name")
    public String name;

    @Column(name = "screenLayout")
    public ScreenLayout screenLayout;

    /**
     * Only name, fields and the given layout carry over; the copy shares the same fields list
     * instance, so edits through one are seen by the other.
     */
    public LayoutSection deepCopy(ScreenLayout screenLayout) {
        LayoutSection layoutSection = new LayoutSection();
        layoutSection.name = this.name;
        layoutSection.fields = this.fields;
        layoutSection.screenLayout = screenLayout;
        return layoutSection;
    }
}
