package app.ui

import com.gardafen.members.sdk.BaseActivity

// The keyboard counts as open when the content view is more than 200dp shorter than the root view
fun BaseActivity.isKeyboardOpen(): Boolean {
    val heightDiff = mainView.rootView.height - mainView.height
    // 200dp is converted to pixels so the threshold is the same on every screen density.
    val minDiff = DimensionHelper.dpToPx(this, 200f)
    return heightDiff > minDiff
}
