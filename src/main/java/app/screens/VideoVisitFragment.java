/*
 * Runs a video visit: on the LAUNCH_VIDEO_ROOM event it reads the consult id and its video auth
 * details, asks for camera and microphone access, builds a VideoRoom in the activity's video
 * container and starts a background service that polls the consult status. Status broadcasts for
 * the same consult update an on-screen status text, and a Completed or Cancelled status ends the
 * visit. Once the room reports loading done, the fields of the first child screen are laid out in
 * a content layout handed to the room and faded in. Leaving goes through endVisit, which
 * disconnects the room and then lets finishCall reset the static flags shared with MainActivity
 * and SdkCore (timersDisabled, isLoggedIn, trackingEnabled) and clear the host's videoFragment.
 * Failures before a room exists go through endCall, which does a similar reset without a
 * disconnect. While an image upload or help screen sits over the room, the header is shown and
 * currentScreenName records which screen asked for it.
 */
package app.screens;

import app.base.BaseScreen;
import app.api.ApiClient;
import app.events.AppEvent;
import app.events.EventSource;
import res.Ids;
import app.res.StyleAttrs;
import app.ui.ColorHelper;
import app.ui.FieldHost;
import app.ui.FieldWidget;
import app.ui.PermissionCallback;
import app.ui.TdLog;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Dialog2;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.ActionParser;
import com.gardafen.members.sdk.utils.EventCategory;
import com.gardafen.members.sdk.utils.SdkUtils;
import com.gardafen.members.sdk.utils.WaitingRoomPollingService;
import com.gardafen.members.sdk.views.CallToActionView;
import com.gardafen.members.sdk.views.CarouselFieldView;
import com.gardafen.members.sdk.views.OnActionListener;
import com.gardafen.members.sdk.views.RevealLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import usage.Logger2;
import usage.SessionInfo;
import usage.StringTransformer;
import usage.VideoLogger;
import usage.VideoRoom;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class VideoVisitFragment extends VideoVisitScreen {
    /**
     * Every exit path calls hideLoading on this host. When it is a CallToActionView, its spinner
     * position is passed to VideoRoom.setSpinnerCenter and its spinner is hidden from the room's
     * first loading callback.
     */
    public FieldHost consultFieldHost;
    /**
     * Set on launch, and cleared by the room's reveal callback or by endCall and finishCall.
     */
    public boolean inVideoCall;
    /**
     * True only while dismiss waits for the room to disconnect.
     */
    public boolean isDismissing;
    private CarouselFieldView scrollView;
    private VideoRoom videoRoom;
    /**
     * The first of screen.childScreens, if any. It can override the bar color, and buildLayout
     * takes its fields; when it stays null, buildLayout adds nothing.
     */
    private Screen childScreen;
    private LinearLayout contentLayout;
    /**
     * The field named exitButton in the last dialog shown by showDialog. onFieldAction compares
     * against it by identity.
     */
    private Field2 exitButton;
    private Screen imageUploadScreen;
    private Screen helpModalScreen;
    /**
     * Name of the screen that last made the header visible. updateHeader uses it so only that
     * screen's dismissal hides the header again.
     */
    private String currentScreenName;
    private TextView statusText;
    /**
     * Named color for the default exit dialog's OK button, replaced by the child screen's
     * non-empty barColor.
     */
    private String barColor = "purple";

    /**
     * Registered only by startWaitingRoomPolling and unregistered by stopWaitingRoomPolling, so
     * status updates arrive only while polling runs.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getExtras() == null) {
                return;
            }
            Bundle extras = intent.getExtras();
            String message = extras.getString("status_text");
            int id = extras.getInt("consultation_id");
            String consultationStatus = extras.getString("consult_status");

            // Broadcasts for any other consult are dropped. An intent without consultation_id
            // reads as 0 through getInt's default.
            if (id != VideoVisitFragment.this.consultId) {
                return;
            }

            // The status pref is written only when there is both a message and a status view to
            // show it in.
            if (message != null && statusText != null) {
                statusText.setText(message);
                statusText.setContentDescription(message);
                SdkCore.putPrefString("pref_consult_status", consultationStatus);
            }
            // The comparison ignores case, so "completed" or "CANCELLED" also ends the visit.
            if (consultationStatus != null &&
                    (consultationStatus.equalsIgnoreCase("Completed") || consultationStatus.equalsIgnoreCase("Cancelled"))) {
                // end the call automatically if the status isn't active
                endVisit(null);
            }
        }
    };

    /**
     * Starts the video room once the consult id and its video auth details are known.
     */
    @Override
    public void onAppEvent(AppEvent event, HashMap<EventSource, Object> extraActions) {
        // The base class sees every event first; only LAUNCH_VIDEO_ROOM goes on to build a room.
        super.onAppEvent(event, extraActions);
        if (event != AppEvent.LAUNCH_VIDEO_ROOM) return;
        inVideoCall = true;
        // the session does not time out while the member is in the waiting room or the room
        MainActivity.timersDisabled = true;

        final FrameLayout container = activity.findViewById(Ids.videoContainer);

        // -1 means no consult id could be read. That case, missing auth details and unparsable
        // auth details each end in showConnectError, which alerts and resets through
        // endCall(true).
        consultId = readConsultId();
        TdLog.logInfo(this, "consultId: " + consultId);

        if (consultId != -1) {
            if (SdkUtils.isSdkRuntime()) {
                // The cast keeps only the low 32 bits, so an id above Integer.MAX_VALUE would give
                // a different index.
                SdkCore.currentIndex = (int) consultId;
            }

            JSONObject videoAuthDetails = loadVideoAuthDetails(consultId);
            if (videoAuthDetails != null) {
                SessionInfo session = SessionInfo.parse(videoAuthDetails);
                if (session != null) {
                    // The room is built only once camera and audio access is granted. On denial
                    // the loading state is cleared and endCall(false) resets without the
                    // connection error alert.
                    runWithCameraPermission(new Runnable() {
                        @Override
                        public void run() {
                            // The theme's primary color is used unless the child screen names a
                            // bar color, in which case both the room color and barColor follow it.
                            int primaryColor = ColorHelper.getPrimaryColor(activity);
                            if (screen.childScreens.size() > 0) {
                                childScreen = screen.childScreens.get(0);
                                if (!childScreen.barColor.isEmpty()) {
                                    barColor = childScreen.barColor;
                                    primaryColor = ColorHelper.getNamedColor(activity, childScreen.barColor);
                                }
                            }
                            VideoLogger.EventListener eventListener = new VideoLogger.EventListener() {
                                @Override
                                public void onEvent(HashMap action) {
                                    if (SdkCore.config != null) {
                                        // Payloads with a conference_statistic key go to the stats
                                        // endpoint and all others to the video log endpoint.
                                        // Nothing is sent while SdkCore.config is null.
                                        final String endPoint = action.containsKey("conference_statistic") ?
                                                "/api/v2/conference_stats" : "/video/log";

                                        SdkCore.config.makeApiCall(ApiClient.HttpMethod.POST, endPoint, action, false);
                                    }
                                }
                            };

                            Logger2 logger = new Logger2() {
                                @Override
                                public void log(LogLevel level, String message) {
                                    // Only INFO and ERR reach TdLog, but every level is forwarded
                                    // to the session listener as a UI event.
                                    if (level == LogLevel.INFO) {
                                        TdLog.logInfo(this, message);
                                    } else if (level == LogLevel.ERR) {
                                        TdLog.logError(this, message);
                                    }
                                    SdkCore.sessionListener.onEvent(EventCategory.UI, message);
                                }
                            };

                            StringTransformer strTransformer = new StringTransformer() {
                                @Override
                                public String transform(String s) {
                                    // Room strings are localized through the session listener.
                                    return SdkCore.sessionListener.getLocalizedString(s);
                                }
                            };

                            VideoRoom.Builder builder = new VideoRoom.Builder(activity)
                                    .setContainer(container)
                                    .setSession(session)
                                    .setColor(primaryColor)
                                    .setEventListener(eventListener)
                                    .setLogger(logger)
                                    .setStringTransformer(strTransformer)
                                    .setOnError(new Runnable() {
                                        @Override
                                        public void run() {
                                            showConnectError();
                                        }
                                    })
                                    .setLoadingCallbacks(new Runnable() { //spinner hide
                                        @Override
                                        public void run() {
                                            if (consultFieldHost instanceof CallToActionView) {
                                                ((CallToActionView) consultFieldHost).hideSpinner();
                                            }
                                        }
                                    },
                                            new Runnable() { //layout reveal
                                                @Override
                                                public void run() {
                                                    // build layout after a half second delay
                                                    activity.getHandler().postDelayed(() -> buildLayout(), 500);
                                                    // This runs when the room signals that its layout
                                                    // can be revealed. Tracking, which setupActions
                                                    // turns off for a CallToActionView host, is turned
                                                    // back on here.
                                                    activity.toolbar.setVisibility(View.GONE);
                                                    inVideoCall = false;
                                                    SdkCore.trackingEnabled = true;
                                                }
                                            }
                                    )
                                    .setConsultId(consultId);
                            // setupActions attaches listeners to videoRoom, so it must run after
                            // build. Polling starts in between, once the room exists.
                            videoRoom = builder.build();
                            startWaitingRoomPolling();
                            setupActions();
                            activity.resetLockout();
                            // Launching the room also clears the app lockout, both on the activity
                            // and in the stored pref, by setting it to -1.
                            SdkCore.putPrefLong("pref_app_lockout", -1);
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            if (consultFieldHost != null) {
                                consultFieldHost.hideLoading();
                            }
                            endCall(false);
                        }
                    });
                } else {
                    TdLog.logError(this, "Error: videoAuthDetails missing info");
                    showConnectError();
                }
            } else {
                TdLog.logError(this, "Error: videoAuthDetails not found ");
                showConnectError();
            }
        } else {
            TdLog.logError(this, "Error: consultId not found ");
            showConnectError();
        }
    }

    /**
     * Runs 500 ms after the reveal callback. The spinner is hidden even when there is no child
     * screen to lay out.
     */
    private void buildLayout() {
        // remove the spinner view
        if (consultFieldHost != null) {
            consultFieldHost.hideLoading();
        }

        // Density converts dp to pixels; at density 2.0, the 20 dp margins below become 40 px.
        float scale = activity.getResources().getDisplayMetrics().density;

        if (childScreen == null) {
            return;
        }

        // create a linear layout for the fields of the child screen
        contentLayout = new RevealLayout(activity);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setBackgroundColor(Color.WHITE);
        contentLayout.setAlpha(0);
        contentLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The room receives the layout before its fields are added. It starts fully transparent
        // and stays that way until the fade below runs.
        videoRoom.setContentLayout(contentLayout);

        for (Field2 f : childScreen.fields) {
            // Skip fields marked to ignore
            if (f.params.contains("TDFieldOptionIgnore")) {
                continue;
            }
            // Per-name adjustments apply only when addFieldView left a view on the field and that
            // view's layout params support margins.
            addFieldView(contentLayout, null, f);
            if (f.view != null) {
                if (f.view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) f.view.getLayoutParams();
                    if (f.name.equals("gardafenLogo")) {
                        params.topMargin = Math.round(20 * scale);
                    } else if (f.name.equals("consultStateText") && f.view instanceof TextView) {
                        TextView statusText = (TextView) f.view;
                        // Kept so statusReceiver can update the text later; it stays null until
                        // this field is laid out.
                        this.statusText = statusText;
                        statusText.setGravity(Gravity.CENTER);
                        statusText.setText(SdkCore.sessionListener.getLocalizedString("Loading your visit status..."));
                        statusText.setContentDescription(SdkCore.sessionListener.getLocalizedString("Loading your visit status..."));

                        if (videoRoom != null) {
                            // Forward and down focus move into the room, while left and up point
                            // back at the text itself so focus does not leave in those directions.
                            int nextId = videoRoom.getFocusTargetId();
                            statusText.setNextFocusForwardId(nextId);
                            statusText.setNextFocusDownId(nextId);
                        }
                        statusText.setNextFocusLeftId(statusText.getId());
                        statusText.setNextFocusUpId(statusText.getId());

                        // After 800 ms, a focused event is sent so accessibility services pick up
                        // the status text once the layout has settled.
                        activity.getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                VideoVisitFragment.this.statusText.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                            }
                        }, 800);
                        params.topMargin = Math.round(20 * scale);
                        params.bottomMargin = 0;
                    } else if (f.view instanceof CarouselFieldView) {
                        // Scrolling the carousel collapses the room unless the room is pinned.
                        scrollView = (CarouselFieldView) f.view;
                        scrollView.setOnScrollListener(new CarouselFieldView.OnScrollListener() {
                            @Override
                            public void onScroll() {
                                if (!videoRoom.isPinned()) {
                                    videoRoom.collapse();
                                }
                            }
                        });
                    }
                }
            }
        }

        // Fades the content in over 750 ms on its first layout change. The listener removes itself
        // so later layout changes do not restart the fade.
        contentLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                ValueAnimator a = ValueAnimator.ofFloat(0, 1);
                a.setDuration(750);
                a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        contentLayout.setAlpha((Float) animation.getAnimatedValue());
                    }
                });
                a.start();
                contentLayout.removeOnLayoutChangeListener(this);
            }
        });
    }

    /**
     * When the polling config turns polling off, neither the service nor the receiver is started.
     */
    private void startWaitingRoomPolling() {
        if (!loadPollingConfig()) {
            return;
        }

        // The consult id and start time are written to prefs before the service starts. The
        // receiver then listens for consult_status_intent broadcasts.
        SdkCore.putPrefLong("pref_consult_id", consultId);
        final Intent statusServiceIntent = new Intent(activity, WaitingRoomPollingService.class);
        SdkCore.putPrefLong("pref_waiting_room_polling_start", System.currentTimeMillis());
        activity.startService(statusServiceIntent);
        LocalBroadcastManager.getInstance(activity).registerReceiver(statusReceiver, new IntentFilter("consult_status_intent"));
    }

    /**
     * Called from both endCall and finishCall, so either way of ending stops the service and
     * status updates.
     */
    private void stopWaitingRoomPolling() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(statusReceiver);
        activity.stopService(new Intent(activity, WaitingRoomPollingService.class));
    }

    /**
     * Hides main header view and sets actions for exit, image upload and help buttons
     */
    private void setupActions() {
        // For a CallToActionView host, the loading state is cleared, its spinner center is passed
        // to the room and tracking is paused until the reveal callback.
        if (consultFieldHost instanceof CallToActionView) {
            consultFieldHost.hideLoading();
            VideoRoom.setSpinnerCenter(((CallToActionView) consultFieldHost).getSpinnerCenterLocation());
            SdkCore.trackingEnabled = false;
        }
        setHeaderVisible(false);

        // Stays true for the visit. onStop, endCall and finishCall set it back to false.
        SdkCore.isLoggedIn = true;

        videoRoom.setOnExitClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onExitClick(v);
            }
        });
        // The image upload and help buttons get listeners only when a screen with that name is
        // found.
        imageUploadScreen = SdkCore.sdkHelper.findByName("ImageUploadInfo");

        if (imageUploadScreen != null) {
            videoRoom.setOnImageUploadClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onImageUploadClick(v);
                }
            });
        }

        helpModalScreen = SdkCore.sdkHelper.findByName("ConsultationHelpModal");

        if (helpModalScreen != null) {
            videoRoom.setOnHelpClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onHelpClick(v);
                }
            });
        }
    }

    /**
     * Opens the image upload screen on top of the video visit.
     */
    private void onImageUploadClick(View v) {
        // A member_id in this screen's flow data is copied into the new screen's flow data.
        BaseScreen newScreen = Screen.loadScreenByName(activity, imageUploadScreen.name);
        if (flowData.values.containsKey("member_id")) {
            newScreen.flowData.values.put("member_id", flowData.values.get("member_id"));
        }
        // The header is shown for this screen and the room goes inactive until onModalDismissed
        // reactivates it.
        currentScreenName = imageUploadScreen.name;
        setHeaderVisible(true);
        activity.navigator.getTopScreen().navigator.pushScreen(newScreen, true);
        videoRoom.setActive(false);
    }

    /**
     * Opens the help modal screen on top of the video visit.
     */
    private void onHelpClick(View v) {
        // Unlike image upload, the help screen is created from its osController through the screen
        // factory and then given the screen definition.
        BaseScreen newScreen = activity.screenFactory.createController(helpModalScreen.osController);
        newScreen.screen = helpModalScreen;
        currentScreenName = helpModalScreen.name;
        setHeaderVisible(true);
        activity.navigator.getTopScreen().navigator.pushScreen(newScreen, true);
        videoRoom.setActive(false);
    }

    /**
     * Displays the exit confirmation dialog.
     */
    private void onExitClick(View v) {
        showExitDialog();
    }

    private void setHeaderVisible(boolean visible) {
        updateHeader(visible, null);
    }

    /**
     * Showing the header makes the root view visible and pushes the content frame down by the
     * header height. Hiding it skips only a named screen that is not the one that showed the
     * header. For example, with currentScreenName set to ImageUploadInfo, a dismissal of another
     * screen leaves the header up; setHeaderVisible passes null, so its hide always goes through.
     */
    private void updateHeader(boolean visible, String screenName) {
        View root = SdkCore.rootView;
        if (root == null) {
            return;
        }
        if (visible) {
            root.setVisibility(View.VISIBLE);
            int headerHeight = SdkCore.rootView.getLayoutParams().height;
            ((ViewGroup.MarginLayoutParams) activity.contentFrame.getLayoutParams()).topMargin = headerHeight;
        } else {
            // only hide the header for the screen that showed it
            if (screenName != null && currentScreenName != null && !screenName.equals(currentScreenName)) {
                return;
            }
            root.setVisibility(View.GONE);
            ((ViewGroup.MarginLayoutParams) activity.contentFrame.getLayoutParams()).topMargin = 0;
            currentScreenName = null;
        }
    }

    /**
     * exit_actions is read as a JSON array in the screen data, and entries that do not parse are
     * skipped. Each action goes through onFieldAction with a null field, which never matches
     * exitButton, so running it does not call endVisit again.
     */
    private void runExitActions() {
        Object exitEvents = SdkUtils.getScreenDataValue(screen, "exit_actions");
        if (exitEvents instanceof JSONArray) {
            JSONArray eventsArray = (JSONArray) exitEvents;
            for (int i = 0; i < eventsArray.length(); i++) {
                Action eventAction = ActionParser.parseAction(eventsArray.optJSONObject(i));
                if (eventAction != null) {
                    TdLog.logInfo(this, "Video room exit action: " + eventAction);
                    onFieldAction(eventAction, null);
                }
            }
        }
    }

    /**
     * Logged-in state is cleared whenever the fragment stops, including in the middle of a call.
     */
    @Override
    public void onStop() {
        super.onStop();
        SdkCore.isLoggedIn = false;
        activity.updateSessionState();
    }

    /**
     * Only direct children of contentLayout that are FieldWidgets are refreshed; before
     * buildLayout runs there is nothing to refresh.
     */
    @Override
    public void refreshFonts() {
        if (contentLayout != null) {
            for (int i = 0; i < contentLayout.getChildCount(); i++) {
                View mView = contentLayout.getChildAt(i);
                if (mView instanceof FieldWidget) {
                    ((FieldWidget) mView).refreshLayout();
                }
            }
        }
    }

    /**
     * Listen for the app's back button press to take some action when in a video visit.
     */
    public void onBack() {
        // A first back press collapses an expanded room. When the room is collapsed or absent, the
        // exit dialog is shown instead.
        if (videoRoom != null && !videoRoom.isCollapsed()) {
            videoRoom.collapse();
        } else {
            showExitDialog();
        }
    }

    /**
     * Reactivates the video room when a screen opened over it is dismissed and hides the header.
     */
    public void onModalDismissed(String screenName) {
        // The room becomes active again only when no modal is left on the top screen's navigator,
        // so stacked modals keep it inactive.
        if (!activity.navigator.getTopScreen().navigator.hasModal()) {
            if (videoRoom != null) {
                videoRoom.setActive(true);
            }
        }
        updateHeader(false, screenName);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (videoRoom != null) {
            videoRoom.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Permissions are checked again on every resume, and if access was revoked meanwhile, the
        // visit ends. When a permission request is already pending, neither runnable runs.
        runWithCameraPermission(
                new Runnable() {
                    @Override
                    public void run() {
                        if (videoRoom != null) {
                            videoRoom.resume();
                        }
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        endVisit(null);
                    }
                }
        );
    }

    /**
     * Listen for an exit button click and terminate the screen.
     */
    @Override
    public void onFieldAction(Action action, Field2 f) {
        // A tap on the dialog's exit button runs the exit actions and ends the visit. The action
        // is still passed to the base class afterwards.
        if (exitButton != null && exitButton == f) {
            runExitActions();
            endVisit(null);
        }
        super.onFieldAction(action, f);
    }

    /**
     * Restores the toolbar, focus and accessibility of the screen container, and the header, all
     * before the room disconnects.
     */
    public void endVisit(Runnable exitHandler) {
        activity.toolbar.setVisibility(View.VISIBLE);
        if (activity.navigator != null) {
            activity.navigator.getScreenContainer().setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
            activity.navigator.getScreenContainer().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        }
        SdkCore.trackingEnabled = false;

        setHeaderVisible(true);
        // finishCall, and with it the exit handler, runs only from the room's disconnect callback.
        // Without a room, this method makes only the changes above.
        if (videoRoom != null) {
            videoRoom.disconnect(new Runnable() {
                @Override
                public void run() {
                    finishCall(exitHandler);
                }
            });
        }
    }

    /**
     * The navigator hands over its activity before the room is launched.
     */
    public void bindActivity(MainActivity mainActivity) {
        // Both references are set because endCall and finishCall clear videoFragment through
        // hostActivity, while the rest of the class uses activity.
        activity = mainActivity;
        hostActivity = mainActivity;
    }

    /**
     * Ends the visit for a new one; the runnable runs once the room has disconnected, at once
     * when there is no room.
     */
    public void dismiss(Runnable onDismissed) {
        // done clears the flag before it calls onDismissed. Without a room, done runs at once,
        // since endVisit would never reach the exit handler.
        isDismissing = true;
        Runnable done = () -> {
            isDismissing = false;
            onDismissed.run();
        };
        if (videoRoom == null) {
            done.run();
        } else {
            endVisit(done);
        }
    }

    private boolean hasVideoPermissions() {
        // Both camera and audio recording must be granted; either one missing triggers a request.
        return activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Shows the exit dialog configured on the layout, or a default confirmation dialog.
     */
    private void showExitDialog() {
        // Search for a defined dialog that's configured on the layout.
        for (Dialog2 dialog : screen.dialogs) {
            // A dialog named exitDialog on the screen takes priority over the built-in
            // confirmation.
            if (dialog.getName().equals("exitDialog")) {
                showDialog(dialog);
                return;
            }
        }

        // The default dialog has one OK button and a localized "no" as the negative choice. OK
        // marks the app as being left, runs the exit actions and ends the visit.
        ArrayList<Field2> buttons = new ArrayList<Field2>();
        Field2 okButton = new Field2();
        okButton.title = activity.getString(android.R.string.yes);
        okButton.color = barColor;
        okButton.image = "icn-ok";
        okButton.clickActionListener = new OnActionListener() {
            @Override
            public void onAction(Field2 field) {
                activity.setLeavingApp(true);
                runExitActions();
                endVisit(null);
            }
        };
        buttons.add(okButton);

        activity.showAlert(null, null, SdkCore.sessionListener.getLocalizedString("Are you sure you want to leave this Video visit?"), activity.getString(android.R.string.no), buttons, false, null);

    }

    private void showDialog (Dialog2 dialog) {

        // Search through all of the defined fields in the current dialog's layout.
        for (Field2 field : dialog.getFields()) {

            // Only the first field named exitButton is taken. If the dialog has none, any value
            // from an earlier dialog stays in place.
            if (field.name.equals("exitButton")) {
                this.exitButton = field;

                break;
            }
        }

        // Make the exit button just dismiss the dialog while the video room isn't connected.
        if (exitButton != null && (videoRoom == null || !videoRoom.isConnected())) {
            this.exitButton.action.value = "dismiss";
        }

        activity.presentDialog(this, dialog);
    }

    /**
     * Shows a connection error message and ends the call.
     */
    private void showConnectError() {
        endCall(true);
    }

    /**
     * Used when no room ever connected or permission was refused; sendError decides whether the
     * connection error alert is shown. It restores the toolbar and header, resets the shared
     * flags, clears videoFragment and stops polling. A standalone SDK activity is then finished.
     */
    private void endCall(boolean sendError) {
        if (sendError) {
            activity.showAlert(SdkCore.sessionListener.getLocalizedString("Error connecting to video call. Please try again later."));
        }
        if (consultFieldHost != null) {
            consultFieldHost.hideLoading();
        }
        setHeaderVisible(true);
        activity.toolbar.setVisibility(View.VISIBLE);
        SdkCore.isLoggedIn = false;
        MainActivity.timersDisabled = false;
        activity.updateSessionState();
        hostActivity.videoFragment = null;
        stopWaitingRoomPolling();
        inVideoCall = false;
        SdkCore.trackingEnabled = true;
        if (SdkUtils.isSdkRuntime()) {
            if (SdkUtils.isStandaloneActivity(activity)) {
                activity.finish();
            }
        }
    }

    /**
     * Runs after the room has disconnected. Polling stops first, on every path.
     */
    private void finishCall(Runnable exitHandler) {
        stopWaitingRoomPolling();
        // A standalone SDK activity finishes with the screen transition and returns early. The
        // exit handler runs and timers are re-enabled first; the rest of the state reset below is
        // then skipped.
        if (SdkUtils.isSdkRuntime()) {
            if (SdkUtils.isStandaloneActivity(activity)) {
                MainActivity.timersDisabled = false;
                if (exitHandler != null) exitHandler.run();
                activity.finish();
                activity.overridePendingTransition(StyleAttrs.screenTransition, StyleAttrs.screenTransition);
                return;
            }
        }

        // The exit handler runs before the state reset below, so it sees videoFragment still set
        // on the host.
        if (exitHandler != null) exitHandler.run();

        hostActivity.videoFragment = null;
        SdkCore.isLoggedIn = false;
        MainActivity.timersDisabled = false;
        activity.updateSessionState();
        inVideoCall = false;
        SdkCore.trackingEnabled = true;
    }

    /**
     * Below API 23, camera and audio access is not requested at run time, so onGranted runs
     * directly. While awaitingExternalResult is set, the call does nothing. Otherwise a callback
     * is installed, the flag is set, and camera and audio access is requested with the code the
     * callback checks for.
     */
    private void runWithCameraPermission(final Runnable onGranted, final Runnable onDenied) {
        if (Build.VERSION.SDK_INT < 23) {
            onGranted.run();
        } else if (hasVideoPermissions()) {
            onGranted.run();
        } else if (!activity.awaitingExternalResult) {
            activity.setPermissionCallback(new PermissionCallback() {
                @Override
                public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                    activity.awaitingExternalResult = false;
                    // Results for any other request code are ignored, and the flag has already
                    // been cleared.
                    if (requestCode == 56789) {
                        // For example, results [GRANTED, DENIED] give false through the loop
                        // below, and [] gives false through this length check.
                        boolean granted = grantResults.length > 0;
                        // Any refused permission counts as a denial. An empty result array, such
                        // as from a cancelled request, also counts as a denial.
                        for (int result : grantResults) {
                            if (result != PackageManager.PERMISSION_GRANTED) {
                                granted = false;
                            }
                        }

                        if (granted) {
                            onGranted.run();
                        } else {
                            onDenied.run();
                            // The denial alert is shown only outside the SDK runtime.
                            if (!SdkUtils.isSdkRuntime()) {
                                // show the right message to the user
                                activity.showAlert(SdkCore.sessionListener.getLocalizedString("Required permission denied"));
                            }
                        }
                    }
                }
            });
            activity.awaitingExternalResult = true;
            activity.requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 56789);
        }
    }

    /**
     * Returns false only when a config object sets enable to false. With no config object, the
     * defaults 20, 40, 120 and 3.0 are stored and polling proceeds.
     */
    private boolean loadPollingConfig() {

        Object object = SdkUtils.getScreenDataValue(screen, "status_polling_config");

        if (!(object instanceof JSONObject)) {
            SdkCore.putPrefLong("pref_polling_config_foreground_delay", 20);
            SdkCore.putPrefLong("pref_polling_config_background_delay", 40);
            SdkCore.putPrefLong("pref_polling_max_time", 120);
            SdkCore.putPrefFloat("pref_polling_config_failure_coeff", 3.0f);
            return true;
        }

        JSONObject pollingConfig = (JSONObject) object;

        TdLog.logInfo(this, "WaitingRoomPolling config: " + pollingConfig);

        if (!pollingConfig.optBoolean("enable", true)) {
            return false;
        }

        // Each key falls back on its own default; for example, {"interval_foreground": 10} stores
        // 10, 40, 120 and 3.0.
        int fgDelay = pollingConfig.optInt("interval_foreground", 20);
        int bgDelay = pollingConfig.optInt("interval_background", 40);
        int maxPollTime = pollingConfig.optInt("max_polling_time", 120);
        // optDouble reads the coefficient as a double, which is narrowed to float for the float
        // pref.
        float errorCoeff = (float) pollingConfig.optDouble("failure_coefficient", 3);

        SdkCore.putPrefLong("pref_polling_config_foreground_delay", fgDelay);
        SdkCore.putPrefLong("pref_polling_config_background_delay", bgDelay);
        SdkCore.putPrefLong("pref_polling_max_time", maxPollTime);
        SdkCore.putPrefFloat("pref_polling_config_failure_coeff", errorCoeff);
        return true;
    }
}
