package com.gardafen.members.sdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView that tells its ScrollCallback when the content has been scrolled to the bottom.
 */
public class ObservableWebView extends WebView {

    public interface ScrollCallback {
        void onScroll();
    }

    private ScrollCallback scrollCallback;

    public ObservableWebView(Context context) {
        super(context);
    }

    public ObservableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollCallback(ScrollCallback callback) {
        scrollCallback = callback;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The content height is in CSS pixels, so it is scaled to view pixels before comparing.
        int contentBottom = (int) Math.floor(getContentHeight() * getResources().getDisplayMetrics().density);
        if (scrollCallback != null && t + getHeight() >= contentBottom) {
            scrollCallback.onScroll();
        }
    }
}
