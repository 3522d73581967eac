/*
 * A TextView with the SDK's custom font and focus highlight, which stays unfocusable until a
 * non-null click listener is set. When it is bound to a list row whose raw JSON has a links array
 * and a screen reader is on, its context menu is cleared and given a Links submenu. That submenu
 * has one item per link, and choosing an item passes the link's URL to the bound ResultListScreen.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import app.cells.ListRow;
import app.screens.ResultListScreen;
import app.ui.BackgroundExtensions;

import accessibility.ClickableTextAccessibility;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.utils.SdkUtils;

import org.json.JSONArray;
import org.json.JSONException;

public class TDTextView extends TextView {

    private ListRow content;

    private ResultListScreen linkListener;

    public TDTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        SdkUtils.applyCustomFont(context, this, attrs);
        setFocusable(false);
        BackgroundExtensions.applyFocusHighlight(this);
        // ErrorView instances keep the default accessibility behavior; all other instances get the
        // clickable-text delegate.
        if (!(this instanceof ErrorView)) {
            ViewCompat.setAccessibilityDelegate(this, new ClickableTextAccessibility(this));
        }
    }

    /**
     * Binds the content and the class looking at the content, this helps the accessibility users
     * use the links inside the text
     *
     * @param p_linkListener link listener
     * @param p_content content
     */
    public void bindContent(ResultListScreen p_linkListener, ListRow p_content) {
        linkListener = p_linkListener;
        content = p_content;
    }

    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        if (SdkCore.isScreenReaderEnabled() && content != null && content.rawData != null &&
                content.rawData.has("links")) {
            MainActivity.instance.ignoreTouches = true;
            MainActivity.instance.refreshScreen();
            // Clearing first means the links submenu replaces any items added earlier.
            menu.clear();
            SubMenu submenu = menu.addSubMenu("Links");
            try {
                JSONArray links = content.rawData.getJSONArray("links");
                if (links.length() > 0) {
                    for (int x = 0; x < links.length(); x++) {
                        // Each entry needs url and string keys; a missing key throws a
                        // JSONException, which ends the loop but keeps the items already added.
                        final String linkURL = links.getJSONObject(x).getString("url");
                        final String linkString = links.getJSONObject(x)
                                .getString("string");
                        if (!linkURL.equals("http://bold")) { // this is a bold link, not something to act on
                            submenu.add(linkString)
                                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                        @Override
                                        public boolean onMenuItemClick(MenuItem item) {
                                            // Returning false lets the menu go on with its default
                                            // handling of the click.
                                            linkListener.showMessage(linkURL);
                                            return false;
                                        }
                                    });
                        }
                    }
                }
            } catch (JSONException e) {
            }
        }
        super.onCreateContextMenu(menu);
        // The announcement is made each time the context menu is created, whether or not links
        // were added.
        announceForAccessibility(SdkCore.sessionListener.getLocalizedString("Menu Open"));
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // Any non-null listener makes the view focusable; passing null leaves focusability
        // unchanged.
        super.setOnClickListener(l);
        if (l != null) {
            setFocusable(true);
        }
    }
}
