// Stand-in for the video SDK's room (usage.VideoRoom, whose vendor SDK no registry serves): it lays out a video area with the room's buttons
// (mute, camera, leave, upload, help) in the given container and reports the session's events through VideoLogger as a room would, without
// real media. The other side's joining and leaving is the host's part (remoteJoined/remoteLeft).
package usage;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.HashMap;

/**
 * Fakes a video session on the main thread. build() runs connect(), which adds the room's views to
 * the container and then posts the connected and publisher events to VideoLogger, so isConnected()
 * stays false until that posted step runs. The other side's events come only from remoteJoined()
 * and remoteLeft(). disconnect() posts the teardown, which sends the call's statistics entry when
 * the room had connected.
 */
public class VideoRoom {
    private static float[] spinnerCenter;
    private static VideoRoom current;

    private final Context context;
    private final FrameLayout container;
    private final SessionInfo session;
    private final int color;
    private final VideoLogger.EventListener eventListener;
    private final Logger2 logger;
    private final StringTransformer strings;
    private final Runnable onError;
    private final Runnable onSpinnerHide;
    private final Runnable onLayoutReveal;
    private final long consultId;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private LinearLayout roomView;
    private View videoView;
    private Button exitButton;
    private Button imageUploadButton;
    private Button helpButton;
    private Button muteButton;
    private Button cameraButton;
    private VideoLogger videoLogger;
    private boolean muted;
    private boolean cameraOff;
    private long connectedAt;
    private LinearLayout contentLayout;
    private boolean connected;
    private boolean collapsed;
    private boolean pinned;
    private boolean paused;

    /** Where the launching button's spinner was, so the room's loading can start from there. */
    public static void setSpinnerCenter(float[] center) {
        spinnerCenter = center;
    }

    private VideoRoom(Builder b) {
        context = b.context;
        container = b.container;
        session = b.session;
        color = b.color;
        eventListener = b.eventListener;
        logger = b.logger;
        strings = b.strings;
        onError = b.onError;
        onSpinnerHide = b.onSpinnerHide;
        onLayoutReveal = b.onLayoutReveal;
        consultId = b.consultId;
    }

