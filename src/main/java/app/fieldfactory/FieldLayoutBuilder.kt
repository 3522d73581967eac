/*
 * Turns server-described fields into views and places them. createFieldView chooses a factory by
 * field.type, adds the view to a parent at an index, and links the view to its field.
 * layoutContainer passes a container's child fields to a binder. It then calls applyFieldMargins,
 * which turns each field's padding and layout into ConstraintSet rules when the parent is a
 * ConstraintLayout. Those rules find siblings by field name through anchorId, so a field can only
 * be anchored to fields already added to the same parent.
 */
package app.fieldfactory

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import app.base.BaseScreen
import app.res.FormSurveyWithButtons
import app.ui.FieldWidget
import app.ui.TdLog
import chat.message.AttachmentData
import chat.message.ChatMessage
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.views.*
import com.gardafen.members.sdk.views.calendar.TimeSlotCalendarView
import com.gardafen.members.sdk.views.chat.AttachmentDocumentMessageView
import com.gardafen.members.sdk.views.chat.AttachmentImageMessageView
import com.gardafen.members.sdk.views.chat.CenteredLabelTextView
import com.gardafen.members.sdk.views.chat.ChatActionsView
import com.gardafen.members.sdk.views.chat.ChatInfoMessageView
import com.gardafen.members.sdk.views.chat.ChatMessageView3
import kotlin.math.roundToInt

/**
 * The field-type registry (also named FieldRendererRegistry): [createFieldView] makes a field's view
 * with the static factory of the view class that its type names. The companion also adds a view at
 * a field index and, in a ConstraintLayout, constrains it from the field's layout (anchors, sizes,
 * padding as margins in dp). An instance lays out the child fields of a container, creating each
 * child's view with [binder].
 */
class FieldLayoutBuilder(private val binder: FieldViewBinder) {

    /**
     * container.childCount is read again for each child, so every bind targets the end and the
     * children land in list order. Margins are applied only when bind reports an add, and only
     * after it. applyFieldMargins does nothing unless field.view is set and sits in a
     * ConstraintLayout.
     */
    fun layoutContainer(container: FieldContainerView, field: Field2, containerFields: List<Field2>) {
        for (child in containerFields) {
            if (binder.bind(container, container.childCount, child)) {
                applyFieldMargins(container.context, child)
            }
        }
    }

