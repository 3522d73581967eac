/*
 * Contract for views that attach to a Field2 and later release it.
 */
package app.fieldfactory

import android.view.ViewGroup
import com.gardafen.members.sdk.data.Field2

interface FieldViewBinder {
    fun bind(parent: ViewGroup?, index: Int?, field: Field2): Boolean

    fun unbind()
}
