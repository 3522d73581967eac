/*
 * A touch that is not on a URL link goes to LinkMovementMethod. A touch on a URL link is consumed,
 * and only the finger's release acts, so one tap acts once.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import app.base.BaseScreen;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.Screen;

/**
 * Runs the app's own action links when tapped: ".../action/call/<number>" dials the number and
 * ".../action/screen/<name>" shows the screen of that name. Other links behave as usual.
 */
public class ActionMovementMethod extends LinkMovementMethod {

    /**
     * Created lazily by getInstance without locking; the single instance is shared by every
     * TextView that uses it.
     */
    private static ActionMovementMethod instance;

    public static MovementMethod getInstance() {
        if (instance == null) {
            instance = new ActionMovementMethod();
        }
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        ClickableSpan span = LinkTouchMovementMethod.spanAt(widget, buffer, event);
        if (!(span instanceof URLSpan)) {
            return super.onTouchEvent(widget, buffer, event);
        }
        // Down and move events on a URL are consumed without acting.
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return true;
        }
        String url = ((URLSpan) span).getURL();
        int call = url.indexOf("/action/call");
        int screen = url.indexOf("/action/screen");
        // When a URL has both markers, the call marker wins. The number is the rest of the URL
        // with one leading slash dropped, so ".../action/call/123" dials "tel:123".
        if (call != -1) {
            String number = url.substring(call + "/action/call".length()).replaceFirst("^/", "");
            widget.getContext().startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
        } else if (screen != -1 && MainActivity.instance != null) {
            String name = Uri.decode(url.substring(screen + "/action/screen".length()).replaceFirst("^/", ""));
            BaseScreen target = Screen.loadScreenByName(MainActivity.instance, name);
            if (target != null) {
                MainActivity.instance.navigator.pushScreen(target, true);
            }
        } else {
            span.onClick(widget);
        }
        return true;
    }
}