    companion object {

        /**
         * Adds the field's view to parent at index (-1 appends); false for a type without a view. A
         * view that doesn't link the field to itself gets linked here.
         */
        fun createFieldView(screen: BaseScreen, parent: ViewGroup, index: Int, field: Field2): Boolean {
            // This clamp matches addFieldView and gives the slot an added view is expected to
            // take. Example: with 3 children, an index of -1 or 7 gives 3, and an index of 1 gives
            // 1.
            val position = if (index < 0 || index > parent.childCount) parent.childCount else index
            val count = parent.childCount
            val added = callFactory(screen, parent, index, field)
            // The field is linked only when the factory reports success, has not linked a view
            // itself, and the parent gained a child. The child at the clamped position is then
            // taken to be the new view.
            if (added && field.view == null && parent.childCount > count) field.view = parent.getChildAt(position)
            return added
        }

        private fun callFactory(screen: BaseScreen, parent: ViewGroup, index: Int, field: Field2): Boolean {
            val activity = screen.activity
            val host = screen.hostActivity
            // Dispatch matches field.type exactly against each view class's type constant or a
            // string literal. The first matching branch wins, so a type string shared by two
            // constants reaches only the earlier one.
            return when (field.type) {
                FormFieldView2.FIELD_TYPE -> FormFieldView2.addToLayout(host, parent, field, index, screen)
                TextFieldView.typeName -> TextFieldView.create(host, parent, field, index)
                FormLabelView.TYPE -> addFieldToGroup(host, parent, index, FormLabelView(host, field), field)
                FormTextPairView.TYPE -> FormTextPairView.create(host, parent, field, index, screen)
                CheckboxGroupView.checkboxContainerTag -> CheckboxGroupView.create(activity, parent, field, index, screen)
                FormBulletView.bulletType -> FormBulletView.create(host, parent, field, index)
                ImageFieldView.typeName -> ImageFieldView.create(host, parent, field, index)
                SectionContainer.TYPE -> SectionContainer.create(host, parent, field, index, screen)
                TimeSlotCalendarView.getSlotsFieldKey() -> TimeSlotCalendarView.attach(host, parent, field, index, screen)
                FormSurveyWithButtons.getViewName() -> FormSurveyWithButtons.create(host, parent, field, index, screen)
                CallToActionView.callToActionButtonName -> CallToActionView.create(host, parent, field, index)
                ActionButtonView.SETTINGS_BUTTON_KEY -> ActionButtonView.create(host, parent, field, index)
                FormFieldView.TYPE -> FormFieldView.create(activity, parent, field, index)
                FooterIconButton.typeName -> FooterIconButton.create(host, parent, field, index)
                IconButtonView.TYPE -> IconButtonView.create(host, parent, field, index)
                MenuButtonView.menuButtonType -> MenuButtonView.create(host, parent, field, index)
                CheckCellView.cellType -> CheckCellView.create(activity, parent, field, index)
                ResponseFieldsView.cellType2 -> ResponseFieldsView.create(activity, parent, field, index, screen)
                SubtitleCell.cellTypeName -> SubtitleCell.create(activity, parent, field, index)
                SwitchCell.cellTypeName -> SwitchCell.create(activity, parent, field, index)
                DividerView.TYPE -> DividerView.create(host, parent, field, index)
                FieldImageView.imageTag -> FieldImageView.attachTo(host, parent, field, index)
                WebImageView.TAG_NAME -> WebImageView.attachTo(host, parent, field, index)
                // Containers and carousels get a new builder with the screen as its binder. That
                // lets them create their children's views through this class.
                FieldContainerView.containerName -> FieldContainerView.createContainer(host, parent, field, index, FieldLayoutBuilder(screen))
                CarouselContainerView.typeTag -> CarouselContainerView.createView(host, parent, field, index, FieldLayoutBuilder(screen))
                TextCarouselView.typeTag -> TextCarouselView.createView(host, parent, field, index)
                SpacerFieldView.typeTag -> SpacerFieldView.createView(host, parent, field, index)
                SpinnerFieldView.typeTag -> SpinnerFieldView.createView(host, parent, field, index, screen)
                SliderFieldView.SLIDER_TYPE -> SliderFieldView.create(host, parent, field, index)
                SegmentControlView.SEGMENT_TYPE -> SegmentControlView.create(host, parent, field, index)
                TabBarView.viewType -> TabBarView.attach(host, parent, field, index, screen)
                OptionListView.LIST_TYPE -> OptionListView.create(host, parent, field, index, screen)
                HtmlTextView.viewType -> HtmlTextView.attach(host, parent, field, index)
                WebFieldView.webViewFieldKey -> WebFieldView.createAndAttach(host, parent, field, index, screen)
                MapFieldView.mapViewFieldKey -> MapFieldView.createIfSupported(host, parent, field, index)
                PhotoPickerView.viewType -> PhotoPickerView.attach(activity, parent, field, index)
                PhotoTakerView.typeName -> PhotoTakerView.attach(host, parent, field, index)
                SuggestionChipsView.TYPE -> SuggestionChipsView.create(host, parent, field, index, screen)
                LoveBannerView.loveName -> LoveBannerView.create(host, parent, field, index)
                ChatBubble.bubbleTypeName -> ChatBubble.addChatBubble(activity, parent, field, index, screen)
                "messageRoomBubble" -> addFieldToGroup(host, parent, index, messageView(screen, field), field)
                "dateDelimiter" -> CenteredLabelTextView.create(host, parent, field, index, screen)
                "systemServiceMessage" -> ChatInfoMessageView.create(host, parent, field, index)
                UnreadMessageView.TYPE -> addFieldToGroup(host, parent, index, UnreadMessageView(host, field), field)
                "avatar" -> AvatarFieldLayout.attachTo(host, parent, field, index)
                "fieldView" -> widgets.FieldView.attach(host, parent, field, index, screen)
                "chatText" -> ChatTextView.createView(host, parent, field, index)
                else -> {
                    // An unknown type is logged and adds nothing. Because false is returned,
                    // createFieldView links no view.
                    TdLog.logWarning(this, "no view for field type: " + field.type + " (" + field.name + ")")
                    false
                }
            }
        }

        /** A message room's message: with an attachment, with actions, or text only. */
        private fun messageView(screen: BaseScreen, field: Field2): View {
            val message = ChatMessage(field)
            // Image is tested before document, and both before actions. A message with an
            // attachment and actions therefore shows as an attachment. A null attachmentData fails
            // both attachment tests, and a null or empty actions list gives the plain text view.
            return when {
                message.attachmentData?.type == AttachmentData.ATTACHMENT_TYPE_IMAGE -> AttachmentImageMessageView(screen.activity, field, screen)
                message.attachmentData?.type == AttachmentData.ATTACHMENT_TYPE_DOCUMENT -> AttachmentDocumentMessageView(screen.activity, field, screen)
                !message.data.actionsData.isNullOrEmpty() -> ChatActionsView(screen.activity, field, screen)
                else -> ChatMessageView3(screen.activity, field, screen)
            }
        }

        /** An index outside 0..childCount (e.g. -1) appends the view. */
        fun addFieldView(view: View, parent: ViewGroup, index: Int) {
            // Example with 2 children: index 0 gives 0, index 2 gives 2, and index 3 or -1 gives 2
            // (appended).
            val position = if (index < 0 || index > parent.childCount) parent.childCount else index
            parent.addView(view, position)
        }

        /** Returns false when the view already has a parent, so it was not added. */
        fun addFieldToGroup(context: Context, parent: ViewGroup, index: Int, view: View, field: Field2): Boolean {
            // addView throws IllegalStateException for a view that already has a parent, so such a
            // view is left where it is.
            if (view.parent != null) return false
            addFieldView(view, parent, index)
            return true
        }

        /**
         * Only views in a ConstraintLayout are changed: other parents keep the margins the view set
         * for itself.
         */
        fun applyFieldMargins(context: Context, field: Field2) {
            val view = field.view ?: return
            val parent = view.parent as? ConstraintLayout ?: return
            // ConstraintSet.clone needs an id on every child.
            for (i in 0 until parent.childCount) {
                val child = parent.getChildAt(i)
                if (child.id == View.NO_ID) child.id = View.generateViewId()
            }
            // Padding is in dp and is scaled to px with rounding. topMargin is added after
            // scaling, so it is used unscaled. Example: density 2.5, padding.top 10 and topMargin
            // 4 give a top of 25 + 4 = 29.
            val density = context.resources.displayMetrics.density
            val id = view.id
            val set = ConstraintSet()
            // clone copies the current constraints of every child. Rules set here add to or
            // replace those for id, and applyTo writes the whole set back to the parent.
            set.clone(parent)
            val left = (field.padding.left * density).roundToInt()
            val top = (field.padding.top * density).roundToInt() + field.topMargin
            val right = (field.padding.right * density).roundToInt()
            val bottom = (field.padding.bottom * density).roundToInt()
            val layout = field.layout
            // With no layout, the view fills the width between the left and right margins, wraps
            // its height, and hangs from the parent's top. The bottom value is not used on this
            // path.
            if (layout == null) {
                set.constrainWidth(id, ConstraintSet.MATCH_CONSTRAINT)
                set.constrainHeight(id, ConstraintSet.WRAP_CONTENT)
                set.connect(id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, left)
                set.connect(id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, right)
                set.connect(id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, top)
                set.applyTo(parent)
                return
            }

            // Sizes are set before any connection. A null width or height keeps the cloned value.
            applySize(set, id, layout.width, true, density)
            applySize(set, id, layout.height, false, density)
            // The ratio goes in as its string form, so 1.5 becomes "1.5".
            layout.aspectRatio?.let { set.setDimensionRatio(id, it.toString()) }

            // CENTER connects both sides, which centres the view unless a bias was set. A null or
            // other value adds no horizontal parent rule.
            when (layout.alignXParent) {
                HorizontalAlignment.LEFT -> set.connect(id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, left)
                HorizontalAlignment.RIGHT -> set.connect(id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, right)
                HorizontalAlignment.CENTER -> {
                    set.connect(id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, left)
                    set.connect(id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, right)
                }
                else -> {}
            }
            when (layout.alignYParent) {
                VerticalAlignment.TOP -> set.connect(id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, top)
                VerticalAlignment.BOTTOM -> set.connect(id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, bottom)
                VerticalAlignment.CENTER -> {
                    set.connect(id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, top)
                    set.connect(id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, bottom)
                }
                else -> {}
            }

            // A name that matches no child makes anchorId return null, and the anchor is skipped.
            // LEFTWARD puts the view's right edge at the anchor's left, and RIGHTWARD or null puts
            // its left edge at the anchor's right. LEFT and RIGHT align the matching edges, and
            // CENTER aligns both.
            anchorId(parent, layout.anchorXTo)?.let { anchor ->
                when (layout.anchorXAlign) {
                    HorizontalPosition.LEFTWARD -> set.connect(id, ConstraintSet.RIGHT, anchor, ConstraintSet.LEFT, right)
                    HorizontalPosition.LEFT -> set.connect(id, ConstraintSet.LEFT, anchor, ConstraintSet.LEFT, left)
                    HorizontalPosition.RIGHT -> set.connect(id, ConstraintSet.RIGHT, anchor, ConstraintSet.RIGHT, right)
                    HorizontalPosition.RIGHTWARD, null -> set.connect(id, ConstraintSet.LEFT, anchor, ConstraintSet.RIGHT, left)
                    HorizontalPosition.CENTER -> {
                        set.connect(id, ConstraintSet.LEFT, anchor, ConstraintSet.LEFT, left)
                        set.connect(id, ConstraintSet.RIGHT, anchor, ConstraintSet.RIGHT, right)
                    }
                }
            }
            // This mirrors the horizontal case. A null alignment places the view below the anchor,
            // as BELOW does.
            anchorId(parent, layout.anchorYTo)?.let { anchor ->
                when (layout.anchorYAlign) {
                    VerticalPosition.ABOVE -> set.connect(id, ConstraintSet.BOTTOM, anchor, ConstraintSet.TOP, bottom)
                    VerticalPosition.TOP -> set.connect(id, ConstraintSet.TOP, anchor, ConstraintSet.TOP, top)
                    VerticalPosition.BOTTOM -> set.connect(id, ConstraintSet.BOTTOM, anchor, ConstraintSet.BOTTOM, bottom)
                    VerticalPosition.BELOW, null -> set.connect(id, ConstraintSet.TOP, anchor, ConstraintSet.BOTTOM, top)
                    VerticalPosition.CENTER -> {
                        set.connect(id, ConstraintSet.TOP, anchor, ConstraintSet.TOP, top)
                        set.connect(id, ConstraintSet.BOTTOM, anchor, ConstraintSet.BOTTOM, bottom)
                    }
                }
            }

            // These edge rules run after the alignment rules. A connect on the same side replaces
            // the earlier one, so for example anchorTopToBottom overrides alignYParent TOP.
            anchorId(parent, layout.anchorLeftToLeft)?.let { set.connect(id, ConstraintSet.LEFT, it, ConstraintSet.LEFT, left) }
            anchorId(parent, layout.anchorLeftToRight)?.let { set.connect(id, ConstraintSet.LEFT, it, ConstraintSet.RIGHT, left) }
            anchorId(parent, layout.anchorRightToRight)?.let { set.connect(id, ConstraintSet.RIGHT, it, ConstraintSet.RIGHT, right) }
            anchorId(parent, layout.anchorRightToLeft)?.let { set.connect(id, ConstraintSet.RIGHT, it, ConstraintSet.LEFT, right) }
            anchorId(parent, layout.anchorTopToTop)?.let { set.connect(id, ConstraintSet.TOP, it, ConstraintSet.TOP, top) }
            anchorId(parent, layout.anchorTopToBottom)?.let { set.connect(id, ConstraintSet.TOP, it, ConstraintSet.BOTTOM, top) }
            anchorId(parent, layout.anchorBottomToBottom)?.let { set.connect(id, ConstraintSet.BOTTOM, it, ConstraintSet.BOTTOM, bottom) }
            anchorId(parent, layout.anchorBottomToTop)?.let { set.connect(id, ConstraintSet.BOTTOM, it, ConstraintSet.TOP, bottom) }

            // Below several fields: a barrier at the lowest of their bottoms.
            val below = layout.belowMultiple?.mapNotNull { anchorId(parent, it) }.orEmpty()
            // mapNotNull drops names that match no child, and no barrier is made if none match.
            // The barrier has margin 0 and the view's margin is top. Example: siblings with
            // bottoms at 100 and 140 px put the view at 140 px + top. This connect comes last, so
            // it overrides any earlier top rule.
            if (below.isNotEmpty()) {
                val barrierId = View.generateViewId()
                set.createBarrier(barrierId, ConstraintSet.BOTTOM, 0, *below.toIntArray())
                set.connect(id, ConstraintSet.TOP, barrierId, ConstraintSet.BOTTOM, top)
            }

            // GONE takes the view out of layout as well as out of sight.
            set.setVisibility(id, if (layout.visible) View.VISIBLE else View.GONE)
            set.applyTo(parent)
        }

        /**
         * CONTENT wraps and DP is scaled to px. PARENT and PERCENT use MATCH_CONSTRAINT, and
         * PERCENT also sets a fraction, so 40 becomes 0.4 of the parent.
         */
        private fun applySize(set: ConstraintSet, id: Int, size: Dimension?, isWidth: Boolean, density: Float) {
            val dimension = size ?: return
            val value = when (dimension.type) {
                DimensionType.CONTENT -> ConstraintSet.WRAP_CONTENT
                DimensionType.PARENT, DimensionType.PERCENT -> ConstraintSet.MATCH_CONSTRAINT
                DimensionType.DP -> (dimension.value * density).roundToInt()
            }
            if (isWidth) set.constrainWidth(id, value) else set.constrainHeight(id, value)
            if (dimension.type == DimensionType.PERCENT) {
                if (isWidth) set.constrainPercentWidth(id, dimension.value / 100f)
                else set.constrainPercentHeight(id, dimension.value / 100f)
            }
            // PARENT connects both sides to the parent with no margin. Alignment or anchor rules
            // on the same sides, which run later, replace these connections.
            if (dimension.type == DimensionType.PARENT) {
                if (isWidth) {
                    set.connect(id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
                    set.connect(id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
                } else {
                    set.connect(id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                    set.connect(id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                }
            }
        }

        /** "parent" is the container; any other name is a sibling field's view. */
        private fun anchorId(parent: ViewGroup, name: String?): Int? {
            // A null or empty name means there is no anchor.
            if (name.isNullOrEmpty()) return null
            if (name == "parent") return ConstraintSet.PARENT_ID
            // Only FieldWidget children are searched, and the first child whose field name matches
            // wins. An id is assigned if the child has none, because constraints refer to ids. A
            // field not yet added to this parent is not found.
            for (i in 0 until parent.childCount) {
                val child = parent.getChildAt(i)
                if (child is FieldWidget && child.field?.name == name) {
                    if (child.id == View.NO_ID) child.id = View.generateViewId()
                    return child.id
                }
            }
            return null
        }
    }
}
