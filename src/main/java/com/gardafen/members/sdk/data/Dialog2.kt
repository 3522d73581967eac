/*
 * Models a dialog stored as an ActiveAndroid row in the dialogs table, with its screen and layout
 * as columns. deepCopy builds an unsaved copy whose fields and layout point back to the copy.
 */
package com.gardafen.members.sdk.data

import com.activeandroid.Model
import com.activeandroid.annotation.Column
import com.activeandroid.annotation.Table
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation
import org.json.JSONException
import org.json.JSONObject

@Table(name = "dialogs")
@Instrumented
class Dialog2 : Model() {
    @field:Column(name = "name")
    var name = ""

    @field:Column(name = "transition")
    var transition = "none"

    @field:Column(name = "duration")
    var duration = 200L

    @field:Column(name = "screen")
    var screen: Screen? = null

    @field:Column(name = "layout")
    var layout: Layout? = null

    /**
     * Not a column; only dbData below is stored.
     */
    var data: JSONObject? = null

    @field:Column(name = "data")
    var dbData: ByteArray = ByteArray(0)

    var fields: MutableList<Field2> = ArrayList()

    /**
     * Reads Field2 rows whose dialog column references this row, apart from the in-memory fields
     * list.
     */
    fun dbFields(): List<Field2> {
        return getMany(Field2::class.java, "dialog")
    }

    fun deepCopy(screen: Screen?): Dialog2 {
        val dialog2 = Dialog2()
        if (data != null) {
            try {
                // The text round trip gives the copy its own JSONObject; on a JSONException the
                // copy's data stays null.
                dialog2.data = JSONObject(JSONObjectInstrumentation.toString(data))
            } catch (ignored: JSONException) {
            }
        }
        dialog2.name = name
        dialog2.transition = transition
        dialog2.duration = duration
        dialog2.screen = screen
        for (field2 in fields) {
            val newField = field2.deepCopy(dialog2.fields, null, null, null, null)
            // Copied fields point at the new dialog, not this one.
            newField.dialog = dialog2
            dialog2.fields.add(newField)
        }
        if (layout != null) {
            dialog2.layout = layout!!.deepCopy(null, dialog2)
        }
        return dialog2
    }
}
