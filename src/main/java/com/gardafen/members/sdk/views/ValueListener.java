/*
 * Callback that is handed a new integer value when one changes.
 */
package com.gardafen.members.sdk.views;

public interface ValueListener {
    public void onValueChanged(int newValue);
}
