/*
 * An ImageView button that darkens its tint while it is focused or pressed, and adds an unread
 * count to its spoken label. setButtonColor must run first: until it stores normalTint, focus and
 * touch changes leave the color filter alone. The platform's default focus highlight is turned off
 * where it exists, leaving the darker tint as the focus cue.
 */
package com.gardafen.members.sdk.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import app.res.AssetRes;
import app.ui.ColorHelper;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;

public class TDImageButton extends ImageView {
    private Integer normalTint;
    /**
     * Darker shade of normalTint, computed in setButtonColor.
     */
    private int focusedTint;

    public TDImageButton(Context context) {
        super(context);

        disableDefaultFocusHighlight();
    }

    public TDImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        disableDefaultFocusHighlight();
    }

    private void applyTint(boolean focused) {
        if (normalTint == null) {
            return;
        }
        if (focused) {
            this.setColorFilter(focusedTint);
        } else {
            if (normalTint != null) {
                this.setColorFilter(normalTint);
            }
        }
    }

    private void disableDefaultFocusHighlight() {
        // setDefaultFocusHighlightEnabled exists only from API 26, so older versions skip it.
        if (Build.VERSION.SDK_INT >= 26) {
            setDefaultFocusHighlightEnabled(false);
        }
    }

    @SuppressLint("GetContentDescriptionOverride")
    @Override
    public CharSequence getContentDescription() {
        // The count is added only for the view with the messagesButton id, with a screen reader on
        // and unread messages present; for example, "Inbox" becomes "Inbox 3 unread messages."
        if (getId() == AssetRes.messagesButton && SdkCore.isScreenReaderEnabled() &&
                MainActivity.instance.unreadBadge.hasUnreadMessages()) {
            return super.getContentDescription().toString() + " " + MainActivity.instance.unreadBadge.getUnreadCount() +
                    " unread messages.";
        } else {
            return super.getContentDescription();
        }
    }

    @Override
    protected void onFocusChanged(boolean p_isFocused, int p_direction, Rect p_previousRect) {
        applyTint(p_isFocused);
        super.onFocusChanged(p_isFocused, p_direction, p_previousRect);
    }

    @Override
    public boolean onTouchEvent(MotionEvent p_event) {
        // A move counts as pressed, so the dark tint stays while the finger drags; other actions
        // revert it unless the button has focus.
        boolean down = p_event.getAction() == MotionEvent.ACTION_DOWN ||
                p_event.getAction() == MotionEvent.ACTION_MOVE;

        applyTint(isFocused() || down);
        return super.onTouchEvent(p_event);
    }

    public void setButtonColor(int p_color) {
        normalTint = p_color;
        this.setColorFilter(p_color);
        this.focusedTint = ColorHelper.getDarkerShade(p_color);
    }
}
