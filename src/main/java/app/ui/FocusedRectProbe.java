/*
 * Reports the on-screen bounds, in pixels, of whichever element has focus inside a WebView. The
 * constructor turns on JavaScript and registers a bridge object. getFocusedRect injects a script
 * that measures the active element and calls the bridge, then blocks until the bridge signals or
 * one second passes. Both sides share one lock and condition, and the bridge owns the Rect that is
 * returned.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Rect;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Tracks the currently focused element in a given WebView. Uses Condition to wait for a JS response
 * and a ReentrantLock to guard cross-thread communication.
 */
public final class FocusedRectProbe {

	private final ReentrantLock lock;
	private final Condition rectReady;
	private final WebView webView;
	private final FocusJsInterface bridge;

	@SuppressLint("SetJavaScriptEnabled")
	public FocusedRectProbe(WebView webView) {
		this.webView = webView;
		lock = new ReentrantLock();
		rectReady = lock.newCondition();
		// The system display density scales page units to pixels.
		bridge = new FocusJsInterface(lock, rectReady, Resources.getSystem().getDisplayMetrics().density);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(bridge, FocusJsInterface.class.getSimpleName());
	}

	public Rect getFocusedRect() {
		lock.lock();
		try {
			webView.loadUrl("javascript:(function() { " +
					"  let active = window.document.activeElement; " +
					"  let rect = active.getBoundingClientRect(); " +
					"  FocusJsInterface.updateFocusedRect(rect.left, rect.top, rect.right, rect.bottom);" +
					"})()");
			// While waiting, await releases the lock, so the bridge call can arrive on another
			// thread, take the lock and signal. If the wait times out, the rect keeps its previous
			// value.
			rectReady.await(1, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			TdLog.logError(this, "Getting the focused rect from a web page was interrupted. " +
					e.getMessage());
			Thread.currentThread().interrupt();
		}
		lock.unlock();
		// This is the bridge's own Rect, so a later update changes the object that callers already
		// hold.
		return bridge.getRect();
	}

	// The class name is the name under which the page's script calls this interface.
	private static final class FocusJsInterface {

		private final Rect rect;
		private final ReentrantLock lock;
		private final Condition rectUpdated;
		private final float density;

		public FocusJsInterface(ReentrantLock lock, Condition rectUpdated, float density) {
			rect = new Rect();
			this.lock = lock;
			this.rectUpdated = rectUpdated;
			this.density = density;
		}

		public Rect getRect() {
			return rect;
		}

		@JavascriptInterface
		public void updateFocusedRect(String left, String top, String right, String bottom) {
			lock.lock();
			try {
				// The values are in web DPs and must be converted to pixels
				rect.set((int) (Float.parseFloat(left) * density),
						(int) (Float.parseFloat(top) * density),
						(int) (Float.parseFloat(right) * density),
						(int) (Float.parseFloat(bottom) * density));
			} catch (NumberFormatException e) {
				TdLog.logError(this, "The received bounds of the focused rect can't be parsed. " +
						e.getMessage());
				// Input that can't be parsed gives an empty rect rather than stale bounds.
				rect.setEmpty();
			}
			rectUpdated.signalAll();
			lock.unlock();
		}
	}
}
