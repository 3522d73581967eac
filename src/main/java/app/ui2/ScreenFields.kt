/*
 * Tells whether any field on the screen has at least one rule.
 */
package app.ui2

import com.gardafen.members.sdk.data.Screen

internal fun Screen.hasFieldRules(): Boolean
    = fields.any { it.rules.isNotEmpty() }
