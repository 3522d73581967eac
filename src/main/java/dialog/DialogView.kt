/*
 * Shows and hides a sheet over the main content, sliding it in from below and out again while the
 * sheet and its shade fade together. display styles the reused sheet from the dialog's layout
 * config. It then starts a slide-in, swaps in a freshly inflated layout if a dialog is already up,
 * or does nothing mid-animation, and finally fills innerContainer with field views. getState
 * derives the state from the last animator started plus root visibility, and the public methods
 * check it first. show decides from the transition event and the dialog's JSON data whether the
 * default dialog opens.
 */
package dialog

import android.animation.Animator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ScrollView
import app.base.BaseScreen
import app.events.AppEvent
import app.fieldfactory.DecorationStyle
import app.fieldfactory.DimensionType
import app.res.DrawableIds
import app.res.LayoutIds
import app.res.ViewIds
import app.ui.ColorHelper
import app.ui.DimensionHelper
import app.ui.ElevationListener
import app.ui.FieldWidget
import app.ui.TdLog
import com.gardafen.members.sdk.SdkCore
import com.gardafen.members.sdk.data.Dialog2
import com.gardafen.members.sdk.data.dialogByName
import kotlin.math.roundToInt
import org.json.JSONObject

class DialogView(private val rootLayout: ViewGroup, private val mainContentContainer: ViewGroup) {
  /**
   * Told the view id and travel whenever a slide-in or slide-out starts; when null, no notice is
   * sent.
   */
  var scheduler: ElevationListener? = null

  /**
   * The last animator started by a show, swap or hide; while it runs, getState reports ANIMATING.
   */
  private var activeAnimator: SlideAnimator? = null
  /**
   * Holds only the slide-out, so a second hide during it can be ignored.
   */
  private var hideAnimator: SlideAnimator? = null

  /**
   * A var because a swap repoints it to the newly inflated layout, which is where the next fields
   * are added.
   */
  private var innerContainer: ViewGroup = rootLayout.findViewById(ViewIds.dialogViewInnerContainer)
  private val shade: View = rootLayout.findViewById(ViewIds.dialogViewShade)
  private val closeButton: View = rootLayout.findViewById<ImageView>(ViewIds.closeButton).apply {
    setOnClickListener { hide() }
  }
  private val dialogView: ViewGroup = rootLayout.findViewById<ViewGroup>(ViewIds.dialogView).apply {
    // Consuming every touch on the sheet keeps it from reaching rootLayout's listener, so taps
    // inside never dismiss the dialog.
    setOnTouchListener { _, _ -> true }
  }

  private val touchHandler = LayoutSwapper(dialogView)

  fun display(vc: BaseScreen, dialogData: Dialog2) {
    // A dialog without fields is ignored entirely, including its touch handling and styling.
    if (dialogData.fields.isEmpty()) return

    // Touches outside the dialog dismiss it, except for sticker sheets
    rootLayout.setOnTouchListener { _, _ ->
      val sticker = isStickerSheet(dialogData)
      // For normal dialogs the touch starts hide and is consumed; sticker sheets let it pass
      // through.
      if (!sticker) hide()
      !sticker
    }

    // Styling runs before the state check, so it is reapplied even while an animation is running.
    applyLayout(dialogData)
    applyContentMargins(dialogData, dialogView)
    closeButton.contentDescription = SdkCore.sessionListener.getLocalizedString("dialog_close_button")

    when (getState()) {
      // Mid-animation no fields are added and focus is left alone.
      DialogState.ANIMATING -> return
      DialogState.HIDDEN -> showDialog()
      DialogState.VISIBLE -> {
        val current = findScrollView()
        val next = LayoutInflater.from(rootLayout.context)
          .inflate(LayoutIds.dialogLayout, dialogView, false)
        applyContentMargins(dialogData, next)

        // Must be repointed before the fields are added below, or they would land in the old
        // layout.
        innerContainer = next.findViewById(ViewIds.dialogViewInnerContainer)
        activeAnimator = touchHandler.swap(current, next, dialogData)
        dialogView.addView(next)
      }
    }

    // Fields are added in data order with their index; a finished hide emptied innerContainer, so
    // only the new fields remain.
    dialogData.fields.forEachIndexed { i, field ->
      vc.addFieldView(innerContainer, i, field)
    }

    // Focus waits for the animation to end so it lands on the settled sheet; with no animator it
    // is requested at once.
    activeAnimator?.let {
      it.addListener(object : Animator.AnimatorListener {
        override fun onAnimationEnd(animator: Animator) = requestDialogFocus()
        override fun onAnimationRepeat(animator: Animator) {}
        override fun onAnimationCancel(animator: Animator) {}
        override fun onAnimationStart(animator: Animator) {}
      })
    } ?: requestDialogFocus()
  }

