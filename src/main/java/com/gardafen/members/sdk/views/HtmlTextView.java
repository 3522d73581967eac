/*
 * Shows a form field's HTML text in a WebView and keeps the keyboard caret visible inside an
 * enclosing ScrollView. Construction registers the view on its Field2 and loads the text at once:
 * loadHtml normalises field.text, writes the normalised copy back, and loads it wrapped in a body
 * with a fixed font style. The ScrollView ancestor is looked up on each attach and cleared on
 * detach. While it is set, releases of up, down and tab keys scroll the rectangle reported by a
 * FocusedRectProbe back into view.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import app.fieldfactory.FieldLayoutBuilder;

import app.ui.FieldWidget;
import app.ui.FocusedRectProbe;
import app.ui.BackgroundExtensions;

import com.gardafen.members.sdk.data.Field2;

import java.io.UnsupportedEncodingException;

public final class HtmlTextView extends WebView implements FieldWidget
{
    public static String viewType = "htmlTextField";

    private Field2 field;
    private ScrollView scrollView;
    /**
     * Sixteen density-independent pixels in the system display density, kept clear above and below
     * the caret when scrolling; at density 2 this is 32 px.
     */
    private final int padding = (int) (Resources.getSystem().getDisplayMetrics().density * 16);
    private String html;
    /**
     * Both rectangles are reused by scrollCaretIntoView so key handling allocates no new
     * rectangles.
     */
    private final Rect visibleRect = new Rect();
    private final Rect scrollBounds = new Rect();
    /**
     * Created on the first attach that finds a ScrollView ancestor and kept across later attaches.
     */
    private FocusedRectProbe scrollTracker;

    /**
     * Public Constructor to use when creating this view programatically.
     *
     * @param context       -- Android context.
     * @param htmlTextField -- htmlTextField data object for this field.
     */
    public HtmlTextView(Context context, Field2 htmlTextField)
    {
        super(context);

        field = htmlTextField;
        // Registers this view as the field's widget, so code holding the Field2 can reach it.
        field.view = this;
        this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        getSettings().setDefaultTextEncodingName("utf-8");

        setWebChromeClient(new WebChromeClient());

        loadHtml();
    }

    /**
     * Normalises the text before display. Curly single quotes become straight, char 160 becomes a
     * space, char 169 becomes the &copy; entity, one exact img tag is removed, and em tags become
     * b tags. replaceAll takes its first argument as a regex.
     */
    private void unescapeHtml()
    {
        html = html.replaceAll("\u2018", "'");
        html = html.replaceAll("\u2019", "'");
        html = html.replaceAll(Character.toString((char) 160), " ");
        html = html.replaceAll(Character.toString((char) 169), "&copy;");
        html = html.replaceAll("<img src=\"../../graphics/global/hdr_ftrAdamlogo.gif\" width=\"77\" height=\"15\" border=\"0\" alt=\"adam.com\" />", "");

        // A plain literal replace, unlike the regex-based replaceAll calls around it.
        html = html.replace("E\"));\n", "\n");

        html = html.replaceAll("<em>", "<b>");
        html = html.replaceAll("</em>", "</b>");
    }


    /**
     * Builds the view, inserts it into the group at the given index and applies the field's
     * margins; it always reports success.
     */
    public static boolean attach(Context act, ViewGroup grp, Field2 fld, int idx)
    {
        HtmlTextView htmlView = new HtmlTextView(act, fld);
        FieldLayoutBuilder.Companion.addFieldView(htmlView, grp, idx);

        FieldLayoutBuilder.Companion.applyFieldMargins(act, fld);

        return true;
    }

    /**
     * Scrolls so the focused rectangle fits inside the ScrollView's visible window minus padding
     * at top and bottom. When after is true the rectangle's bottom is aligned near the lower edge,
     * otherwise its top near the upper edge. Example with padding 32, scrollY 0 and height 1000:
     * the bounds inset to 32..968 (height 936), and a rectangle with bottom 1100 gives 1100 - 936
     * = 164, scrolled to 132, so the new window 132..1132 insets to 164..1100.
     */
    private void scrollCaretIntoView(boolean after)
    {
        if (scrollView == null)
        {
            return;
        }

        visibleRect.set(scrollTracker.getFocusedRect());
        // Shifts the probe's rectangle by this view's top so it can be compared with the
        // ScrollView's scroll coordinates.
        visibleRect.offset(0, this.getTop());
        scrollBounds.set(
                scrollView.getScrollX(),
                scrollView.getScrollY(),
                scrollView.getScrollX() + scrollView.getWidth(),
                scrollView.getScrollY() + scrollView.getHeight()
        );
        scrollBounds.inset(0, padding);

        // Nothing scrolls while the whole rectangle already lies inside the inset bounds.
        if (!scrollBounds.contains(visibleRect))
        {
            int scrollTarget = after ? visibleRect.bottom - scrollBounds.height() : visibleRect.top;
            scrollView.smoothScrollTo(0, scrollTarget - padding);
        }
    }

    private void loadHtml()
    {
        html = field.text;

        unescapeHtml();
        field.text = html;

        // Only the loaded document gets the body wrapper and style block; field.text keeps the
        // bare normalised text.
        String styledHtml = "<body>" + field.text + "</body><style>body{font-family:'Effra-Regular'; font-size: 15px;}</style>";

        try
        {
            // Base64 encoding keeps characters such as '#' and '%' in the HTML from being read as
            // URL syntax by loadData.
            this.loadData(Base64.encodeToString(styledHtml.getBytes("UTF-8"), Base64.DEFAULT), "text/html; charset=utf-8", "base64");
        }
        catch (UnsupportedEncodingException e)
        {
            // fall back to loading the unencoded html
            this.loadData(styledHtml, "text/html", "utf-8");
        }
    }

    /**
     * Ignores every layer type request, so this WebView keeps whatever layer type it already has.
     */
    @Override
    public void setLayerType(int layerType, Paint paint)
    {
        // noop

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // The WebView handles the key first and its result is returned unchanged; the scrolling
        // below is only a side effect.
        final boolean superDispatched = super.dispatchKeyEvent(event);

        if (scrollView == null)
        {
            return superDispatched;
        }

        // Only key releases trigger scrolling, so one press and release scrolls at most once.
        if (event.getAction() != KeyEvent.ACTION_UP)
        {
            return superDispatched;
        }

        switch (event.getKeyCode())
        {
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (event.hasNoModifiers())
                {
                    scrollCaretIntoView(true);
                }
                break;

            case KeyEvent.KEYCODE_DPAD_UP:
                if (event.hasNoModifiers())
                {
                    scrollCaretIntoView(false);
                }
                break;

            // Tab scrolls like down and Shift+Tab like up; tab with any other modifier causes no
            // scrolling.
            case KeyEvent.KEYCODE_TAB:
                if (event.hasNoModifiers())
                {
                    scrollCaretIntoView(true);
                }
                else if (event.hasModifiers(KeyEvent.META_SHIFT_ON))
                {
                    scrollCaretIntoView(false);
                }
                break;
        }

        return superDispatched;
    }

    @Override
    public Field2 getField()
    {
        return field;
    }

    @Override
    public Object getFieldValue()
    {
        // An empty text reads as no value.
        if (field.text.isEmpty())
        {
            return null;
        }

        return field.text;
    }

    @Override
    public void clearValue()
    {

    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // Looked up on every attach, so a reattached view follows its current ancestor; null
        // leaves key scrolling inactive.
        scrollView = BackgroundExtensions.findParentOfType(this, ScrollView.class);

        if (scrollView != null && scrollTracker == null)
        {
            scrollTracker = new FocusedRectProbe(this);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // Clearing the reference stops dispatchKeyEvent from scrolling a ScrollView this view is
        // no longer attached under.
        scrollView = null;
    }

    public void setHtmlData(String htmlString)
    {
        // A null string is ignored and the current content stays loaded.
        if (htmlString == null)
        {
            return;
        }

        field.text = htmlString;
        loadHtml();
    }

    @Override
    public void refreshLayout()
    {

    }

    @Override
    public int getBottomMargin()
    {
        return 0;
    }

    @Override
    public void setFieldValue(Object value)
    {

    }
}
