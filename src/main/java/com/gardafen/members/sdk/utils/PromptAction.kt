/*
 * Two prompt actions, each with its lowercase string value.
 */
package com.gardafen.members.sdk.utils

enum class PromptAction(val value: String) {
    DISPLAY("display"),
    DISMISS("dismiss"),
}
