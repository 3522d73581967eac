package com.gardafen.members.sdk;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.api.FieldsUpdateEvent;
import app.api.FlowData;
import app.base.BaseScreen;
import app.base.ScreenNavigator;
import app.images.ImageLoadCallback;
import app.screens.KinsaDataScreen;
import app.screens.StartupBlockingController;
import app.ui.SideMenu;
import app.ui.TdLog;
import app.ui.UnreadBadge;

import com.gardafen.members.R;
import com.gardafen.members.base.utils.timers.LogoutAlarmReceiver;
import com.gardafen.members.base.utils.timers.WarningAlarmReceiver;
import com.gardafen.members.sdk.data.Dialog2;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.ActionParser;
import com.gardafen.members.sdk.utils.BackgroundDownloader;
import com.gardafen.members.sdk.utils.LocationHelper;
import com.gardafen.members.sdk.utils.SdkUtils;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntConsumer;
import safetynet.SafetyNetRootCheck;

/**
 * The app's one activity: the root screen navigator, the side menu, alerts and dialogs, the
 * start-up download, the session timers and the PIN lock.
 */
public class MainActivity extends BaseActivity implements BackgroundDownloader.ScreensListener
{
	/**
	 * After this long in the background the session ends; the warning comes a minute before.
	 */
	private static final long SESSION_TIMEOUT_MS = 15 * 60 * 1000L;
	private static final long SESSION_WARNING_MS = 60 * 1000L;

	/**
	 * The live activity, or null once it is destroyed.
	 */
	public static MainActivity instance;
	public static boolean isInForeground;
	/**
	 * Set while the signed-in user has a PIN: leaving the app then locks it.
	 */
	public static boolean lockEnabled;
	public static boolean fingerprintAvailable;
	public static boolean menuEnabled = true;
	public static boolean animationsEnabled = true;

	public ScreenNavigator navigator;
	public SideMenu sideMenu;
	public View brandLogo;
	public View toolbar;
	public ViewGroup mainContent;
	public ViewGroup contentFrame;
	public View overlayView;
	public boolean overlayShown;
	public View launchAnimationView;
	public View launchBackgroundView;
	public UnreadBadge unreadBadge;
	public LocationHelper locationHelper;

	public Bitmap topCardBitmap;
	public int topCardScrollY = -1;
	/**
	 * A focus announcement a screen leaves to run once its scroll view has settled.
	 */
	public Runnable pendingFocusRunnable;

	public String currentAlertTitle;
	public boolean transitionPending;
	/**
	 * Set while a permission dialog or another activity is up on the app's behalf, so the pause it
	 * causes does not count as leaving the app.
	 */
	public boolean awaitingExternalResult;
	public boolean ignoreNextRestart;
	public boolean isPaused;
	public boolean locationEnabled;
	public boolean accessibilityEnabled;
	public boolean rootCheckPending;
	public SafetyNetRootCheck rootCheck;
	/**
	 * Set by the Kinsa screen around its hand-over to the Kinsa app.
	 */
	public boolean waitingForKinsa;

	private AlertDialog alertDialog;
	private Dialog dialog;
	private IntConsumer pageSelectedListener;
	private boolean pinScreenActive;
	private boolean lockPending;
	private boolean homePending;
	private boolean closeConfirmed;
	private long backgroundSince = -1;
	private final ExecutorService imageExecutor = Executors.newFixedThreadPool(2);

