/*
 * Speaks list positions to screen-reader users: each layout pass announces the range of adapter
 * items on screen, and events sent up by children get spoken text added. The list itself is kept
 * out of the accessibility tree, so speech comes from these announcements and from the children.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.ListView
import com.gardafen.members.sdk.SdkCore
import app.ui2.localize

class AccessibleListView(context: Context) : ListView(context) {

  init {
    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
  }

  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
    super.onLayout(changed, l, t, r, b)
    val listAdapter = adapter
    val total_items = if (listAdapter != null) listAdapter.count else 0

    if (total_items > 0) {
      // Positions are one-based: firstVisiblePosition 0 with three children and 10 items gives
      // "Showing items 1 to 3 of 10"; with 5 items and firstVisiblePosition 4, start 5 equals the
      // total, so the single-item wording is used instead.
      val start_offset = firstVisiblePosition + 1
      val end_offset = start_offset + childCount - 1
      val itemsString = if (total_items == start_offset)
        listOf("Showing item".localize(), start_offset.toString(), "of".localize(), total_items.toString())
      else
        listOf("Showing items".localize(), start_offset.toString(), "to".localize(), end_offset.toString(),
            "of".localize(), total_items.toString())
      announceForAccessibility(TextUtils.join(" ", itemsString))
    }
  }

  override fun onRequestSendAccessibilityEvent(child: View, event: AccessibilityEvent): Boolean {
    // While a screen reader is on, clicks on a child are announced with its text and a focused
    // child describes itself with its position in the list.
    val text = event.text
    if (SdkCore.isScreenReaderEnabled() &&
        !SdkCore.isReady &&
        text != null && !text.isEmpty()) {
      if (event.eventType == AccessibilityEvent.TYPE_VIEW_CLICKED) {
        announceForAccessibility("%s %s".format(text, "selected".localize()))
      } else if (event.eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
        // The description is the event text plus the one-based position, so a child at position 2
        // reading "Savings" in a list of 7 items becomes "Savings 3 of 7"; the event is still
        // handed to super afterwards and its result returned.
        val position = getPositionForView(child)
        if (position != ListView.INVALID_POSITION) {
          val listAdapter = adapter
          if (listAdapter != null) {
            val max = listAdapter.count
            child.contentDescription = TextUtils.join(" ", listOf(text.toString(),
                (position + 1).toString(),
                "of".localize(),
                max.toString()))
          }
        }
      }
    }

    return super.onRequestSendAccessibilityEvent(child, event)
  }
}
