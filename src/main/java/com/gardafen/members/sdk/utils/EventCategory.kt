/*
 * Lists five internal event categories: network, screen, action, activity and UI.
 */
package com.gardafen.members.sdk.utils

internal enum class EventCategory {
    NETWORK,
    SCREEN,
    ACTION,
    ACTIVITY,
    UI
}
