/*
 * Supplies a list of views; the result may be null.
 */
package com.gardafen.members.sdk.views

import android.view.View

interface ViewListProvider {
  fun getViews(): ArrayList<View>?
}