  fun hide(onComplete: () -> Unit = {}) {
    // If already hidden, the callback runs at once. A call made while the slide-out runs returns
    // without animating, and its onComplete is never run.
    if (getState() == DialogState.HIDDEN) { onComplete(); return }
    // A slide-out already in progress is left to finish.
    if (hideAnimator?.isRunning == true) return

    scheduler?.onHideView(dialogView.id, 300L)

    // Also stored as activeAnimator, so getState reports ANIMATING for the 300 ms. Values run from
    // 0 to the sheet's height, and at progress 0.25 the sheet and shade alpha are 0.75.
    activeAnimator = SlideAnimator().apply {
      setFloatValues(0F, dialogView.height.toFloat())
      duration = 300L
      onUpdate { y, progress ->
        dialogView.translationY = y
        dialogView.alpha = 1 - progress
        shade.alpha = 1 - progress
      }
      addListener(object : Animator.AnimatorListener {
        override fun onAnimationEnd(animator: Animator) {
          // Clearing the fields here leaves the container empty for the next display.
          innerContainer.removeAllViews()
          rootLayout.setVisibility(View.GONE)
          // Undoes what showDialog blocked, returning accessibility and focus to the main content.
          mainContentContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES)
          mainContentContainer.descendantFocusability = ViewGroup.FOCUS_BEFORE_DESCENDANTS
          onComplete()
        }
        override fun onAnimationRepeat(animator: Animator) {}
        override fun onAnimationCancel(animator: Animator) {}
        override fun onAnimationStart(animator: Animator) {}
      })
    }.also { hideAnimator = it }.also(SlideAnimator::startAnimation)
  }

  fun getState(): DialogState {
    // A running animator outranks visibility because the root stays VISIBLE throughout both slides
    // until the hide ends.
    activeAnimator?.let { if (it.isRunning) return DialogState.ANIMATING }
    return if (rootLayout.visibility == View.VISIBLE) DialogState.VISIBLE
    else DialogState.HIDDEN
  }

  fun refreshChildren() {
    // Only FieldWidget children of a settled, visible sheet are refreshed; other children are
    // skipped.
    if (getState() != DialogState.VISIBLE) return
    (0..<innerContainer.childCount).forEach { i ->
      val child = innerContainer.getChildAt(i)
      if (child is FieldWidget) child.refreshLayout()
    }
  }

  fun show(vc: BaseScreen, activityType: AppEvent) {
    // Without a dialog named screenDefault for this screen, nothing is logged or shown.
    val dialog = dialogByName(vc.screen, "screenDefault")
      ?: return

    TdLog.logInfo(
      DialogView::class,
      "default dialog, data: ${dialog.data}"
    )

    // An event with no matching trigger never shows the dialog.
    val trigger = TransitionTrigger.findByType(activityType)
    val showDialog = trigger != null && with(TransitionTrigger.Companion) {
      trigger.shouldShow(dialog.data)
    }

    TdLog.logInfo(
      DialogView::class,
      "default dialog transition type: $activityType, show option: $showDialog"
    )

    if (showDialog) display(vc, dialog)
  }

  private fun getDensity() = rootLayout.context.resources.displayMetrics.density
  private fun findScrollView() = dialogView.findViewById<ScrollView>(ViewIds.dialogScrollView)
  private fun isStickerSheet(dialog: Dialog2): Boolean {
    return dialog.layout?.backgroundStyle == DecorationStyle.DIALOG_STICKERSHEET
  }

  private fun showDialog() {
    // The setup block reads dialogView.height as the start offset. The sheet starts one full
    // height down and rises to 0 while the sheet and shade fade in with the ratio.
    activeAnimator = SlideAnimator.triggerOnLayout(dialogView) {
      val startY = dialogView.height.toFloat()
      scheduler?.onShowView(dialogView.id, startY)
      setFloatValues(startY, 0F)
      onUpdate { y, ratio ->
        dialogView.translationY = y
        dialogView.alpha = ratio
        shade.alpha = ratio
      }
    }
    // The root becomes visible, and the main content is hidden from accessibility services and
    // blocked from focus until hide ends.
    rootLayout.setVisibility(View.VISIBLE)
    mainContentContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS)
    mainContentContainer.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS)
  }

  private fun requestDialogFocus() {
    // With a screen reader, the first field is made focusable and announced; an empty container
    // gets nothing. Without one, the container itself takes focus.
    if (SdkCore.isScreenReaderEnabled()) {
      if (innerContainer.childCount > 0) {
        innerContainer.getChildAt(0).apply {
          isFocusable = true
          isFocusableInTouchMode = true
          requestFocus()
          requestFocusFromTouch()
          sendAccessibilityEvent(android.view.accessibility.AccessibilityEvent.TYPE_VIEW_FOCUSED)
        }
      }
    } else {
      innerContainer.requestFocus()
    }
  }

  private fun applyLayout(dialog: Dialog2) {
    // Defaults are reset on every call because the same views serve every dialog: 18 dp padding on
    // three sides, 20 dp at the bottom, the drawable background, wrap-content height, and a
    // visible shade and close button.
    val padding = DimensionHelper.dpToPx(rootLayout.context, 18F)
    dialogView.setPadding(padding, padding, padding,
      DimensionHelper.dpToPx(rootLayout.context, 20F))
    dialogView.setBackgroundResource(DrawableIds.dialogBackground)
    dialogView.minimumHeight = 0
    dialogView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT

    shade.visibility = View.VISIBLE
    closeButton.visibility = View.VISIBLE

    dialog.layout?.let { config ->
      config.backgroundColor?.let {
        dialogView.setBackgroundColor(
          ColorHelper.getNamedColor(rootLayout.context, it)
        )
      }

      // Sticker sheets drop the shade, padding and close button; display's touch listener also
      // lets outside touches through for them.
      if (config.backgroundStyle == DecorationStyle.DIALOG_STICKERSHEET) {
        shade.visibility = View.GONE
        dialogView.setPadding(0, 0, 0, 0)
        closeButton.visibility = View.GONE
      }

      config.height?.let { dim ->
        when (dim.type) {
          DimensionType.CONTENT -> dialogView.minimumHeight = 0
          // DP heights are scaled by density and rounded, so 300 dp at density 2.75 gives 825 px.
          // Other types keep wrap-content height.
          DimensionType.DP -> {
            dialogView.minimumHeight = 0
            dialogView.layoutParams.height = (getDensity() * dim.value).roundToInt()
          }
          else -> {}
        }
      }
    }
  }

  private fun setTopMargin(view: View, value: Int) {
    // The !! requires the given view to contain the scroll view; layout params without margins are
    // left unchanged.
    view.findViewById<ScrollView>(ViewIds.dialogScrollView)!!.layoutParams.let {
      if (it is ViewGroup.MarginLayoutParams) it.topMargin = value
    }
  }

  private fun applyContentMargins(dialog: Dialog2, view: View) {
    // Content starts 30 dp below the top, except on sticker sheets, where it starts at 0.
    setTopMargin(view, DimensionHelper.dpToPx(rootLayout.context, 30F))
    dialog.layout?.let {
      if (it.backgroundStyle == DecorationStyle.DIALOG_STICKERSHEET) {
        setTopMargin(view, 0)
      }
    }
  }

  /**
   * Maps the event behind a screen change to whether the default dialog shows; among these
   * constants, only PUSH_SCREEN defaults to showing.
   */
  enum class TransitionTrigger(val activityType: AppEvent, val defaultShow: Boolean) {
    SHOW_ON_SWIPE_REFRESH(AppEvent.USER_SWIPE_REFRESH, false),
    SHOW_ON_POP_TRANSITION(AppEvent.POP_SCREEN, false),
    SHOW_ON_BACKGROUND_REFRESH(AppEvent.BACKGROUND_DOWNLOAD, false),
    SHOW_ON_APP_INITIALIZATION(AppEvent.APP_INITIALIZATION, false),
    SHOW_ON_MODAL_DISMISSED(AppEvent.MODAL_DISMISSED, false),
    SHOW_ON_PUSH_TRANSITION(AppEvent.PUSH_SCREEN, true);

    companion object {
      private fun readDialogOptions(options: JSONObject?): JSONObject? {
        // Returns null when options are null, lack the key, or hold a non-object under it.
        return options?.opt("default_dialog_options")?.let {
          it as? JSONObject
        }
      }

      fun findByType(type: AppEvent): TransitionTrigger? =
        entries.firstOrNull { it.activityType == type }

      fun TransitionTrigger.shouldShow(options: JSONObject?): Boolean {
        // The key is the lowercased constant name, such as show_on_push_transition. A missing key
        // or missing options fall back to defaultShow.
        return readDialogOptions(options)?.optBoolean(name.lowercase(), defaultShow)
          ?: defaultShow
      }
    }
  }

  enum class DialogState { VISIBLE, HIDDEN, ANIMATING }
}
