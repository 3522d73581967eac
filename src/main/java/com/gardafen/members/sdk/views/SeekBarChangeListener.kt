/*
 * Callback that receives a SeekBar and its integer progress value.
 */
package com.gardafen.members.sdk.views

import android.widget.SeekBar

interface SeekBarChangeListener {
  fun onProgressChanged(seekBar: SeekBar, progress: Int)
}
