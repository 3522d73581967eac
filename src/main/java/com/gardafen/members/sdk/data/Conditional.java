package com.gardafen.members.sdk.data;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link Table} class used to model the Conditional table.
 */
@Table(name = "conditionals")
public final class Conditional extends Model {

    /** The {@link Field} name */
    @Column(name = "fieldName")
    public String fieldName;

    /** The relationship to apply between the field value and the value */
    @Column(name = "type")
    public String type;

    /**
     * Compared with the field value according to type.
     */
    @Column(name = "value")
    public String value;

    /**
     * Not a column. dbFields loads the stored list on every call by querying the "conditional"
     * column.
     */
    public List<Field2> fields = new ArrayList<>();

    public List<Field2> dbFields() {
        return getMany(Field2.class, "conditional");
    }

    /**
     * Creates a deep copy of {@code this} and its fields, attached to the given screen.
     *
     * @param screen screen of the copy
     * @return deep copy of {@code this}
     */
    public Conditional deepCopy(Screen screen) {
        Conditional ancestor = new Conditional();
        ancestor.fieldName = fieldName;
        ancestor.type = type;
        ancestor.value = value;
        for (Field2 fields : fields) {
            // Each copied field is linked to the new conditional and its list, not to this one.
            ancestor.fields.add(fields.deepCopy(ancestor.fields, screen, null, null, ancestor));
        }
        ancestor.screen = screen;
        return ancestor;
    }

    /** Points to the parent {@link Screen} where this {@link Conditional} is stored */
    @Column(name = "screen")
    public Screen screen;
}