	private final BroadcastReceiver sessionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("logout_timer_intent".equals(intent.getAction())) {
				onSessionEnded();
			}
			else if ("warning_timer_intent".equals(intent.getAction()) && isInForeground) {
				showSessionWarning();
			}
		}
	};

	public interface MenuCallback
	{
		void run();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.main_activity);

		mainContent = (ViewGroup) findViewById(R.id.mainContent);
		contentFrame = (ViewGroup) findViewById(R.id.contentFrame);
		overlayView = findViewById(R.id.overlayView);
		launchAnimationView = findViewById(R.id.launchAnimationView);
		launchBackgroundView = findViewById(R.id.launchBackgroundView);

		navigator = new ScreenNavigator(this, contentFrame);
		toolbar = navigator.getNavBar();
		// the header that the video room hides (not the whole content, which holds the room)
		SdkCore.rootView = toolbar;
		brandLogo = navigator.logoView;
		sideMenu = new SideMenu(this, (ViewGroup) findViewById(R.id.mainRoot));

		unreadBadge = new UnreadBadge(this);
		int badgeMargin = Math.round(6 * getResources().getDisplayMetrics().density);
		FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
		badgeParams.setMargins(badgeMargin * 5, badgeMargin, 0, 0);
		mainContent.addView(unreadBadge, badgeParams);

		locationHelper = new LocationHelper(this);
		menuEnabled = !SdkUtils.isSdkRuntime();

		IntentFilter sessionFilter = new IntentFilter();
		sessionFilter.addAction("logout_timer_intent");
		sessionFilter.addAction("warning_timer_intent");
		LocalBroadcastManager.getInstance(this).registerReceiver(sessionReceiver, sessionFilter);

		SdkCore.deviceUtils = new BackgroundDownloader(this);
		ActionParser.loadScreens(this);
		showStartupScreen();
		startInitialization();
		// the device's integrity, checked before the app is ready, in the tracker's visit
		rootCheck = new SafetyNetRootCheck(this);
		rootCheck.start(SdkCore.getVisitorId());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// the Kinsa app's readings, its reply to the request of the Kinsa screen, which shows them on resume
		if ((getPackageName().replace("com.", "") + ".intent.action.DATA_RECEIVED").equals(intent.getAction())) {
			KinsaDataScreen.kinsaData = intent.getStringExtra("data");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		instance = this;
		isInForeground = true;
		isPaused = false;
		accessibilityEnabled = SdkCore.isScreenReaderEnabled();
		locationEnabled = LocationHelper.isLocationAllowed();
		// a finger may have been enrolled or removed while the app was away
		fingerprintAvailable = SdkUtils.canUseFingerprint(this);
		updateSessionState();

		boolean fromOutside = !awaitingExternalResult && !ignoreNextRestart && !servicesScreenShown;
		ignoreNextRestart = false;
		if (fromOutside && backgroundSince > 0 && SystemClock.elapsedRealtime() - backgroundSince >= SESSION_TIMEOUT_MS) {
			onSessionEnded();
		}
		backgroundSince = -1;
		if (lockPending && lockEnabled && !pinScreenActive) {
			showPinLock();
		}
		navigator.resumeTopScreen();
		if (videoFragment != null) videoFragment.onResume();
		locationHelper.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		isPaused = true;
		isInForeground = false;
		locationHelper.onPause();
		navigator.pauseTopScreen();
		if (videoFragment != null) videoFragment.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (!awaitingExternalResult) {
			backgroundSince = SystemClock.elapsedRealtime();
			updateSessionState();
		}
		// the video visit goes on in the background, its room paused
		if (videoFragment != null) videoFragment.onStop();
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(sessionReceiver);
		dismissAlert(false);
		dismissDialog();
		rootCheck.stop();
		if (instance == this) {
			instance = null;
			SdkCore.deviceUtils.quitSafely();
		}
		imageExecutor.shutdown();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		if (isAlertShowing()) {
			dismissAlert(true);
			return;
		}
		if (sideMenu.isOpen()) {
			sideMenu.close(null);
			return;
		}
		if (navigator.hasModal()) {
			if (closeConfirmed) {
				closeConfirmed = false;
				navigator.dismissModal();
			}
			else if (navigator.modalScreen.navigator != null && !navigator.modalScreen.navigator.hasModal()) {
				// the modal's screen on top goes back, as on the main stack (a follow-up room closes to the home)
				navigator.modalScreen.navigator.getTopScreen().onBack();
			}
			else {
				navigator.dismissToParent();
			}
			return;
		}
		if (navigator.getStackSize() > 1) {
			// the screen on top goes back, or first asks (unsaved changes)
			navigator.getTopScreen().onBack();
			return;
		}
		super.onBackPressed();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && overlayShown && !pinScreenActive) {
			overlayView.setVisibility(View.GONE);
			overlayShown = false;
		}
	}

	/**
	 * The dimming layer over the content, which follows the side menu as it opens.
	 */
	public View getMenuOverlay() {
		return overlayView;
	}

	/**
	 * The user already agreed to leave the screen on top, so the next back closes it without
	 * asking again.
	 */
	public void setCloseConfirmed(boolean confirmed) {
		closeConfirmed = confirmed;
	}

	public void onMenuOpened() {
		navigator.setFormFieldsInteractive(false);
	}

	public void onMenuClosed() {
		navigator.setFormFieldsInteractive(true);
	}

	public void refreshMenu() {
		sideMenu.refresh();
		if (navigator.getTopScreen() != null) {
			sideMenu.navigateToScreen(navigator.getTopScreen().screen.name);
		}
	}

	public void setOnPageSelected(IntConsumer listener) {
		pageSelectedListener = listener;
	}

	public void onScrollSettled() {
		Runnable focus = pendingFocusRunnable;
		pendingFocusRunnable = null;
		if (focus != null) {
			focus.run();
		}
	}

	public void onLaunchAnimationFinished() {
		SdkCore.trackingEnabled = true;
		refreshScreen();
	}

	// ---------------------------------------------------------------------------------------
	// Start-up

	/**
	 * Shows the waiting screen of the bundled screens, or, without one, finishes start-up by
	 * itself once the downloads are done.
	 */
	private void showStartupScreen() {
		Screen model = findScreenByController(StartupBlockingController.Companion.getTAG());
		if (model != null) {
			showRootScreen(createScreen(model));
		}
		else {
			SdkCore.deviceUtils.setStatusCallback(status -> {
				if (status == BackgroundDownloader.AppStartupStatus.APP_STARTUP_STATUS_READY) {
					getHandler().post(this::onInitializationComplete);
				}
			});
		}
	}

	private void startInitialization() {
		SdkCore.deviceUtils.downloadSettings(settings -> SdkCore.deviceUtils.downloadInitialScreens(MainActivity.this));
	}

	public void restartInitialization() {
		startInitialization();
	}

	/**
	 * Screens from the server replace the stored ones of the same name.
	 */
	@Override
	public void onScreensReceived(FieldsUpdateEvent event) {
		SdkCore.sdkHelper.mergeItems(event.screens);
		// the member's screens may bring the member's own menu
		getHandler().post(this::loadMenu);
	}

	/**
	 * Downloads the signed-in member's screens again.
	 */
	public void refreshMemberData() {
		SdkCore.deviceUtils.downloadLoggedInScreens(this);
	}

	public void onInitializationComplete() {
		if (rootCheckPending) {
			homePending = true;
			return;
		}
		showHomeScreen();
	}

	/**
	 * Goes on with start-up once a warning that held it has been answered.
	 */
	public void continueFlow(boolean proceed) {
		rootCheckPending = false;
		dismissAlert(true);
		if (proceed && homePending) {
			homePending = false;
			showHomeScreen();
		}
	}

	private void showHomeScreen() {
		Screen home = null;
		for (Screen s : SdkCore.sdkHelper.items) {
			if (s.params.contains(Screen.TDScreenOptionIsHome)) {
				home = s;
				break;
			}
		}
		if (home == null) {
			TdLog.logError(this, "no home screen among " + SdkCore.sdkHelper.items.size() + " screens");
			return;
		}
		BaseScreen screen = createScreen(home);
		if (navigator.getStackSize() == 0) {
			showRootScreen(screen);
		}
		else {
			navigator.pushScreen(screen, true);
		}
		loadMenu();
	}

	/**
	 * The side menu shows the menu screen of the stored screens, if there is one.
	 */
	private void loadMenu() {
		if (!menuEnabled) {
			return;
		}
		// the member's menu comes with the member's screens, after the one of the signed-out app
		Screen model = null;
		for (Screen s : SdkCore.sdkHelper.items) {
			if ("MenuViewController".equals(s.osController)) {
				model = s;
			}
		}
		if (model == null) {
			return;
		}
		ViewGroup scrim = sideMenu.scrimView;
		scrim.removeAllViews();
		ScreenNavigator menuNavigator = new ScreenNavigator(this, scrim);
		BaseScreen menuScreen = createScreen(model);
		menuNavigator.attachScreenView(menuScreen);
		menuNavigator.getRootView().setId(app.res.ViewIds.menuRoot);
		menuNavigator.getNavBar().setVisibility(View.GONE);
		menuScreen.contentLayout.setId(app.res.ViewIds.menuButtonList);
		menuScreen.flowData = new FlowData();
		menuScreen.bindScreen(menuScreen.screen);
		// a menu item opens its screen on the main stack, under the menu
		menuScreen.navigator = navigator;
		if (menuScreen instanceof app.screens.MenuScreen) {
			sideMenu.setListener((app.screens.MenuScreen) menuScreen);
		}
	}

	private Screen findScreenByController(String osController) {
		if (SdkCore.sdkHelper == null) {
			return null;
		}
		for (Screen s : SdkCore.sdkHelper.items) {
			if (osController.equals(s.osController)) {
				return s;
			}
		}
		return null;
	}

	private BaseScreen createScreen(Screen model) {
		BaseScreen screen = screenFactory.createController(model.osController);
		screen.screen = model;
		return screen;
	}

	/**
	 * Puts the first screen on the empty root navigator, without a transition.
	 */
	private void showRootScreen(BaseScreen screen) {
		navigator.attachScreenView(screen);
		screen.flowData = new FlowData();
		screen.bindScreen(screen.screen);
		navigator.applyBackgroundFromConfig(screen.screen);
		navigator.resetScreenBackground(screen);
		navigator.setupScreenMargins(screen);
		navigator.configureScreenChrome(screen);
		sideMenu.scrollView = screen.scrollView;
		screen.prepareShow();
		screen.onShown();
	}

	// ---------------------------------------------------------------------------------------
	// Session and lock

	/**
	 * The session's timers start again from now while signed in: each touch, a return to the app
	 * and leaving it restart them. A user with a PIN is locked when they go off, anyone else is
	 * logged out.
	 */
	public void updateSessionState() {
		lockEnabled = SdkCore.currentUser != null && SdkCore.currentUser.pin != null;
		scheduleSessionTimers();
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		updateSessionState();
	}

	private void scheduleSessionTimers() {
		if (timersDisabled || !SdkCore.isLoggedIn) {
			cancelSessionTimers();
			return;
		}
		AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		long now = SystemClock.elapsedRealtime();
		alarms.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, now + SESSION_TIMEOUT_MS - SESSION_WARNING_MS,
				timerIntent(WarningAlarmReceiver.class));
		alarms.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, now + SESSION_TIMEOUT_MS, timerIntent(LogoutAlarmReceiver.class));
	}

	private void cancelSessionTimers() {
		AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarms.cancel(timerIntent(WarningAlarmReceiver.class));
		alarms.cancel(timerIntent(LogoutAlarmReceiver.class));
	}

	private PendingIntent timerIntent(Class<?> receiver) {
		return PendingIntent.getBroadcast(this, 0, new Intent(this, receiver),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * A user with a PIN is locked out until the PIN is entered again; anyone else is logged out.
	 */
	private void onSessionEnded() {
		// the logout service has already marked the session as over (onLogoutTimer): the member is still here
		if (SdkCore.currentUser == null) {
			return;
		}
		if (lockEnabled) {
			lockPending = true;
			if (isInForeground && !pinScreenActive) {
				showPinLock();
			}
		}
		else {
			logOut(true);
		}
	}

	private void showPinLock() {
		overlayShown = true;
		overlayView.setVisibility(View.VISIBLE);
		overlayView.setAlpha(1.0f);
		// the lock (a modal in the content) stays above the overlay, which PinEntryScreen.showMainScreen brings to the front
		sideMenu.contentLayout.setTranslationZ(1);
		Screen model = findScreenByController("PinScreenViewController");
		if (model != null && !navigator.hasModal()) {
			// its "Log out" button asks first, then ends the session
			model.delegate = new app.base.PinEntryScreen.PinScreenDelegate() {
				public void onFinish() {}
				public void onHidden() {}
				public void onLogOut() {
					navigator.dismissModal();
				}
			};
			navigator.showModal(createScreen(model), null);
		}
	}

	/**
	 * A minute before the session ends: staying signed in starts its timers again.
	 */
	private void showSessionWarning() {
		Field2 stay = new Field2();
		stay.title = SdkCore.sessionListener.getLocalizedString("Stay signed in");
		stay.clickActionListener = field -> updateSessionState();
		List<Field2> buttons = new ArrayList<>();
		buttons.add(stay);
		showAlert(SdkCore.sessionListener.getLocalizedString("Are you still there?"), null,
				SdkCore.sessionListener.getLocalizedString("Your session will end in one minute"), null, buttons, false, null);
	}

	/**
	 * The PIN (or fingerprint) was accepted: the lock and its cover go away.
	 */
	public void onUnlocked(boolean byFingerprint) {
		lockPending = false;
		overlayShown = false;
		overlayView.setVisibility(View.GONE);
		sideMenu.contentLayout.setTranslationZ(0);
		navigator.dismissModal();
		SdkCore.putPrefBoolean("pref_fingerprint_unlock", byFingerprint);
		// the timed-out session goes on: its screens come again
		if (!SdkCore.isLoggedIn) {
			setSignedIn(true);
		}
		updateSessionState();
	}

	public void setPinScreenActive(boolean active) {
		pinScreenActive = active;
	}

	/**
	 * Asks the PIN screen on top to offer the fingerprint prompt.
	 */
	public void startFingerprintAuth() {
		BaseScreen top = navigator.hasModal() ? navigator.modalScreen : navigator.getTopScreen();
		if (fingerprintAvailable && top instanceof app.base.PinEntryScreen) {
			((app.base.PinEntryScreen) top).setupFingerprint();
		}
	}

	/**
	 * Clears a pending lock, as after a video visit that kept the user in the app.
	 */
	public void resetLockout() {
		lockPending = false;
		backgroundSince = -1;
	}

	public void setSignedIn(boolean signedIn) {
		SdkCore.isLoggedIn = signedIn;
		if (signedIn) {
			refreshMemberData();
			SdkCore.deviceUtils.retrieveGeofences();
		}
		if (!signedIn) {
			lockPending = false;
		}
		updateSessionState();
	}

	/**
	 * Ends the session on the server and here; with returnToStart the home screen is shown again.
	 */
	public void logOut(boolean returnToStart) {
		final boolean wasSignedIn = SdkCore.currentUser != null;
		setSignedIn(false);
		lockEnabled = false;
		overlayShown = false;
		overlayView.setVisibility(View.GONE);
		sideMenu.contentLayout.setTranslationZ(0);
		dismissAlert(false);
		if (wasSignedIn) {
			com.gardafen.members.sdk.data.User.logOutBackgroundTasks();
		}
		if (returnToStart) {
			// the session's screens are gone; the signed-out ones, kept across sessions, stay
			showHomeScreen();
		}
	}

	public void resetSession() {
		SdkCore.sdkHelper.resetSession();
		setSignedIn(false);
		lockEnabled = false;
		SdkCore.currentUser = null;
		SdkCore.authToken = null;
	}

	public void reloadApp() {
		recreate();
	}

	public void onCertificatePinningFailed() {
		showAlert(SdkCore.sessionListener.getLocalizedString("A secure connection to the server could not be made."));
	}

	/**
	 * Set before handing the user to another app, so coming back does not end the session.
	 */
	public void setLeavingApp(boolean leaving) {
		ignoreNextRestart = leaving;
	}

	/**
	 * Opens the video visit screen for the consultation.
	 */
	public void startOnDemandConsult(String consultId) {
		Screen model = findScreenByController("VideoRoomViewController");
		if (model == null) {
			TdLog.logError(this, "no video room screen for consult " + consultId);
			return;
		}
		Field2 idField = Field2.getFieldByName(model.hiddenFields, "consult_id");
		if (idField != null) {
			idField.text = consultId;
		}
		navigator.showModal(createScreen(model), null);
	}

	// ---------------------------------------------------------------------------------------
	// Alerts and dialogs

	public void showAlert(String title, String subtitle, String message, String cancelTitle, List<Field2> buttons,
			boolean cancelable, Runnable onDismiss) {
		showAlert(title, subtitle, message, cancelTitle, null, buttons, cancelable, onDismiss);
	}

	/**
	 * An alert with optional image, title, subtitle and message, one button per field (its action
	 * runs after the alert closes) and a cancel button. onDismiss runs when the user cancels.
	 */
	public void showAlert(String title, String subtitle, String message, String cancelTitle, String imageUri,
			List<? extends Field2> buttons, boolean cancelable, final Runnable onDismiss) {
		if (isFinishing()) {
			return;
		}
		dismissAlert(false);
		float density = getResources().getDisplayMetrics().density;
		int padding = Math.round(24 * density);

		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(padding, padding, padding, padding / 2);
		if (!TextUtils.isEmpty(imageUri)) {
			ImageView image = new ImageView(this);
			image.setAdjustViewBounds(true);
			content.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			loadImage(imageUri, image, null, true);
		}
		addAlertText(content, title, 20, true);
		addAlertText(content, subtitle, 16, true);
		addAlertText(content, message, 16, false);

		final AlertDialog alert = new AlertDialog.Builder(this).setView(content).setCancelable(cancelable).create();
		if (buttons != null) {
			for (final Field2 field : buttons) {
				Button button = new Button(this);
				button.setText(field.title);
				button.setOnClickListener(v -> {
					closeAlert(alert);
					runFieldAction(field, null);
				});
				content.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
		}
		if (!TextUtils.isEmpty(cancelTitle)) {
			Button cancel = new Button(this);
			cancel.setText(cancelTitle);
			cancel.setOnClickListener(v -> alert.cancel());
			content.addView(cancel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		alert.setOnCancelListener(d -> {
			closeAlert(alert);
			if (onDismiss != null) {
				onDismiss.run();
			}
		});
		alertDialog = alert;
		currentAlertTitle = title;
		alert.show();
	}

	private void addAlertText(LinearLayout content, String text, int sizeSp, boolean bold) {
		if (TextUtils.isEmpty(text)) {
			return;
		}
		TextView view = new TextView(this);
		view.setText(text);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
		if (bold) {
			view.setTypeface(Typeface.DEFAULT_BOLD);
		}
		view.setPadding(0, 0, 0, Math.round(8 * getResources().getDisplayMetrics().density));
		content.addView(view);
	}

	private void closeAlert(AlertDialog alert) {
		if (alertDialog == alert) {
			alertDialog = null;
			currentAlertTitle = null;
		}
		if (alert.isShowing()) {
			alert.dismiss();
		}
	}

	/**
	 * A button field runs its own listener, or else its action on the given screen (the top one
	 * when null).
	 */
	private void runFieldAction(Field2 field, BaseScreen screen) {
		if (field.clickActionListener != null) {
			field.clickActionListener.onAction(field);
			return;
		}
		BaseScreen target = screen != null ? screen : navigator.getTopScreen();
		if (field.action != null && target != null) {
			target.onFieldAction(field.action, field);
		}
	}

	public boolean isAlertShowing() {
		return alertDialog != null && alertDialog.isShowing();
	}

	/**
	 * Closes the alert without running its dismiss callback.
	 */
	public void dismissAlert(boolean animated) {
		AlertDialog alert = alertDialog;
		if (alert != null) {
			if (!animated && alert.getWindow() != null) {
				alert.getWindow().setWindowAnimations(0);
			}
			closeAlert(alert);
		}
	}

	/**
	 * A push that arrived while the app was open: its text, and a button for its action.
	 */
	public void showPushAlert(String text, JSONObject payload) {
		ArrayList<Field2> buttons = new ArrayList<>();
		if (payload != null) {
			final com.gardafen.members.sdk.data.Action action = ActionParser.parseAction(payload);
			if (action != null && action.type != null) {
				Field2 open = new Field2();
				open.title = SdkCore.sessionListener.getLocalizedString("View");
				open.action = action;
				buttons.add(open);
			}
		}
		showAlert(null, null, text, getString(android.R.string.cancel), buttons, true, null);
	}

	/**
	 * A dialog a screen defines: its plain fields are the text, its fields with an action or a
	 * listener are the buttons, which act on that screen.
	 */
	public void presentDialog(final BaseScreen screen, Dialog2 definition) {
		StringBuilder text = new StringBuilder();
		ArrayList<Field2> buttons = new ArrayList<>();
		for (final Field2 field : definition.getFields()) {
			if (field.action != null || field.clickActionListener != null) {
				Field2 button = new Field2();
				button.title = field.title;
				button.clickActionListener = f -> runFieldAction(field, screen);
				buttons.add(button);
			}
			else {
				String line = !TextUtils.isEmpty(field.title) ? field.title : field.text;
				if (!TextUtils.isEmpty(line)) {
					if (text.length() > 0) {
						text.append('\n');
					}
					text.append(line);
				}
			}
		}
		showAlert(null, null, text.toString(), null, buttons, false, null);
	}

	/**
	 * Shows the loading HUD, then opens the screen the action leads to with the request's
	 * parameters; the HUD goes once that screen is shown.
	 */
	public void showHud(BaseScreen nextScreen, String title, String message, Map<String, ?> params,
			com.gardafen.members.sdk.data.Action action, Field2 field) {
		setBusy(true);
		if (!TextUtils.isEmpty(title)) {
			showToast(message != null ? title + "\n" + message : title);
		}
		if (nextScreen == null) {
			setBusy(false);
			return;
		}
		java.util.HashMap<String, Object> values = new java.util.HashMap<>();
		if (params != null) {
			values.putAll(params);
		}
		navigator.pushScreenWithCallback(nextScreen, true, () -> setBusy(false), values);
		if (navigator.getTopScreen() != nextScreen) {
			setBusy(false);
		}
	}

	/**
	 * The dialog of options: title, message, a radio group and cancel/continue/OK buttons. Parts
	 * left without text, and buttons the caller gave nothing to do, are hidden when it first draws.
	 */
	public Dialog createDialog() {
		dismissDialog();
		final Dialog created = new Dialog(this);
		created.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		created.setContentView(R.layout.options_dialog);
		created.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		final View root = created.findViewById(R.id.dialogOptionsGroup).getRootView();
		root.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				root.getViewTreeObserver().removeOnPreDrawListener(this);
				int[] ids = {R.id.dialogTitle, R.id.dialogMessage, R.id.dialogCancelButton, R.id.dialogConfirmButton,
						R.id.dialogOkButton};
				for (int id : ids) {
					TextView view = (TextView) created.findViewById(id);
					if (TextUtils.isEmpty(view.getText()) || id != R.id.dialogTitle && id != R.id.dialogMessage && !view.hasOnClickListeners()) {
						view.setVisibility(View.GONE);
					}
				}
				return true;
			}
		});
		dialog = created;
		return created;
	}

	public void dismissDialog() {
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			dialog = null;
		}
	}

	public String getBuildNumber() {
		PackageInfo info = packageInfo(this);
		return info != null ? String.valueOf(info.versionCode) : "";
	}

	public String getVersionName(Context context) {
		PackageInfo info = packageInfo(context);
		return info != null && info.versionName != null ? info.versionName : "";
	}

	private static PackageInfo packageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		}
		catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	// ---------------------------------------------------------------------------------------
	// Images

	/**
	 * Loads the image off the main thread; a private image is asked for with the session's token.
	 * The bitmap goes into the view (if any), then to the callback.
	 */
	public void loadImage(final String url, final ImageView view, final ImageLoadCallback callback, final boolean isPublic) {
		imageExecutor.execute(() -> {
			Bitmap bitmap = null;
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				if (!isPublic && SdkCore.authToken != null) {
					connection.setRequestProperty("Authorization", "Bearer " + SdkCore.authToken);
				}
				try (InputStream in = connection.getInputStream()) {
					bitmap = BitmapFactory.decodeStream(in);
				}
				finally {
					connection.disconnect();
				}
			}
			catch (Exception e) {
				TdLog.logError(MainActivity.this, "image load failed for " + url + ": " + e.getMessage());
			}
			final Bitmap loaded = bitmap;
			getHandler().post(() -> {
				if (loaded == null) {
					if (callback != null) {
						callback.onFailure();
					}
					return;
				}
				if (view != null) {
					view.setImageBitmap(loaded);
				}
				if (callback != null) {
					callback.onBitmapLoaded(loaded);
				}
			});
		});
	}
}
