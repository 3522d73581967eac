/*
 * A ConstraintLayout that groups child field widgets for one Field2 and draws its own decoration:
 * a background fill, an optionally dashed border, a drop shadow or platform elevation, rounded
 * corners and debug wireframes. The companion's createContainer builds it, attaches it to the
 * parent, snapshots its constraints and hands the children to FieldLayoutBuilder. Decoration
 * settings are read once in init from the field's layout. Drawing shares the bounds rect and
 * clipPath, which onLayout empties and the next dispatchDraw or drawChild rebuilds. Values pass
 * down and up as a map keyed by child field name, and a shade-plus-spinner overlay is created on
 * the first loading call.
 */
package app.fieldfactory

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.ViewCompat
import app.ui.ColorHelper
import app.ui.FieldHost
import app.ui.FieldWidget
import app.ui.TdLog
import com.gardafen.members.sdk.BaseActivity
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.views.SpinnerFieldView
import com.gardafen.members.sdk.views.spinner.TDProgressSpinner
import java.util.HashMap
import kotlin.math.roundToInt

class FieldContainerView (context: Context, private val tdField: Field2) :
    ConstraintLayout(context), FieldWidget, FieldHost {

    /**
     * Filled by createContainer's clone. The spinner and shade lazies add their constraints to it
     * and apply the whole set back to this view.
     */
    private val constraintSet = ConstraintSet()
    /**
     * Converts dp values from the layout to pixels; for example, 2 dp at density 3 becomes 6 px.
     */
    private val density = resources.displayMetrics.density
    /**
     * Its stroke width also sets the outline inset in updateOutlinePath. It stays 0 when the
     * layout gives no border thickness, which means no inset.
     */
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val wireframePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = density }
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Set only when hasDropShadow holds, which excludes elevation. dispatchDraw paints a shadow
     * only when this is non-null.
     */
    private var shadowPaint: Paint? = null
    /**
     * Pixel radius used by every round-rect draw and by the clip; 0 gives square corners.
     */
    private var cornerRadius = 0F
    /**
     * An empty rect marks the outline as stale. The first dispatchDraw or drawChild after onLayout
     * recomputes it together with clipPath.
     */
    private val bounds = RectF()
    private val clipPath = Path()

    companion object Companion {
        var containerName: String = "container"
            private set

        // Steps run in order: build the view, set the accessibility delegate, add it to the parent
        // at index, clone its constraints, apply margins, then lay out the children. Only the last
        // step is wrapped in try, so its exceptions are logged and swallowed and the method
        // returns true. Failures in earlier steps propagate to the caller.
        fun createContainer(context: BaseActivity,
                            parent: ViewGroup,
                            tdField: Field2,
                            index: Int,
                            uiFactory: FieldLayoutBuilder): Boolean {
            val container = FieldContainerView(context, tdField!!)
            // read as one container of its fields' titles
            ViewCompat.setAccessibilityDelegate(container, ContainerAccessibility(container, container))
            FieldLayoutBuilder.addFieldView(container, parent, index)
            // Taken after addFieldView attaches the view. Later applyTo calls from the spinner and
            // shade write this set back onto the container.
            container.constraintSet.clone(container)
            FieldLayoutBuilder.applyFieldMargins(context, tdField!!)
            try {
                val field = tdField!!
                // Only the first layout's containerFields are used. An empty fieldLayouts throws
                // here, and the catch below logs it.
                val containerFields = field.fieldLayouts[0].containerFields
                uiFactory.layoutContainer(container, field, containerFields)
            } catch (e: Exception) {
                TdLog.logError(this, "setContainerLayout error: " + e.message)
            }

            return true
        }
    }

    init {
        // Links the field back to this view.
        tdField.view = this

        // The setLayerType override enforces the same condition, so a later request for another
        // layer type cannot undo this.
        if (hasDropShadow() && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // use a software layer for the drop shadow below API 28
            setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }

        // With no layout, nothing below runs: the paints keep their defaults, cornerRadius stays 0
        // and shadowPaint stays null.
        tdField.layout?.let {
            setWillNotDraw(false)

            // set background color
            if (hasBackgroundColor()) {
                backgroundPaint.color = ColorHelper.getNamedColor(context, it.backgroundColor)
            }

            // set border thickness and padding
            it.borderThickness?.let { borderThickness ->
                val thicknessPx = borderThickness.toFloat() * density
                // Stroke width is in px. updateOutlinePath insets bounds by half of it so the
                // whole stroke stays inside the view.
                borderPaint.strokeWidth = thicknessPx

                // set border color
                it.borderColor?.let { borderColor ->
                    borderPaint.color = borderColor.toInt()
                }

                // set padding from thickness
                val thicknessI = thicknessPx.toInt()
                // Padding is the stroke width truncated to Int; the bottom edge also gets the
                // shadow inset of 15 dp. For example, 1.5 dp at density 2 gives 3 px on every
                // side, and 3 + 30 = 33 px at the bottom when a drop shadow applies.
                setPadding(thicknessI, thicknessI, thicknessI, thicknessI + getBottomInset())

                // set dashed border
                if (it.backgroundStyle == DecorationStyle.DASHED_BORDER) {
                    // Dash and gap are both 5 dp, so at density 2 the border alternates 10 px on
                    // and 10 px off. Dashing is set only when a border thickness exists.
                    val dash = 5 * density
                    borderPaint.pathEffect = DashPathEffect(floatArrayOf(dash, dash), 0F)
                }
            }

            // set elevation or shadow
            if (it.elevation != null) {
                // set android shadow and "layered" bg color
                setBackgroundColor(Color.WHITE)
                // The default outline provider takes the outline from the background, so without a
                // background the elevation shadow would not show. hasDropShadow is false whenever
                // elevation is set, so the two shadow kinds never combine.
                elevation = it.elevation.toFloat() * density
            } else if (hasDropShadow()) {
                // create paint with drop shadow
                shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.WHITE
                    setShadowLayer(10f * density, 0f, 3.25f * density, 0x30000000)
                }
            }

            // set corner radius
            if (it.cornerRadius != null) {
                // When elevation is absent, rounding comes only from clipPath and the
                // drawRoundRect calls in dispatchDraw.
                cornerRadius = it.cornerRadius.toFloat() * density
                if (it.elevation != null) {
                    // if elevation is given, define the outline provider
                    outlineProvider = object : ViewOutlineProvider() {
                        override fun getOutline(view: View, outline: Outline) {
                            // The outline covers the full view size with no border or shadow
                            // inset. It is rebuilt whenever the platform asks for it.
                            outline.setRoundRect(0, 0, view.width, view.height, cornerRadius)
                        }
                    }
                    // set view to clip
                    clipToOutline = true
                }
            }
        }
    }

    /* UTILITIES */
    // get bottom padding if drop shadow enabled
    private fun getBottomInset() = if (hasDropShadow()) (density * 15).roundToInt() else 0

    private fun hasBackgroundColor(): Boolean {
        return tdField.layout?.backgroundColor != null
    }

    private fun hasBorder(): Boolean {
        return tdField.layout?.borderThickness != null && tdField.layout?.borderThickness != 0F
    }

    /**
     * Precondition: call only when hasWireframe is true, because layout is dereferenced without a
     * null check. The colour is resolved again on every draw.
     */
    private fun drawWireframe(canvas: Canvas) {
        // simple wireframe rects
        wireframePaint.color = ColorHelper.getNamedColor(context, tdField.layout.wireframe)
        val childCount = childCount
        for (i in 0 until childCount) {
            val childView = getChildAt(i)
            // Child left/top/right/bottom are relative to this container, so they match the canvas
            // coordinates in dispatchDraw.
            canvas.drawRect(childView.left.toFloat(), childView.top.toFloat(),
                childView.right.toFloat(), childView.bottom.toFloat(), wireframePaint)
        }
    }

    /**
     * Needs the DROP_SHADOW style and no elevation, so elevation wins when both are given.
     */
    private fun hasDropShadow(): Boolean {
        val layout = tdField.layout
        return layout != null && layout.backgroundStyle == DecorationStyle.DROP_SHADOW &&
                layout.elevation == null
    }

    /**
     * An empty wireframe string counts the same as none.
     */
    private fun hasWireframe(): Boolean {
        val layout = tdField.layout
        return layout != null && !layout.wireframe.isNullOrEmpty()
    }

    /**
     * Example: a 200x100 view with a 4 px stroke at density 2 and a drop shadow gives bounds (2,
     * 2, 198, 68), because 100 - 2 - 30 = 68. addRoundRect appends to clipPath, so this relies on
     * onLayout having reset the path.
     */
    private fun updateOutlinePath() {
        // inset bounds by border thickness
        val halfThickness = borderPaint.strokeWidth / 2
        bounds.set(halfThickness, halfThickness, width - halfThickness,
            height - halfThickness - getBottomInset())
        // update path
        clipPath.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW)
    }

    /**
     * Forces a software layer while the drop-shadow condition holds below API 28. Otherwise it
     * passes the requested type through unchanged.
     */
    override fun setLayerType(layerType: Int, paint: Paint?) = super.setLayerType(
        if (hasDropShadow() && Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
            LAYER_TYPE_SOFTWARE else layerType, paint)


    /* FIELD WIDGET, FIELD HOST METHODS AND VARS */
    override fun getBottomMargin(): Int {
        // no bottom margin for this view
        return 0
    }

    /**
     * Created on the first showLoading or hideLoading call. It is sized to the spinner size and
     * connected to all four parent edges, which centres it, and then the whole constraintSet is
     * applied to this view.
     */
    private val progressSpinnerHolder by lazy {
        TDProgressSpinner(context).apply {
            id = View.generateViewId()
            // Appended as the last child, so it draws above the fields and above the shade.
            this@FieldContainerView.addView(this)
            val spinnerSize =
                SpinnerFieldView.getSpinnerSize(context)
            constraintSet.constrainWidth(id, spinnerSize)
            constraintSet.constrainHeight(id, spinnerSize)

            // constrain to left/right/top/bottom
            constraintSet.connect(id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID,
                ConstraintSet.LEFT)
            constraintSet.connect(id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID,
                ConstraintSet.RIGHT)
            constraintSet.connect(id, ConstraintSet.TOP, ConstraintSet.PARENT_ID,
                ConstraintSet.TOP)
            constraintSet.connect(id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID,
                ConstraintSet.BOTTOM)
            constraintSet.applyTo(this@FieldContainerView)
        }
    }

    private fun getProgressSpinner(): TDProgressSpinner {
        return progressSpinnerHolder
    }

    /**
     * Full-cover overlay: MATCH_CONSTRAINT with all four edges tied to the parent stretches it
     * across the container.
     */
    private val progressShadeHolder by lazy {
        View(context).apply {
            id = View.generateViewId()
            setBackgroundColor(-0x20000001)
            // View has no addView, so this call resolves to the container's method, with the new
            // view as its argument.
            addView(this)
            constraintSet.constrainWidth(id,
                ConstraintSet.MATCH_CONSTRAINT)
            constraintSet.constrainHeight(id,
                ConstraintSet.MATCH_CONSTRAINT)
            // constrain to left/right/top/bottom
            constraintSet.connect(id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID,
                ConstraintSet.LEFT)
            constraintSet.connect(id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID,
                ConstraintSet.RIGHT)
            constraintSet.connect(id, ConstraintSet.TOP, ConstraintSet.PARENT_ID,
                ConstraintSet.TOP)
            constraintSet.connect(id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID,
                ConstraintSet.BOTTOM)
            constraintSet.applyTo(this@FieldContainerView)
        }
    }

    private fun getProgressShade(): View {
        return progressShadeHolder
    }

    override fun showLoading() {
        // The shade is fetched first, so it is added before the spinner and draws beneath it.
        // hideLoading keeps the same order.
        getProgressShade().visibility = View.VISIBLE
        getProgressSpinner().visibility = View.VISIBLE
    }

    /**
     * Called before any showLoading, this still creates both overlay views and then hides them.
     */
    override fun hideLoading() {
        getProgressShade().visibility = View.GONE
        getProgressSpinner().visibility = View.GONE
    }

    /**
     * Returns the live set rather than a copy, so changes made through it take effect on the next
     * applyTo.
     */
    fun getConstraintSet(): ConstraintSet {
        return constraintSet
    }

    override fun getField(): Field2? {
        return tdField
    }

    /**
     * Only direct children that implement FieldWidget are refreshed; other children are skipped.
     */
    override fun refreshLayout() {
        // propagate down to the child widgets
        for (i in 0 until childCount) {
            val childView = getChildAt(i)
            if (childView is FieldWidget) {
                childView.refreshLayout()
            }
        }
    }

    /**
     * Only a HashMap argument has any effect; null and other types are ignored. Each child widget
     * whose field name is a key receives that entry, even a null one, and children whose names are
     * absent keep their values. For example, {"a": 1} with children a and b sets a to 1 and leaves
     * b unchanged.
     */
    override fun setFieldValue(value: Any?) {
        if(value is HashMap<*,*>) {
            val fieldValueContainer = value as HashMap<String, Any>
            // propagate down to the child widgets
            for (i in 0 until childCount) {
                val childView = getChildAt(i)
                if (childView is FieldWidget) {
                    if (childView.field != null && fieldValueContainer.containsKey(childView.field!!.name)) {
                        childView.fieldValue = fieldValueContainer[childView.field!!.name]
                    }
                }
            }
        }
    }

    /**
     * Null values are left out of the result, so passing this map to setFieldValue never clears a
     * child. When two children share a field name, the later child's value wins.
     */
    override fun getFieldValue(): HashMap<String, Any> {
        // Map all of the UI field values by field name.
        val fieldValueContainer = HashMap<String, Any>()
        // propagate down to the child widgets
        for (i in 0 until childCount) {
            val childView: View = getChildAt(i)
            if (childView is FieldWidget) {
                if (childView.field != null) {
                    val fieldValue = childView.fieldValue
                    childView.field?.let {
                        if(fieldValue != null)
                            fieldValueContainer[it.name] = fieldValue
                    }
                }
            }
        }
        return fieldValueContainer
    }

    override fun clearValue() {
        // the container itself holds no value to clear
    }

    /**
     * Paint order is shadow, background, children, border, then wireframe, so the border and
     * wireframes overlay the children. The shadow rect is pulled in 10 dp on each side; for
     * example, bounds 2..198 at density 2 give 22..178.
     */
    override fun dispatchDraw(canvas: Canvas) {
        // update path bounds
        if (bounds.isEmpty) updateOutlinePath()

        // draw drop shadow if layout has it
        shadowPaint?.let {
            val shadowInset = density * 10F
            canvas.drawRoundRect(bounds.left + shadowInset, bounds.top, bounds.right - shadowInset,
                bounds.bottom, cornerRadius, cornerRadius, it)
        }

        // fill container with correct color, if background specified
        if (hasBackgroundColor())
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, backgroundPaint)

        // draw children
        super.dispatchDraw(canvas)

        // draw optional border
        if (hasBorder())
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, borderPaint)

        // draw optional wireframing
        if (hasWireframe())
            drawWireframe(canvas)
    }

    override fun drawChild(canvas: Canvas, child: View, drawingTime: Long): Boolean {
        // update path bounds
        if (bounds.isEmpty) updateOutlinePath()

        // clip children and then render
        canvas.clipPath(clipPath)
        // The rounded, border-inset path clips each child, so content is cut at the corners.
        return super.drawChild(canvas, child, drawingTime)
    }

    /**
     * Both are cleared so the next draw rebuilds them from the new size. Resetting clipPath is
     * required because updateOutlinePath adds to it rather than replacing it.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // reset bounds on size change
        bounds.setEmpty()
        clipPath.reset()
        super.onLayout(changed, l, t, r, b)
    }
}
