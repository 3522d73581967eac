/*
 * Each status method turns a status code into a one-entry map. postEvent stamps that map with the
 * jwt, queues it on this thread's handler, and the listener's onEvent then runs on this thread.
 * logAll feeds prebuilt batches through the same path. The thread is started in the constructor,
 * and the handler is created from its looper on first need and then reused.
 */
package usage;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.HashMap;

/* Reports publisher/subscriber/session events to a listener,
   delivering them on this handler thread.
 */

public final class VideoLogger extends HandlerThread {

    /**
     * Copied into the jwt key of each event before delivery, replacing any value the map already
     * had.
     */
    private String jwt = "";
    private Handler handler;
    private EventListener listener;

    VideoLogger(String jwt, EventListener listener) {
        super("td__VideoLogger");
        this.jwt = jwt;
        this.listener = listener;

        // start must come first, because getLooper returns null until the thread is alive and,
        // once it is alive, blocks until its looper exists.
        start();
        // Create the handler as soon as the thread's looper is available
        getHandler();
    }

    void logAll(EventBatch eventBatch) {
        for (HashMap<String, Object> eventMap : eventBatch.getEvents()) {
            postEvent(eventMap);
        }
    }

    /**
     * Null or empty maps and a missing listener are dropped silently, as are events for which no
     * handler could be created.
     */
    private void postEvent(HashMap<String, Object> eventMap) {
        if (listener == null
                || eventMap == null
                || eventMap.isEmpty()) {
            return;
        }

        final Handler handler = getHandler();

        if (handler == null) {
            return;
        }

        // The caller's own map is modified rather than a copy, and that same object is later
        // handed to the listener on the handler thread.
        eventMap.put("jwt", jwt);

        handler.post(() -> notifyListener(eventMap));
    }

    void sessionArchiveStarted() {
        logStatus("SESSION_ARCHIVE_STARTED");
    }

    void sessionArchiveStopped() {
        logStatus("SESSION_ARCHIVE_STOPPED");
    }

    void sessionConnected() {
        logStatus("SESSION_SESSION_CONNECTED");
    }

    void sessionConnectionCreated() {
        logStatus("SESSION_CONNECTION_CREATED");
    }

    void sessionConnectionDestroyed() {
        logStatus("SESSION_CONNECTION_DESTROYED");
    }

    void sessionDisconnected() {
        logStatus("SESSION_SESSION_DISCONNECTED");
    }

    void sessionError() {
        logStatus("SESSION_ERROR");
    }

    void sessionReconnected() {
        logStatus("SESSION_SESSION_RECONNECTED");
    }

    void sessionReconnecting() {
        logStatus("SESSION_SESSION_RECONNECTING");
    }

    void sessionStreamCreated() {
        logStatus("SESSION_STREAM_CREATED");
    }

    void sessionStreamDestroyed() {
        logStatus("SESSION_STREAM_DESTROYED");
    }

    void subscriberConnected() {
        logStatus("SUBSCRIBER_CONNECTED");
    }

    void subscriberDisconnected() {
        logStatus("SUBSCRIBER_DISCONNECTED");
    }

    void subscriberError() {
        logStatus("SUBSCRIBER_ERROR");
    }

    void subscriberReconnected() {
        logStatus("SUBSCRIBER_RECONNECTED");
    }

    void subscriberVideoDisableWarning() {
        logStatus("SUBSCRIBER_VIDEO_DISABLE_WARNING");
    }

    void subscriberVideoDisableWarningLifted() {
        logStatus("SUBSCRIBER_VIDEO_DISABLE_WARNING_LIFTED");
    }

    void subscriberVideoDisabled() {
        logStatus("SUBSCRIBER_VIDEO_DISABLED");
    }

    void subscriberVideoEnabled() {
        logStatus("SUBSCRIBER_VIDEO_ENABLED");
    }

    void publisherError() {
        logStatus("PUBLISHER_ERROR");
    }

    void publisherStreamCreated() {
        logStatus("PUBLISHER_STREAM_CREATED");
    }

    void publisherStreamDestroyed() {
        logStatus("PUBLISHER_STREAM_DESTROYED");
    }

    /**
     * Each call builds a fresh map holding only the log_status_cd key, so events never share a
     * map.
     */
    private void logStatus(String statusCode) {
        if (listener == null
                || statusCode == null
                || statusCode.isEmpty()) {
            return;
        }

        HashMap<String, Object> eventMap = new HashMap<>();
        eventMap.put("log_status_cd", statusCode);

        postEvent(eventMap);
    }

    public interface EventListener {
        void onEvent(HashMap<String, Object> eventMap);
    }

    /**
     * Caches the first handler it makes; while no looper is available it returns null and tries
     * again on the next call.
     */
    private Handler getHandler() {
        if (handler != null) {
            return handler;
        }

        Looper looper = getLooper();

        if (looper != null) {
            handler = new Handler(looper);
            return handler;
        }

        return null;
    }

    private void notifyListener(HashMap eventMap)
    {
        this.listener.onEvent(eventMap);
    }
}
