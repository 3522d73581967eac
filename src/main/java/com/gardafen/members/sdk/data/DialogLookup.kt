/*
 * Returns the screen's first dialog whose name matches exactly, else null.
 */
package com.gardafen.members.sdk.data

fun dialogByName(screen: Screen, name: String): Dialog2? {
    for (dialog in screen.dialogs) {
        if (dialog.name == name) return dialog
    }
    return null
}