    private void connect() {
        if (container == null || session == null) {
            log(Logger2.LogLevel.ERR, "no container or session for consult " + consultId);
            if (onError != null) onError.run();
            return;
        }
        roomView = new LinearLayout(context);
        roomView.setOrientation(LinearLayout.VERTICAL);
        roomView.setBackgroundColor(Color.BLACK);

        videoView = new View(context);
        videoView.setId(View.generateViewId());
        videoView.setFocusable(true);
        videoView.setContentDescription(text("Video"));
        videoView.setBackgroundColor(Color.DKGRAY);
        roomView.addView(videoView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.CENTER);
        muteButton = button("Mute");
        muteButton.setOnClickListener(v -> {
            muted = !muted;
            muteButton.setText(text(muted ? "Unmute" : "Mute"));
            log(Logger2.LogLevel.INFO, muted ? "microphone off" : "microphone on");
        });
        cameraButton = button("Camera off");
        cameraButton.setOnClickListener(v -> {
            cameraOff = !cameraOff;
            cameraButton.setText(text(cameraOff ? "Camera on" : "Camera off"));
            videoView.setBackgroundColor(cameraOff ? Color.BLACK : Color.DKGRAY);
            log(Logger2.LogLevel.INFO, cameraOff ? "camera off" : "camera on");
        });
        buttons.addView(muteButton);
        buttons.addView(cameraButton);
        exitButton = button("Leave");
        imageUploadButton = button("Upload image");
        helpButton = button("Help");
        buttons.addView(exitButton);
        LinearLayout more = new LinearLayout(context);
        more.setGravity(Gravity.CENTER);
        more.addView(imageUploadButton);
        more.addView(helpButton);
        roomView.addView(buttons);
        roomView.addView(more);

        container.addView(roomView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.setVisibility(View.VISIBLE);
        log(Logger2.LogLevel.INFO, "connecting to session " + session.getSessionId() + " for consult " + consultId);
        videoLogger = new VideoLogger(session.getJwt(), eventListener);
        current = this;
        handler.post(() -> {
            connected = true;
            connectedAt = System.currentTimeMillis();
            videoLogger.sessionConnected();
            videoLogger.publisherStreamCreated();
            if (onSpinnerHide != null) onSpinnerHide.run();
            if (onLayoutReveal != null) onLayoutReveal.run();
        });
    }

    private Button button(String label) {
        Button button = new Button(context);
        button.setText(text(label));
        button.setTextColor(color);
        return button;
    }

    private String text(String s) {
        return strings == null ? s : strings.transform(s);
    }

    private void log(Logger2.LogLevel level, String message) {
        if (logger != null) logger.log(level, message);
    }

    /** The room on show, for the host's part: the other side joins and leaves. */
    public static VideoRoom current() {
        return current;
    }

    public void remoteJoined() {
        videoLogger.sessionStreamCreated();
        videoLogger.subscriberConnected();
    }

    public void remoteLeft() {
        videoLogger.subscriberDisconnected();
        videoLogger.sessionStreamDestroyed();
    }

    /** The screen's own fields, shown under the video. */
    public void setContentLayout(LinearLayout layout) {
        if (contentLayout != null && roomView != null) roomView.removeView(contentLayout);
        contentLayout = layout;
        if (roomView != null && layout != null) {
            roomView.addView(layout, 1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        }
    }

    public int getFocusTargetId() {
        return videoView == null ? View.NO_ID : videoView.getId();
    }

    public boolean isPinned() {
        return pinned;
    }

    /** The video shrinks to a strip above the screen's fields. */
    public void collapse() {
        collapsed = true;
        if (videoView != null) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) videoView.getLayoutParams();
            lp.weight = 0.3f;
            videoView.setLayoutParams(lp);
        }
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    public void setOnExitClickListener(View.OnClickListener listener) {
        if (exitButton != null) exitButton.setOnClickListener(listener);
    }

    public void setOnImageUploadClickListener(View.OnClickListener listener) {
        if (imageUploadButton != null) imageUploadButton.setOnClickListener(listener);
    }

    public void setOnHelpClickListener(View.OnClickListener listener) {
        if (helpButton != null) helpButton.setOnClickListener(listener);
    }

    /** An inactive room (a screen shown over it) takes no taps. */
    public void setActive(boolean active) {
        if (roomView != null) {
            roomView.setImportantForAccessibility(active ? View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
                    : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            exitButton.setEnabled(active);
            imageUploadButton.setEnabled(active);
            helpButton.setEnabled(active);
        }
    }

    public void pause() {
        if (!paused && connected) {
            paused = true;
            log(Logger2.LogLevel.INFO, "paused");
        }
    }

    public void resume() {
        if (paused && connected) {
            paused = false;
            log(Logger2.LogLevel.INFO, "resumed");
        }
    }

    /** Leaves the session and takes the room off the screen; the runnable runs afterwards. */
    public void disconnect(Runnable onDisconnected) {
        handler.post(() -> {
            if (roomView != null && roomView.getParent() == container) container.removeView(roomView);
            if (container.getChildCount() == 0) container.setVisibility(View.GONE);
            if (connected) {
                connected = false;
                videoLogger.sessionDisconnected();
                // the call's statistics, sent once at its end
                HashMap<String, Object> stats = new HashMap<>();
                stats.put("session_id", session.getSessionId());
                stats.put("duration_seconds", (System.currentTimeMillis() - connectedAt) / 1000);
                stats.put("audio_muted", muted);
                stats.put("video_off", cameraOff);
                HashMap<String, Object> entry = new HashMap<>();
                entry.put("conference_statistic", stats);
                videoLogger.logAll(() -> java.util.Collections.singletonList(entry));
                videoLogger.quitSafely();
                log(Logger2.LogLevel.INFO, "disconnected from consult " + consultId);
            }
            if (onDisconnected != null) onDisconnected.run();
        });
    }

    public boolean isConnected() {
        return connected;
    }

    public static class Builder {
        private final Context context;
        private FrameLayout container;
        private SessionInfo session;
        private int color = Color.WHITE;
        private VideoLogger.EventListener eventListener;
        private Logger2 logger;
        private StringTransformer strings;
        private Runnable onError;
        private Runnable onSpinnerHide;
        private Runnable onLayoutReveal;
        private long consultId;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setContainer(FrameLayout container) {
            this.container = container;
            return this;
        }

        public Builder setSession(SessionInfo session) {
            this.session = session;
            return this;
        }

        public Builder setColor(int color) {
            this.color = color;
            return this;
        }

        public Builder setEventListener(VideoLogger.EventListener listener) {
            this.eventListener = listener;
            return this;
        }

        public Builder setLogger(Logger2 logger) {
            this.logger = logger;
            return this;
        }

        public Builder setStringTransformer(StringTransformer transformer) {
            this.strings = transformer;
            return this;
        }

        public Builder setOnError(Runnable onError) {
            this.onError = onError;
            return this;
        }

        public Builder setLoadingCallbacks(Runnable spinnerHide, Runnable layoutReveal) {
            this.onSpinnerHide = spinnerHide;
            this.onLayoutReveal = layoutReveal;
            return this;
        }

        public Builder setConsultId(long consultId) {
            this.consultId = consultId;
            return this;
        }

        /** The room joins its session as it is built. */
        public VideoRoom build() {
            VideoRoom room = new VideoRoom(this);
            room.connect();
            return room;
        }
    }
}
