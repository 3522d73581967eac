/*
 * Provides a floating action button that sits in the bottom end corner of its parent and swaps
 * between an icon and a progress spinner while work runs. The constructor first sets the button's
 * own size and margins from the field data. It then stacks a hidden spinner and a visible icon,
 * both centred, and sets the accessibility description before linking itself to the field. Callers
 * switch states through showLoading and hideLoading, move the button with moveView, and fade the
 * whole button with fadeIn and fadeOut. The Factory copies an optional JSON definition into the
 * field, appends the button to the parent, routes clicks to the screen callbacks and starts it
 * fully transparent.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import app.screens.ScreenCallbacks
import androidx.annotation.DrawableRes
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.SdkCore
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.utils.ActionParser
import com.gardafen.members.sdk.utils.SdkUtils
import com.gardafen.members.sdk.views.spinner.TDProgressSpinner
import app.fieldfactory.FieldLayoutBuilder
import org.json.JSONObject
import app.res.ColorRes2
import app.res.DrawableIds
import app.ui.ViewUtils
import app.ui.DimensionHelper
import app.ui.ElevationTracker.ElevationCallback
import app.ui.FieldHost
import java.math.BigDecimal
import java.util.Locale

@SuppressLint("ViewConstructor")
class FloatingActionButtonField(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int,
    private val field: Field2
) :
    FrameLayout(
        context,
        attrs,
        defStyleAttr
    ),
    FieldHost,
    ElevationCallback {

    /**
     * Spinner and icon occupy the same centred spot; after showIcon or showSpinner, one of them is
     * GONE.
     */
    private val spinner: TDProgressSpinner
    private val icon: ImageView

    constructor(context: Context, field: Field2) : this(context, null, 0, field)

    init {
        // applyMargins reads the margins from field.data, so any JSON definition must already be
        // parsed into the field before construction, as attachTo does.
        applyMargins()

        spinner = run {
            val spinner = TDProgressSpinner(context)
            addSpinner(spinner)
            spinner
        }

        icon = run {
            val imageView = ImageView(context)
            addIcon(imageView)
            imageView
        }

        // The accessibility setup runs once both children exist, and field.view is set last, after
        // the button is fully built.
        setup()
        field.view = this
    }

    private fun addIcon(imageView: ImageView): ImageView {
        addView(imageView)

        val size = imageView.context.resources
            .getDimension(ColorRes2.fabSize)
            .toInt()

        imageView.layoutParams = LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            height = size
            width = size
            gravity = Gravity.CENTER
        }

        imageView.visibility = VISIBLE

        val resourceId = ViewUtils.getDrawableId(
            imageView.context,
            field.image
        )

        // A field image that matches no drawable falls back to the default icon, so the icon has a
        // drawable from construction.
        if (resourceId != 0) {
            imageView.setImageResource(resourceId)
        } else {
            imageView.setImageResource(DrawableIds.fabDefaultIcon)
        }

        return imageView
    }

    private fun addSpinner(tdProgressSpinner: TDProgressSpinner): TDProgressSpinner {
        addView(tdProgressSpinner)

        val size = tdProgressSpinner.context.resources
            .getDimension(ColorRes2.fabSpinnerSize)
            .toInt()

        tdProgressSpinner.layoutParams = LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            height = size
            width = size
            gravity = Gravity.CENTER
        }

        // The spinner starts hidden and only appears through showSpinner.
        tdProgressSpinner.visibility = GONE

        return tdProgressSpinner
    }

    private fun setup() {
        updateContentDescription()
        isFocusable = true
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    private fun updateContentDescription() {
        // A supplied label is uppercased in the device locale; without one, a localized generic
        // description is used.
        field.accessibilityLabel?.uppercase(Locale.getDefault())?.let { accessibilityLabel ->
            contentDescription = accessibilityLabel
        } ?: run {
            contentDescription = SdkCore.sessionListener.getLocalizedString("Floating action button")
        }
    }

    // Margins from the field data are converted to pixels; missing ones use the default dimension.
    @Suppress("UNCHECKED_CAST")
    private fun applyMargins() {
        val size = context.resources.getDimension(ColorRes2.fabSize).toInt()
        val defaultSize = context.resources.getDimension(ColorRes2.fabMargin).toInt()
        // The cast is not nullable, so field.data must hold a margins map; a side whose value is
        // null uses defaultSize, while a value such as 16 is taken as dp and converted to pixels.
        val margins = field.data?.get("margins") as Map<String, Float>

        layoutParams = LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            height = size
            width = size
            marginEnd = margins["right"]?.let {
                DimensionHelper.dpToPx(context, it)
            } ?: defaultSize
            bottomMargin = margins["bottom"]?.let {
                DimensionHelper.dpToPx(context, it)
            } ?: defaultSize
            // The button is a fabSize square anchored to the bottom and end edges through its
            // gravity.
            gravity = Gravity.BOTTOM or Gravity.END
        }
    }

    /**
     * Without a duration, the animator's default duration applies; translationY is absolute, so
     * repeated calls move the button to the offset, not by it.
     */
    override fun moveView(yCoordinate: Float, duration: Long?) {
        animate().translationY(yCoordinate).also {
            if (duration != null) {
                it.duration = duration
            }
        }.start()
    }

    /**
     * Loading shows the spinner, and its end brings back the icon.
     */
    override fun showLoading() = showSpinner()

    override fun hideLoading() = showIcon()

    fun fadeIn() = animateIn(this)

    fun fadeOut() = animateOut(this)

    /**
     * The outgoing view becomes GONE at once, while the incoming one is reset to alpha 0 and fades
     * to 1, so each switch fades the new content in before a spoken announcement.
     */
    fun showIcon() {
        spinner.visibility = GONE
        icon.alpha = 0f
        icon.visibility = VISIBLE
        animateIn(icon)
        animateOut(spinner)
        announceForAccessibility(SdkCore.sessionListener.getLocalizedString("Stop loading"))
    }

    fun showSpinner() {
        icon.visibility = GONE
        spinner.alpha = 0f
        spinner.visibility = VISIBLE
        animateIn(spinner)
        animateOut(icon)
        announceForAccessibility(SdkCore.sessionListener.getLocalizedString("Loading"))
    }

    fun setImage(@DrawableRes imageId: Int) {
        icon.setImageResource(imageId)
    }

    private fun animateIn(view: View) {
        view.animate()
            .alpha(1f)
            .start()
    }

    private fun animateOut(view: View) {
        view.animate()
            .alpha(0f)
            .start()
    }

    companion object Factory {

        // Copies the button's JSON definition, including its margins, into the field.
        @Suppress("SameParameterValue", "UNCHECKED_CAST")
        private fun parseField(field: Field2, jsonObject: JSONObject): Field2 {
            // Missing keys give an empty name or image and a null action; the label is null only
            // when the accessibility object itself is missing.
            field.run {
                name = jsonObject.optString("name", "")
                image = jsonObject.optString("image")
                action = ActionParser.parseAction(
                    jsonObject.optJSONObject("action")
                )
                accessibilityLabel = jsonObject.optJSONObject("accessibility")
                    ?.optString("label")

                val margins = jsonObject
                    .optJSONObject("data")
                    ?.optJSONObject("margins")

                // Each side passes through BigDecimal.valueOf before toFloat, e.g. 16.0 becomes
                // 16f; with no margins object both sides are null, and applyMargins then uses its
                // default.
                val right = margins?.let {
                    BigDecimal.valueOf(it.optDouble("right")).toFloat()
                }

                val bottom = margins?.let {
                    BigDecimal.valueOf(it.optDouble("bottom")).toFloat()
                }

                // Both sides are stored even when null, so the margins map that applyMargins casts
                // is always present after parsing.
                data.apply {
                    put(
                        "margins",
                        mapOf("right" to right, "bottom" to bottom)
                    )
                }
            }

            return field
        }

        private fun MainActivity.handleFabClick(
            field: Field2,
            activity: MainActivity,
            controllerActions: ScreenCallbacks,
            view: View
        ) {
            // Only a field with an action reacts: the activity is prepared first, then the
            // callbacks receive the action and the field; otherwise a click does nothing.
            when {
                field.action != null -> {
                    activity.prepareForAction()

                    controllerActions.onFieldAction(
                        field.action!!,
                        field
                    )
                }
            }
        }

        fun attachTo(
            activity: MainActivity,
            rootView: ViewGroup,
            field: Field2,
            controllerActions: ScreenCallbacks
        ): Boolean {
            // A JSON definition under FAB_FIELD is parsed into the field before the widget is
            // built, because construction reads its image, label and margins.
            val fabField = field.data?.get("FAB_FIELD")
            if (fabField is JSONObject) {
                parseField(field, fabField)
            }

            FloatingActionButtonField(activity, field)
                .also { widget ->

                    FieldLayoutBuilder.addFieldView(widget, rootView, rootView.childCount)
                    // The button is appended after all existing children, and its clicks go
                    // through handleFabClick with this activity and these callbacks.
                    widget.setOnClickListener {
                        activity.handleFabClick(
                            field,
                            activity,
                            controllerActions,
                            it
                        )
                    }

                    // The button starts fully transparent and stays invisible until fadeIn runs.
                    widget.alpha = 0f
                }

            // Returns true in every case.
            return true
        }
    }
}
