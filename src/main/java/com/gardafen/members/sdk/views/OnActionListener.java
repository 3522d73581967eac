/*
 * Callback through which a view reports an action on a given field.
 */
package com.gardafen.members.sdk.views;

import com.gardafen.members.sdk.data.Field2;

public interface OnActionListener {
    void onAction(Field2 field);
}
