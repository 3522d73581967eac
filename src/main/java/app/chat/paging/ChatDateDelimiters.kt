/*
 * Keeps date label rows in a chat container in line with the messages around them.
 * removeDelimiters strips generated label fields from a screen, and dedupeDelimiters walks the
 * container's views, inserting a label before a message whose day differs from the current label
 * and dropping repeated labels. Labels are dateDelimiter fields that carry their day under
 * data["dateTime"] and are added through addFieldView.
 */
package app.chat.paging

import android.view.ViewGroup
import app.base.BaseScreen
import app.ui.isBeforeDate
import app.ui.isSameDay
import app.ui.isThisWeek
import app.ui.isToday
import app.ui.isYesterday
import app.ui2.localize
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.utils.SdkUtils
import com.gardafen.members.sdk.views.chat.CenteredLabelTextView
import com.gardafen.members.sdk.views.chat.ChatMessageItem
import java.util.Locale
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

/**
 * Utility functions for delimiting chat messages by date
 */
object ChatDateDelimiters
{
    private val dateTimeParser = DateTimeFormat.forPattern("YYYY-MM-dd'T'HH:mm:ssZ")

    fun removeDelimiters(screen: Screen)
    {
        screen.fields.removeAll { it.type == "dateDelimiter" }
    }

    fun dedupeDelimiters(vc: BaseScreen, containerView: ViewGroup)
    {
        var currentDelimiter: CenteredLabelTextView? = null
        // True only while the last label seen was already in the container and no message has
        // followed it.
        var currentDelimiterIsOriginal: Boolean? = null
        var index = 0
        while (index < containerView.childCount)
        {
            val kid = containerView.getChildAt(index)
            if (kid is ChatMessageItem)
            {
                // Messages are compared by day only; a message with no timestamp, or one neither
                // parser yields, neither adds nor removes labels.
                val messageDate = kid.chatMessage.data.timestamp?.let {
                    parse(it)?.withTimeAtStartOfDay()
                }

                val delimiterDate = currentDelimiter?.let { it.field.data["dateTime"] } as? DateTime

                if (messageDate != null && delimiterDate != null && delimiterDate.isBeforeDate(messageDate))
                {
                    currentDelimiter?.let { containerView.removeView(it) }
                    // Removing the earlier label shifts the current message back one slot, so
                    // index is lowered to keep pointing at it.
                    --index
                }

                if (messageDate != null && (delimiterDate == null || !delimiterDate.isSameDay(messageDate)))
                {
                    currentDelimiter = bindDelimiter(messageDate, vc, containerView, index)
                    // The new label now sits at index with the message one past it, so this
                    // increment plus the one at the loop's end moves past both.
                    ++index
                }
                currentDelimiterIsOriginal = false
            }
            else if (kid is CenteredLabelTextView)
            {
                if (currentDelimiter != null) {
                    val previousDelimiterDate = kid.field.data["dateTime"] as? DateTime
                    val newDelimiterDate = currentDelimiter.field.data["dateTime"] as? DateTime

                    // Since && binds tighter than ||, a label is dropped when it has the current
                    // label's day or when it directly follows an original label.
                    if (previousDelimiterDate != null && newDelimiterDate != null &&
                            newDelimiterDate.isSameDay(previousDelimiterDate)
                            || currentDelimiterIsOriginal == true) {
                        // The loop then revisits this slot, which now holds the next child.
                        containerView.removeViewAt(index)
                        continue
                    }
                }
                currentDelimiter = kid
                currentDelimiterIsOriginal = true
            }
            ++index
        }
    }

    private fun bindDelimiter(date: DateTime, vc: BaseScreen,
                              containerView: ViewGroup, index: Int): CenteredLabelTextView?
    {
        val field = createDelimiter(date)
        // The result is null if addFieldView added nothing or the view at index is not a
        // CenteredLabelTextView.
        val success = vc.addFieldView(containerView, index, field) != null
        return if (success) {
            containerView.getChildAt(index) as? CenteredLabelTextView
        } else {
            null
        }
    }

    private fun createDelimiter(date: DateTime): Field2
    {
        val labelText = dateLabel(date)
        val field = Field2()
        field.title = labelText
        field.type = "dateDelimiter"
        field.name = labelText
        field.params.add("TDFieldOptionBold")
        field.data["dateTime"] = date
        return field
    }

    // Today and yesterday get localized words, other days this week the weekday name, older days
    // month/day/two-digit year; null text becomes empty.
    private fun dateLabel(dateTime: DateTime) =
            when {
                dateTime.isToday() -> "TODAY".localize()
                dateTime.isYesterday() -> "YESTERDAY".localize()
                dateTime.isThisWeek() -> dateTime.dayOfWeek().getAsText(Locale.getDefault())
                else -> dateTime.toString("MM/dd/yy")
            } ?: ""

    private fun parse(timestamp: String): DateTime?
    {
        return try
        {
            // Tries the fixed pattern with a numeric zone offset, falling back on any exception.
            dateTimeParser.parseDateTime(timestamp)
        } catch (ex: Exception)
        {
            SdkUtils.parseDateTimeWithOffset(timestamp)
        }
    }
}
