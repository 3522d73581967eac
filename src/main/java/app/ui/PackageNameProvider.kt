/*
 * Returns the application package name of the given Context.
 */
package app.ui

import android.content.Context

object PackageNameProvider {
    fun getAppPackageName(context: Context): String? {
        return context.packageName
    }
}
