/*
 * Shows the URL in a field's text in a WebView and turns page messages into screen actions. After
 * each page load it injects script that relays same-origin window message events to the JavaScript
 * interface named Android, and it reports the document height so the view can be resized on the UI
 * thread. Incoming messages are matched by their action string against
 * field_data.message_catch.action, and each match becomes Action objects passed to the BaseScreen.
 * New-window requests whose link matches an allow_open_external_url entry become openUrl actions.
 */
package com.gardafen.members.sdk.views;

import android.app.Activity;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field2;

import app.base.BaseScreen;
import app.fieldfactory.FieldLayoutBuilder;
import app.res.ColorRes2;
import app.ui.FieldWidget;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WebFieldView extends WebView implements FieldWidget {

    public static String webViewFieldKey = "webViewField";

    private Field2 field;

    BaseScreen actionHandler;

    /**
     * Empty until the JsBridge constructor fills it; while it is empty, receiveMessage ignores all
     * messages.
     */
    private JSONArray messageActions = new JSONArray();

    /**
     * field.view points back to this view, which resize uses to apply the measured height.
     */
    public WebFieldView(Activity activity, BaseScreen actionHandler, Field2 field) {
        super(activity);

        setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        this.field = field;
        this.field.view = this;

        this.actionHandler = actionHandler;

        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Listens on window.parent and forwards only events whose origin equals the page's
                // own. The data is JSON-stringified so it crosses the bridge as a single string.
                view.loadUrl(
                        "javascript:(function() " +
                                "{window.parent.addEventListener " +
                                "('message', function(event) " +
                                "{ if (event.origin === window.location.origin) Android.receiveMessage(JSON.stringify(event.data));" +
                                "});})()");
                // scrollHeight is in CSS pixels; resize converts it with the display density.
                view.loadUrl("javascript:Android.resize(document.documentElement.scrollHeight)");
                super.onPageFinished(view, url);
            }
        });

        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {

                // The URL comes from the hit-test result of the tapped link. The first allow-list
                // entry contained in it, so "docs" matches any URL containing "docs", fires
                // openUrl and returns false. No list, a JSON error, or no match returns true.
                Object fieldData = field.data.get("field_data");

                if ((fieldData instanceof JSONObject)) {
                    try {
                        JSONArray externalUrls = ((JSONObject) fieldData).getJSONArray("allow_open_external_url");
                        if (externalUrls instanceof  JSONArray) {
                            String requestedUrl = view.getHitTestResult().getExtra();
                            for (int i = 0; i < externalUrls.length(); i++) {
                                String url = externalUrls.getString(i);
                                if(requestedUrl != null && requestedUrl.contains(url)) {
                                    Action action = new Action();
                                    action.type = "openUrl";
                                    action.value = requestedUrl;

                                    actionHandler.onFieldAction(action, field);

                                    return false;
                                }


                            }

                        }
                    } catch (JSONException ignored) {

                    }
                }
                return true;
            }
        });

        WebSettings webSettings = this.getSettings();
        // JavaScript is needed for the injected script and the bridge, and multiple-window support
        // is what routes new-window requests to onCreateWindow.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        // The name must match the Android object the injected script calls.
        this.addJavascriptInterface(new JsBridge(this), "Android");
        loadUrl(field.text);
    }

    /**
     * Creates the WebView widget and adds to layout.
     *
     * @return True if created; false otherwise.
     */
    public static boolean createAndAttach(Activity activity, ViewGroup layoutToAddWith,
                                          Field2 field, int insertIndex, BaseScreen actionHandler) {

        // Always returns true; there is no support check, unlike the map field.
        WebFieldView widget = new WebFieldView(activity, actionHandler, field);
        FieldLayoutBuilder.Companion.addFieldView(widget, layoutToAddWith, insertIndex);
        FieldLayoutBuilder.Companion.applyFieldMargins(activity, field);

        return true;
    }

    private class JsBridge {
        public JsBridge(WebFieldView widget) {
            loadMessageActions();
        }

        @JavascriptInterface
        public void receiveMessage(String message) {
            // If the page posted a string, JSON.stringify wraps it in quotes and escapes its inner
            // quotes, and unquote reverses both. Messages that are not JSON objects, or have no
            // "action" key, are dropped.
            String data = unquote(message);

            if (messageActions.length() > 0 &&
                    !data.isEmpty()) {
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    String action = jsonObject.getString("action");
                    dispatchMessageActions(action, jsonObject);
                } catch (JSONException ignored) {}
            }
        }

        @JavascriptInterface
        public void resize(final float height) {
            MainActivity.instance.runOnUiThread(new Runnable() {
                public void run() {
                    // Converts CSS pixels to device pixels: 400 at density 2.5 gives 1000 px. The
                    // height and both side margins go into new LinearLayout params.
                    ViewGroup.LayoutParams params =
                            new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                                    (int) (height * getResources().getDisplayMetrics().density));
                    int horizontalMargins = getResources().getDimensionPixelSize(ColorRes2.fieldHorizontalMargin);
                    ((LinearLayout.LayoutParams) params).rightMargin = horizontalMargins;
                    ((LinearLayout.LayoutParams) params).leftMargin = horizontalMargins;
                    field.view.setLayoutParams(params);
                }
            });
        }
    }

    /**
     * Strips the first and last character only when the string starts with a quote, then removes
     * every backslash, including ones inside string values.
     */
    private String unquote(String sourceString) {
        String quotedString = sourceString;
        if (quotedString.startsWith("\"")) {
            quotedString = quotedString.substring(1);
            quotedString = quotedString.substring(0, quotedString.length() - 1);
        }
        return quotedString.replaceAll("\\\\", "");
    }

    /**
     * Every catch entry whose "value" equals the message's action fires all its actions in order.
     * Each is wrapped as {"data":{"action":type,"data":source.data}}. If the message has no "data"
     * object, a JSONException stops dispatch, and actions already sent stay sent.
     */
    private void dispatchMessageActions(String subject, JSONObject source) throws JSONException {
        for(int i = 0; i < messageActions.length(); i++) {
            JSONObject msg = messageActions.getJSONObject(i);
            if (msg.getString("value").equals(subject)) {
                JSONArray actions = msg.getJSONArray("actions");
                for (int j = 0; j < actions.length(); j++) {
                    JSONObject action = actions.getJSONObject(j);

                    Action originalChainableAction = new Action();
                    originalChainableAction.type = action.getString("type");
                    originalChainableAction.value = action.getString("value");

                    JSONObject wrapper = new JSONObject();
                    wrapper.put("action", originalChainableAction.type);
                    wrapper.put("data", source.getJSONObject("data"));

                    originalChainableAction.data = new JSONObject().put("data", wrapper);

                    actionHandler.onFieldAction(originalChainableAction, field);
                }
            }
        }
    }

    /**
     * Needs field_data to be a JSONObject containing message_catch.action; any missing key leaves
     * the empty array in place.
     */
    private void loadMessageActions() {
        Object o = field.data.get("field_data");
        if (o instanceof JSONObject) {
            try {
                JSONObject messageCatch = ((JSONObject) o).getJSONObject("message_catch");
                messageActions = messageCatch.getJSONArray("action");
            } catch (JSONException ignored){}
        }
    }

    @Override
    public void clearValue() {}

    @Override
    public void refreshLayout() {}

    @Override
    public int getBottomMargin() {
        return 0;
    }

    @Override
    public Field2 getField() {
        return field;
    }

    @Override
    public Object getFieldValue() {
        // A web field supplies no value to the form.
        return null;
    }

    @Override
    public void setFieldValue(Object value) {}
}
