/*
 * Turns a TextView's text into spannable text with link styling. A link is used only if its URL
 * and text are non-blank and its text appears in the view's text. For each such link, the view's
 * movement method is chosen from the URL, and a span is placed over the first occurrence of the
 * link text. The two private helpers branch on the same URL cases. Action URLs get an action
 * movement method and no span. The bold URL gets plain link movement and a bold typeface span. Any
 * other URL gets a touch movement method and a colored clickable span.
 */
package app.ui2

import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.method.MovementMethod
import android.text.style.CharacterStyle
import android.view.View
import android.widget.TextView
import app.ui.ActionMovementMethod
import app.ui.CustomTypefaceSpan
import app.ui.FontStyles
import app.ui.LinkTouchMovementMethod
import com.gardafen.members.sdk.data.FontStyle
import com.gardafen.members.sdk.data.Link
import com.gardafen.members.sdk.views.ColoredLinkSpan
import app.screens.ScreenCallbacks

/**
 * Null when the URL or text is blank.
 */
private fun linkMovementMethod(link: Link): MovementMethod?
    = with (link) {
        val url = url ?: ""
        val text = string ?: ""

        if (url.isNotBlank() && text.isNotBlank())
            when
            {
                url.startsWith("http://members.example/action/call")
                || url.startsWith("http://members.example/action/screen") -> ActionMovementMethod.getInstance()
                url == "http://bold" -> LinkMovementMethod.getInstance()
                else -> LinkTouchMovementMethod()
            }
        else null
    }

private fun linkSpan(link: Link, color: Int, fontStyle: FontStyle,
                     controllerActions: ScreenCallbacks): CharacterStyle?
    = with (link) {
        val url = url ?: ""
        val text = string ?: ""

        if (url.isNotBlank() && text.isNotBlank())
            when
            {
                url.startsWith("http://members.example/action/call")
                || url.startsWith("http://members.example/action/screen") -> null
                // The bold URL becomes a bold span in the view's current typeface and size rather
                // than a link.
                url == "http://bold" -> fontStyle.inBold().typeface.let { CustomTypefaceSpan(it) }
                else -> object : ColoredLinkSpan(color) {
                    // A click passes the link's URL to showMessage.
                    override fun onClick(textView: View)
                        = controllerActions.showMessage(link.url)
                }
            }
        else null
    }

internal fun TextView.applyLinks(links: List<Link>, color: Int = Color.parseColor("#005c95"),
                                 controllerActions: ScreenCallbacks)
{
    text?.let {
        val spannable = SpannableString(it)
        val activeLinks = links.filter { link ->
            with (link) { !url.isNullOrBlank() && !string.isNullOrBlank() && spannable.contains(string) } }

        if (activeLinks.isEmpty())
            return

        activeLinks.forEach({ link -> with (link) {
            // The movement method is set once per link, so the choice for the last active link is
            // the one left on the view.
            movementMethod = linkMovementMethod(link)

            val fontStyle = FontStyle(
                typeface ?: FontStyles.regularFont().typeface,
                textSize)
            val linkSpan = linkSpan(link, color, fontStyle, controllerActions)

            if (linkSpan != null)
            {
                // Only the first occurrence is spanned, and indexOf can't return -1 here because
                // the filter required contains.
                val startIndexOfLink = spannable.indexOf(string)
                val length = string.length

                spannable.setSpan(linkSpan, startIndexOfLink, startIndexOfLink + length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
        }})

        // BufferType.SPANNABLE keeps the set text spannable so the spans stay in effect.
        setText(spannable, TextView.BufferType.SPANNABLE)
    }
}
