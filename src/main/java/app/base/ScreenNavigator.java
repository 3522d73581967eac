/*
 * Runs a stack of screens inside one inflated container: a push inflates the new screen's view
 * into the screen host and animates it in, a pop or an edge swipe animates the top screen out, and
 * most modal screens get a second navigator built inside the modal container that slides up from
 * the bottom. Every transition is driven by one shared progress value from 0 to 100. Each exiting
 * and entering view carries a TransitionTag with a start and end progress, and per-frame updates
 * turn progress into translation and alpha while the bar buttons, title, spacer and colors are
 * blended between the two top screens' chrome values. Push and pop return at once while
 * isAnimating or isNavigating is set, and the animator end handlers clear those flags, drop
 * hardware layers and change the stack. Timing setup runs in a fixed order:
 * computeAnimationTiming, then prepareExitAnimations, then prepareEnterAnimations, which starts
 * from the offset the exit pass leaves, then collectTransitionViews.
 */
package app.base;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.BaseActivity;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.SdkManager;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.FontStyle;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.SdkUtils;
import com.gardafen.members.sdk.views.FormFieldView2;
import com.gardafen.members.sdk.views.NavBarOverlayLayout;
import com.gardafen.members.sdk.views.OnActionListener;
import com.gardafen.members.sdk.views.TDImageButton;

import app.events.AppEvent;
import app.events.EventMapFactory;
import app.events.EventSource;

import app.ui.AccessibilityGuard;
import app.ui.ColorHelper;
import app.ui.FieldHost;
import app.ui.InteractionTracker;
import app.ui.FontStyles;
import app.ui.OAuthWebView;
import app.ui.SwipeSample;
import app.ui.TdLog;
import app.ui.ViewUtils;


import app.res.ColorRes2;
import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.StringIds;
import app.res.StyleAttrs;
import app.res.ViewIds;

import app.api.FieldsUpdateEvent;
import app.api.FlowData;

import app.screens.AgreementScreen;
import app.screens.ConsultDetailsScreen;
import app.screens.MessageCenterFragment;
import app.screens.ParallaxHeaderScreen;
import app.screens.VideoVisitFragment;

import app.cysarex.CysaRexScreen;


import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Stack;

/**
 * Implements SwipeSample.SampleListener so that onSample can prune stale samples from the touch
 * history that feeds swipe velocity; the same instance also owns the bar views found in its
 * inflated layout.
 */
public final class ScreenNavigator implements SwipeSample.SampleListener {
  /** The New Relic interactions of the screens pushed. */
  public static final InteractionTracker interactions = new InteractionTracker();

  /**
   * Always set, unlike activity below, which stays null when the host is not a MainActivity.
   */
  public BaseActivity hostActivity;
  /**
   * Hex of the identity hash; it appears only in log lines, to tell navigators apart.
   */
  public String instanceId;
  public OAuthWebView oauthWebView;
  /**
   * Non-null while a modal is up. The show methods set it and hideModalScreen clears it before its
   * slide-out starts, so hasModal is already false during that animation.
   */
  public BaseScreen modalScreen;
  public ImageView navBackground;
  FrameLayout modalContainer;
  View modalScrim;
  public View swipeZone;
  /**
   * Set while a push, pop or swipe animation runs; together with isNavigating it makes
   * pushScreenWithCallback and popScreen return without doing anything.
   */
  public boolean isAnimating;
  /**
   * Keyed by screen name, so a later save for a screen of the same name replaces the earlier map.
   */
  public HashMap<String, HashMap> savedFieldValues = new HashMap<>();
  /**
   * Views animating in: on a push the incoming screen's, on a pop or back swipe those of the
   * screen being revealed underneath.
   */
  ArrayList<View> currentViews;
  /**
   * Views animating out: on a push the outgoing screen's, on a pop or back swipe the top screen's.
   */
  ArrayList<View> previousViews;
  /**
   * Full transition length in milliseconds, set by computeAnimationTiming; swipe completions scale
   * it by the distance left, e.g. 390 ms for the last 30 points.
   */
  long transitionDuration;
  /**
   * Handed to SwipeSample.computeVelocity; it is this navigator.
   */
  private ScreenNavigator root = this;
  /**
   * Null for the top-level navigator; showModal sets it on the nested navigator it builds, which
   * uses it to reach the navigator holding its modal.
   */
  private ScreenNavigator parent;
  /**
   * Recent touch samples behind the swipe velocity.
   */
  private LinkedList<SwipeSample> touchHandlers = new LinkedList<>();
  private MainActivity activity;
  private View rootView;
  private RelativeLayout screenContainer;
  private RelativeLayout navBar;
  private NavBarOverlayLayout navBarOverlay;
  private FrameLayout screenHost;
  private LinearLayout titleBar;
  private View spacerView;
  private TDImageButton backButton;
  private TDImageButton backButtonClone;
  private TDImageButton closeButton;
  private TDImageButton secondCloseButton;
  private TDImageButton menuButton;
  private RelativeLayout inputBar;
  private TDImageButton micButton;
  /**
   * Set during a back swipe and cleared when its end animation finishes or it is cancelled.
   */
  private boolean isNavigating;
  /**
   * X of the ACTION_DOWN that began a side-menu drag on the home screen.
   */
  private float touchStartX;
  /**
   * Width of the left edge zone in pixels; a drag starting inside it has this width subtracted so
   * the menu begins moving from zero.
   */
  private int swipeThreshold;
  /**
   * Last non-null velocity from SwipeSample, read on ACTION_UP: above 10 opens the menu, below -10
   * closes it.
   */
  private float swipeDelta;
  /**
   * Menu width in pixels; a slow release decides open or closed against half of it.
   */
  private float swipeDistance;
  /**
   * Largest screen host height seen so far; getMaxHeight only ever raises it.
   */
  private int maxHeight;
  /**
   * Copy taken by saveNavBarParams and put back by restoreBackButton, so the restore must come
   * after a save.
   */
  private RelativeLayout.LayoutParams savedBarLayoutParams;
  /**
   * Reset on each push; updatePushProgress sets it after zeroing the outgoing content's alpha, so
   * that is done once per push.
   */
  private boolean previousHidden;
  /**
   * End progress of the last exiting view, as left by prepareExitAnimations.
   */
  private float hideThreshold;
  /**
   * Fraction of the transition at which enter windows begin, left by prepareExitAnimations for
   * prepareEnterAnimations.
   */
  private float startOffset;
  /**
   * Sum of per-view weights from computeAnimationTiming; every window length and delay is divided
   * by it, so more views give shorter slices.
   */
  private int totalWeight;
  /**
   * Distance in pixels a view travels while sliding in or out.
   */
  private float slideWidth;
  private int barMargin;
  private int edgeMargin;
  /**
   * Negative: minus the hidden-offset dimension, so a button translated by it sits off to the left
   * and one translated by its negation off to the right.
   */
  private int hiddenOffset;
  /**
   * Spacer weight currently applied to the bar; notifyTransitionState reports 1 minus it.
   */
  private float navProgress;
  /**
   * Both view lists merged for per-frame iteration; collectTransitionViews rebuilds it.
   */
  private ArrayList<View> transitionViews = new ArrayList<>();
  private Interpolator decelerateInterpolator = new DecelerateInterpolator();
  private Interpolator accelerateInterpolator = new AccelerateInterpolator();
  private Interpolator smoothInterpolator = new AccelerateDecelerateInterpolator();
  /**
   * Four weights, each clamped to 0..1, sent to the view-floats callback: stack depth, 1 minus the
   * spacer weight, and the shown fraction of the back button and of a close button.
   */
  private float[] colorWeights = new float[4];
  /**
   * Starting at -1 makes the first notifyTransitionState call see the button positions and spacer
   * weight as changed.
   */
  private float lastBackX = -1;
  private float lastHelpX = -1;
  private float lastCloseX = -1;
  private float lastProgress = -1;
  public ImageView logoView;
  public TextView titleText;
  private ImageView overlayLogo;
  /**
   * Shared by the show and hide title fades; each cancels a running one before starting.
   */
  private ValueAnimator titleAnimator;
  /**
   * The top is the visible screen. Entries must match screenHost's children one to one, since pops
   * remove the host child at index size minus 1.
   */
  public Stack<BaseScreen> screenStack = new Stack<>();
  /**
   * 100 means the top screen is fully in place and 0 that the screen below is fully revealed;
   * pushes run it upward, pops and back swipes downward.
   */
  float transitionProgress = 100.0f;

  /**
   * Inflates the navigator layout, adds it to the given parent, finds the bar views and wires the
   * button listeners. The activity field stays null for a host that is not a MainActivity, while
   * the listeners and the SdkCore.isReady branches below read it, so they assume such a host.
   */
  public ScreenNavigator(BaseActivity act, ViewGroup parent) {
    if (act instanceof MainActivity) {
      activity = (MainActivity) act;
    }
    this.hostActivity = act;
    instanceId = Integer.toHexString(this.hashCode());
    // Inflated with attachToRoot false so the lookups below run on the detached tree; it is added
    // to the parent further down.
    rootView = act.getLayoutInflater().inflate(LayoutIds.screenNavigator, parent, false);
    screenContainer = (RelativeLayout) rootView.findViewById(ViewIds.screenContainer);
    // Accessibility
    if (SdkCore.isReady) {
      screenContainer.setContentDescription(activity.getResources().getString(StringIds.screenContainerDescription));
    }
    screenHost = (FrameLayout) rootView.findViewById(ViewIds.screenHost);

    // Modal screen setup
    modalContainer = (FrameLayout) rootView.findViewById(ViewIds.modalContainer);

    modalScrim = rootView.findViewById(ViewIds.modalScrim);
    // Consumes every touch, so while the scrim is visible nothing reaches the screens under a
    // modal.
    modalScrim.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        return true;
      }
    });
    // Swallows clicks so they don't reach the screens below the modal.
    modalScrim.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
      }
    });
    // Keeps the scrim out of accessibility and focus traversal.
    modalScrim.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    modalScrim.setFocusable(false);
    navBar = (RelativeLayout) rootView.findViewById(ViewIds.navBar);
    // In debug mode the bar is collapsed to height 0 and gone; setupScreenMargins also leaves
    // margins alone in this mode.
    if (SdkManager.isDebugMode()) {
      navBar.getLayoutParams().height = 0;
      navBar.setVisibility(View.GONE);
    }
    if (SdkCore.isReady) {
      navBar.setContentDescription(activity.getString(StringIds.navBarDescription));
    }
    navBackground = (ImageView) rootView.findViewById(ViewIds.navBackground);
    menuButton = (TDImageButton) rootView.findViewById(ViewIds.menuButton);
    inputBar = (RelativeLayout) rootView.findViewById(ViewIds.inputBar);
    micButton = (TDImageButton) rootView.findViewById(ViewIds.micButton);
    backButton = (TDImageButton) rootView.findViewById(ViewIds.backButton);
    closeButton = (TDImageButton) rootView.findViewById(ViewIds.closeButton);
    secondCloseButton = (TDImageButton) rootView.findViewById(ViewIds.secondCloseButton);
    spacerView = rootView.findViewById(ViewIds.navSpacer);
    titleBar = (LinearLayout) rootView.findViewById(ViewIds.titleBar);
    logoView = (ImageView) rootView.findViewById(ViewIds.logo);
    titleText = (TextView) rootView.findViewById(ViewIds.titleText);
    overlayLogo = (ImageView) rootView.findViewById(ViewIds.overlayLogo);
    navBarOverlay = (NavBarOverlayLayout) rootView.findViewById(ViewIds.navBarOverlay);

    // setLetterSpacing exists only from API 21.
    if (Build.VERSION.SDK_INT >= 21) {
      titleText.setLetterSpacing(SdkUtils.getScaledTextSize(act));
    }

    parent.addView(rootView);

    // swipeZone is looked up inside setupSwipeListener, and loadDimensions fills the pixel sizes
    // that chrome offsets and slides use.
    setupSwipeListener();
    loadDimensions();

    ImageView mb;
    // With SdkCore.isReady the buttons get fixed identifier descriptions; otherwise a localized
    // spoken sentence, and the menu button also gets an AccessibilityGuard delegate.
    if (SdkCore.isReady && (mb = menuButton) != null) {
      mb.setContentDescription("_button_menu");
    } else if ((mb = menuButton) != null) {
      mb.setContentDescription(SdkCore.sessionListener.getLocalizedString("Menu Button. Double tap to open menu."));
      menuButton.setAccessibilityDelegate(new AccessibilityGuard());
    }
    // Outside the SDK runtime the menu button toggles the side menu, ignoring taps while the menu
    // animates and refreshing its content after a successful open; in the SDK runtime the button
    // is hidden.
    if (!SdkUtils.isSdkRuntime()) {
      menuButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (activity.sideMenu.isAnimating())
            return;
          if (activity.sideMenu.isOpen())
            activity.sideMenu.close(null);
          else if (activity.sideMenu.open())
            activity.refreshMenu();
        }
      });
    } else {
      menuButton.setVisibility(View.GONE);
    }
    if (SdkCore.isReady && (mb = backButton) != null) {
      mb.setContentDescription("_button_back");
    } else if ((mb = backButton) != null) {
      mb.setContentDescription(
              SdkCore.sessionListener.getLocalizedString("Back Button. Double tap to go back. Double tap and hold to return to start."));
    }
    // A tap that closes the keyboard does nothing else, and a top screen whose canGoBack is false
    // blocks it. Until the pref_alert_view flag is stored, outside the SDK runtime the tap shows
    // the start-over tip instead of popping; the tip's OK button stores the flag and pops.
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (SdkUtils.hideKeyboard(activity))
          return;
        if (screenStack.size() > 1 && !screenStack.peek().canGoBack())
          return;
        if (activity.keyboardVisible)
          activity.hideKeyboard();
        if (!SdkUtils.isSdkRuntime() && !SdkCore.getPrefBoolean("pref_alert_view", false)) {
          showBackHint();
        } else {
          popScreen(true, false, null);
        }
      }
    });
    // A long press offers to pop to the root; showStartOverAlert returns false, leaving the press
    // unconsumed, when it only closed the keyboard.
    backButton.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        if (activity.keyboardVisible)
          activity.hideKeyboard();
        return showStartOverAlert();
      }
    });
    if (SdkCore.isReady) {
      closeButton.setContentDescription("_button_close");
      secondCloseButton.setContentDescription("_button_close_type_2");
    } else {
      String buttonContentDescr = SdkCore.sessionListener.getLocalizedString("Close Button. Double tap to dismiss current screen.");
      closeButton.setContentDescription(buttonContentDescr);
      secondCloseButton.setContentDescription(buttonContentDescr);
    }
    // Both close buttons share one handler; configureScreenChrome decides which one is on screen.
    View.OnClickListener closeBtnListener = (view) -> onCloseButtonClicked(act, view);
    closeButton.setOnClickListener(closeBtnListener);
    secondCloseButton.setOnClickListener(closeBtnListener);
    // One Tab handler for all four bar buttons.
    View.OnKeyListener keyListener = (view, i, keyEvent) -> handleTabKey(view, i, keyEvent);
    menuButton.setOnKeyListener(keyListener);
    closeButton.setOnKeyListener(keyListener);
    secondCloseButton.setOnKeyListener(keyListener);
    backButton.setOnKeyListener(keyListener);
  }

  /**
   * Only FormFieldView2 entries change; other views keep their focus settings. Pushes take the
   * outgoing screen's fields out of the focus order and pops or modal dismissals put the new top
   * screen's back.
   */
  final void setFieldsFocusable(HashMap<String, View> fields, boolean focusable) {
    for (HashMap.Entry<String, View> entry : fields.entrySet()) {
      if (!(entry.getValue() instanceof FormFieldView2))
        continue;
      entry.getValue().setFocusable(focusable);
      entry.getValue().setFocusableInTouchMode(focusable);
    }
  }

  /**
   * For a ParallaxHeaderScreen on either side, the blur container first receives the tag of the
   * first content child found in one of the lists and joins that list, so it moves with that
   * child. Runs after both prepare passes, which set the tags being copied.
   */
  final void collectTransitionViews(BaseScreen incoming, BaseScreen existing) {
    transitionViews.clear();
    if (existing instanceof ParallaxHeaderScreen) {
      copyTagFromChild(existing.contentLayout, ((ParallaxHeaderScreen) existing).blurContainer);
    }
    if (incoming instanceof ParallaxHeaderScreen) {
      copyTagFromChild(incoming.contentLayout, ((ParallaxHeaderScreen) incoming).blurContainer);
    }

    transitionViews.addAll(currentViews);
    transitionViews.addAll(previousViews);
  }

  private void closeParentModal() {
    parent.dismissModal();
  }

  /**
   * Inside a nested navigator the parent holds the modal, so the top screen gets requestClose and
   * the parent dismisses the modal from its callback. At top level the SDK runtime finishes the
   * activity with the close transition; otherwise the tap acts as the system back key.
   */
  private void onCloseButtonClicked(BaseActivity act, View view) {
    TdLog.logInfo(this, " " + instanceId + " close button tapped");
    if (parent != null && parent.hasModal()) {
      if (screenStack.size() > 0 && screenStack.peek() != null) {
        screenStack.peek().requestClose(() -> closeParentModal());
      }
    } else {
      if (SdkUtils.isSdkRuntime()) {
        act.finish();
        act.overridePendingTransition(StyleAttrs.closeEnter, StyleAttrs.closeExit);
      } else {
        act.onBackPressed();
      }
    }
  }

  // Tab from a nav bar button skips the screen host and moves focus down instead.
  private static boolean handleTabKey(View view, int i, KeyEvent keyEvent) {
    // Tab with any modifier, such as Shift, keeps the default traversal.
    if (!keyEvent.hasNoModifiers())
      return false;
    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && i == KeyEvent.KEYCODE_TAB) {
      // When forward focus would land on the screen host container itself, focus moves downward
      // into its content instead, and returning true consumes the key.
      View next = view.focusSearch(View.FOCUS_FORWARD);
      if (next != null && next.getId() == ViewIds.screenHost) {
        View nextProper = view.focusSearch(View.FOCUS_DOWN);
        if (nextProper != null) {
          nextProper.requestFocus();
          return true;
        }
      }
    }
    return false;
  }

  /**
   * An empty listener makes the container take taps itself so they stop there; hideModalScreen
   * removes it when a screen reader is on.
   */
  final void setModalClickBlocker(boolean enable) {
    if (enable) {
      modalContainer.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        }
      });
    } else {
      modalContainer.setOnClickListener(null);
    }
  }

  /**
   * Video visit fragments are not put on the stack: the screen container is blocked from focus and
   * accessibility, and the fragment becomes the activity's videoFragment and receives
   * LAUNCH_VIDEO_ROOM with the current top screen as source. A video fragment already showing is
   * dismissed first and the swap runs in its dismiss callback; if it is already dismissing, the
   * new fragment is neither set nor notified.
   */
  private void launchVideoRoom(BaseScreen screen, FieldHost host) {
    if (screenStack.size() > 0) {
      Screen prev = screenStack.get(screenStack.size() - 1).screen;
      if (prev != null) {
        // The screen below may ask for an open dialog to be closed on any transition.
        if (prev.params.contains("TDScreenOptionDismissDialogOnTransition")) {
          activity.dismissDialog();
        }
      }
    }
    VideoVisitFragment frag = (VideoVisitFragment)screen;
    frag.bindActivity(activity);
    frag.navigator = this;
    frag.consultFieldHost = host;
    getScreenContainer().setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    getScreenContainer().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    // Built before any dismiss so the callback reports the screen that was on top at launch.
    HashMap eventProps = EventMapFactory.singletonMap(EventSource.FROM_CONTROLLER, screenStack.peek());
    if (hostActivity.videoFragment != null) {
      if (!hostActivity.videoFragment.isDismissing) {
        hostActivity.videoFragment.dismiss(new Runnable() {
          @Override
          public void run() {
            hostActivity.videoFragment = frag;
            screen.dispatchEvent(AppEvent.LAUNCH_VIDEO_ROOM, eventProps);
          }
        });
      }
    } else {
      hostActivity.videoFragment = frag;
      screen.dispatchEvent(AppEvent.LAUNCH_VIDEO_ROOM, eventProps);
    }
  }

  /**
   * Makes the first bar button at offset 0, checked in the order menu, back, close, second close,
   * the only focusable one, offset 0 meaning shown in place. When none is at 0 the focus flags
   * stay as they were; the isFocusable checks skip redundant setFocusable calls.
   */
  private void updateFocusability(BaseScreen screen) {
    //Focusability for TalkBack
    if (screen.menuButtonOffset == 0) {
      if (!menuButton.isFocusable())
        menuButton.setFocusable(true);
      if (backButton.isFocusable())
        backButton.setFocusable(false);
      if (closeButton.isFocusable())
        closeButton.setFocusable(false);
      if (secondCloseButton.isFocusable())
        secondCloseButton.setFocusable(false);
    } else if (screen.backButtonOffset == 0) {
      if (menuButton.isFocusable())
        menuButton.setFocusable(false);
      if (!backButton.isFocusable())
        backButton.setFocusable(true);
      if (closeButton.isFocusable())
        closeButton.setFocusable(false);
      if (secondCloseButton.isFocusable())
        secondCloseButton.setFocusable(false);
    } else if (screen.closeButtonOffset == 0) {
      if (menuButton.isFocusable())
        menuButton.setFocusable(false);
      if (backButton.isFocusable())
        backButton.setFocusable(false);
      if (!closeButton.isFocusable())
        closeButton.setFocusable(true);
      if (secondCloseButton.isFocusable())
        secondCloseButton.setFocusable(false);
    } else if (screen.secondCloseButtonOffset == 0) {
      if (menuButton.isFocusable())
        menuButton.setFocusable(false);
      if (backButton.isFocusable())
        backButton.setFocusable(false);
      if (closeButton.isFocusable())
        closeButton.setFocusable(false);
      if (!secondCloseButton.isFocusable())
        secondCloseButton.setFocusable(true);
    }
  }

  /**
   * A running refresh is always stopped. Enabling happens only for screens whose params carry the
   * pull-to-refresh option, so disabling on push and enabling on pop restores each screen's own
   * setting.
   */
  private void setRefreshEnabled(BaseScreen screen, boolean enabled) {
    if (screen.refreshTarget != null) {
      if (screen.refreshTarget.isRefreshing())
        screen.refreshTarget.setRefreshing(false);
      if (!enabled) {
        screen.refreshTarget.setRefreshEnabled(false);
      } else {
        if (screen.screen != null) {
          if (screen.screen.params.contains("TDScreenOptionPullToRefresh"))
            screen.refreshTarget.setRefreshEnabled(true);
        }
      }
    }
  }

  /**
   * Calls the view-floats callback only when a tracked input moved since the last call. Example:
   * the back button at translation 0 gives 1 - 0/hiddenOffset = 1, at hiddenOffset it gives 0; a
   * close button at -hiddenOffset gives 1 + (-1) = 0; a spacer weight of 0.6 gives 0.4.
   */
  private void notifyTransitionState() {
    if (SdkManager.getViewFloatsCallback() == null)
      return;

    boolean valueChanged = false;
    // Depth is 0 for the root navigator and 1 for a modal's; the cached value lives in SdkCore and
    // is shared across navigators.
    if (getStackDepth(0) != SdkCore.cachedScale) {
      SdkCore.cachedScale = getStackDepth(0);
      colorWeights[0] = SdkCore.cachedScale;
      valueChanged = true;
    }
    if (navProgress != lastProgress) {
      lastProgress = navProgress;
      colorWeights[1] = 1 - lastProgress;
      valueChanged = true;
    }
    if (backButton.getTranslationX() != lastBackX) {
      lastBackX = backButton.getTranslationX();
      colorWeights[2] = 1 - (lastBackX / hiddenOffset);
      valueChanged = true;
    }
    if (closeButton.getTranslationX() != lastHelpX) {
      lastHelpX = closeButton.getTranslationX();
      colorWeights[3] = 1 + (lastHelpX / hiddenOffset);
      valueChanged = true;
    }
    if (secondCloseButton.getTranslationX() != lastCloseX) {
      lastCloseX = secondCloseButton.getTranslationX();
      colorWeights[3] = 1 + (lastCloseX / hiddenOffset);
      valueChanged = true;
    }
    if (valueChanged) {
      // Each weight is clamped into 0..1 before sending, e.g. 1.2 becomes 1 and -0.3 becomes 0.
      for (int i = 0; i < colorWeights.length; i++) {
        if (colorWeights[i] > 1)
          colorWeights[i] = 1;
        else if (colorWeights[i] < 0)
          colorWeights[i] = 0;
      }
      SdkManager.getViewFloatsCallback().onResult(SdkCore.rootView, colorWeights);
    }
  }

  /**
   * refreshFonts calls this for a modal whose screen has no navigator, whose views were inflated
   * straight into the modal container.
   */
  private void applyFonts() {
    FontStyle.setFont((TextView) modalContainer.findViewById(ViewIds.modalHeaderText),
                      FontStyles.primary().inMedium());
    FontStyle.setFont((TextView) modalContainer.findViewById(ViewIds.modalBodyText), FontStyles.secondary().inMedium());
    FontStyle.setFont((TextView) modalContainer.findViewById(ViewIds.modalTitleText), FontStyles.secondary().inMedium());
    View divider = modalContainer.findViewById(ViewIds.modalDivider);
    ViewGroup.LayoutParams params = divider.getLayoutParams();
    params.height = activity.dimenPx(ColorRes2.modalDividerHeight);
    divider.setLayoutParams(params);
  }

  /**
   * Gives the target view the transition tag of the first tagged child of the parent and adds it
   * to the same transition list as that child.
   */
  private void copyTagFromChild(ViewGroup parent, View target) {
    // Stops at the first match, so one call adds the target to at most one list.
    if (target == null || parent == null || parent.getChildCount() == 0)
      return;

    for (int i = 0; i < parent.getChildCount(); i++) {
      View potentialChild = parent.getChildAt(i);
      Object tag = potentialChild.getTag();
      if (tag != null && currentViews.contains(potentialChild) || previousViews.contains(potentialChild)) {
        target.setTag(tag);
        if (currentViews.contains(potentialChild)) {
          currentViews.add(target);
        } else if (previousViews.contains(potentialChild)) {
          previousViews.add(target);
        }
        return;
      }
    }
  }

  /**
   * Reloads the dimension resources, reapplies every bar height, margin, size and icon, then
   * rebuilds the top screen's chrome and the bar layout. The stack must be non-empty because of
   * the peek passed to configureScreenChrome.
   */
  private void updateLayoutSizes() {
    loadDimensions();
    ViewGroup.LayoutParams params = navBar.getLayoutParams();
    params.height = activity.dimenPx(ColorRes2.navBarHeight);
    navBar.setLayoutParams(params);
    titleBar.setTranslationY(activity.dimenPx(ColorRes2.titleBarOffset));
    ViewGroup.MarginLayoutParams titleParams = (ViewGroup.MarginLayoutParams) titleBar.getLayoutParams();
    titleParams.height = activity.dimenPx(ColorRes2.titleBarHeight);
    titleBar.setLayoutParams(titleParams);

    ViewGroup.LayoutParams navBackgroundParams = navBackground.getLayoutParams();
    navBackgroundParams.height = activity.dimenPx(ColorRes2.navBackgroundHeight);
    navBackground.setLayoutParams(navBackgroundParams);

    ViewGroup.LayoutParams lp = swipeZone.getLayoutParams();
    lp.width = activity.dimenPx(ColorRes2.swipeZoneWidth);
    swipeZone.setLayoutParams(lp);

    backButton.setImageResource(DrawableIds.backIcon);
    ViewGroup.MarginLayoutParams bParams = (ViewGroup.MarginLayoutParams) backButton.getLayoutParams();
    bParams.leftMargin = activity.dimenPx(ColorRes2.navButtonMargin);
    bParams.topMargin = activity.dimenPx(ColorRes2.navButtonTopMargin);
    backButton.setLayoutParams(bParams);

    closeButton.setImageResource(DrawableIds.closeIcon);
    bParams = (ViewGroup.MarginLayoutParams) closeButton.getLayoutParams();
    bParams.rightMargin = activity.dimenPx(ColorRes2.navButtonMargin);
    bParams.topMargin = activity.dimenPx(ColorRes2.navButtonTopMargin);
    closeButton.setLayoutParams(bParams);

    secondCloseButton.setImageResource(DrawableIds.closeIconType2);
    bParams = (ViewGroup.MarginLayoutParams) secondCloseButton.getLayoutParams();
    bParams.width = activity.dimenPx(ColorRes2.closeButtonType2Size);
    bParams.height = activity.dimenPx(ColorRes2.closeButtonType2Size);
    secondCloseButton.setLayoutParams(bParams);

    menuButton.setImageResource(DrawableIds.menuIcon);
    bParams = (ViewGroup.MarginLayoutParams) menuButton.getLayoutParams();
    bParams.width = activity.dimenPx(ColorRes2.menuButtonWidth);
    bParams.height = activity.dimenPx(ColorRes2.menuButtonHeight);
    bParams.leftMargin = activity.dimenPx(ColorRes2.menuButtonLeftMargin);
    bParams.topMargin = activity.dimenPx(ColorRes2.menuButtonTopMargin);
    menuButton.setLayoutParams(bParams);

    // configureScreenChrome reads hiddenOffset and the margins just reloaded, so it has to follow
    // loadDimensions.
    configureScreenChrome(screenStack.peek());
    updateNavBarLayout();
  }

  /**
   * Tip shown by the back button until pref_alert_view is stored. The OK button takes the top
   * screen's bar color, falling back to lightBlue when that is empty or white.
   */
  private void showBackHint() {
    ArrayList<Field2> fields = new ArrayList<Field2>();
    Field2 field2 = new Field2();
    field2.title = SdkCore.sessionListener.getLocalizedString("Okay");
    field2.color = screenStack.peek().screen.barColor;
    if (field2.color.isEmpty() || field2.color.equals("white"))
      field2.color = "lightBlue";
    field2.image = "icn-ok";
    field2.clickActionListener = new OnActionListener() {
      @Override
      public void onAction(Field2 field) {
        activity.dismissAlert(true);
        SdkCore.putPrefBoolean("pref_alert_view", true);
        popScreen(true, false, null);
      }
    };
    fields.add(field2);

    activity.showAlert(SdkCore.sessionListener.getLocalizedString("Hold down the back button to start over"),
           SdkCore.sessionListener.getLocalizedString("HERE'S A TIP"),
           SdkCore.sessionListener.getLocalizedString("It's just that simple."),
           null,
           fields,
           false,
           null);
  }

  public void setTitle(String title, String barColor) {
    titleText.setText(title);
    titleText.setTextColor(ColorHelper.getNamedColor(hostActivity, barColor));
  }

  /**
   * Hooks a caller supplies to showWebViewModal; showWebViewModalForScreen uses only
   * onViewAttached and shouldOverrideUrl.
   */
  public interface WebViewCallbacks {
    public void onViewAttached(View modalView);
    public boolean shouldOverrideUrl(WebView v, String url);
    public void onPageFinished(View modalView, WebView v, String url);
    public void onPageStarted(View modalView, WebView v, String url);
  }

  /**
   * Inflates a web view modal into the modal container and loads the URL with JavaScript enabled.
   * The view is added on every call, but only a call made with no modal up sets a placeholder
   * BaseScreen as modalScreen, shows the scrim and installs the slide-in; later calls stack their
   * view with no animation.
   */
  public void showWebViewModal(String urlOrData, WebViewCallbacks callbacks) {
    if (urlOrData == null || urlOrData.isEmpty()) {
      return;  // No url/data == no show.
    }
    TdLog.logInfo(this, " " + instanceId + " showWebViewModal | " + screenStack.size());
    activity.transitionPending = false;
    // The layout is inflated unattached and then added to modalContainer, so the lookups below
    // search only this layout.
    View modalView = hostActivity.getLayoutInflater().inflate(LayoutIds.webViewModal, modalContainer, false);
    modalContainer.addView(modalView);
    // Callers get the view before its web view client is set.
    callbacks.onViewAttached(modalView);
    WebView webView = (WebView) modalView.findViewById(ViewIds.modalWebView);
    TextView titleText = (TextView) modalView.findViewById(ViewIds.modalTitleText);
    View progressBar = modalView.findViewById(ViewIds.modalProgress);

    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        progressBar.setVisibility(View.GONE);
        // A title already present is kept; otherwise the page title is used and, when a screen
        // reader is on and SdkCore is not ready, focus is announced on it.
        if (titleText.getText().toString().isEmpty()) {
          titleText.setText(view.getTitle());
          if (SdkCore.isScreenReaderEnabled() && !SdkCore.isReady)
            titleText.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        }
        callbacks.onPageFinished(modalView, view, url);
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        callbacks.onPageStarted(modalView, view, url);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        TdLog.logInfo(this, " webView loading url: " + url);

        return callbacks.shouldOverrideUrl(view, url);
      }
    });
    WebSettings webSettings = webView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webView.loadUrl(urlOrData);
    if (modalScreen != null)
      return;
    // A bare placeholder, so hasModal and the touch guards see a modal while the page is up.
    modalScreen = new BaseScreen();
    modalScrim.setVisibility(View.VISIBLE);

    // Hardware layer for the slide only; the end handler removes it.
    modalContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    // Screens underneath lose focus and are hidden from accessibility until hideModalScreen
    // restores them.
    getScreenContainer().setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    getScreenContainer().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

    // Waits for a layout so getHeight is real: the container starts one full height down and moves
    // to 0 over 250 ms while the scrim fades in, e.g. at fraction 0.4 a 1000 px container is 600
    // px down with scrim alpha 0.4. Tracking is off until the slide ends, and the listener removes
    // itself so later layouts do not restart it.
    modalContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
      @Override
      public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        ValueAnimator anim = ValueAnimator.ofFloat(modalContainer.getHeight(), 0f);
        anim.setDuration(250);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
          @Override
          public void onAnimationUpdate(ValueAnimator animator) {
            modalContainer.setTranslationY((float) animator.getAnimatedValue());
            modalScrim.setAlpha(animator.getAnimatedFraction());
          }
        });
        SdkCore.trackingEnabled = false;
        anim.start();
        anim.addListener(new Animator.AnimatorListener() {
          @Override
          public void onAnimationStart(Animator animator) {
          }

          @Override
          public void onAnimationEnd(Animator animator) {
            modalContainer.setLayerType(View.LAYER_TYPE_NONE, null);
            SdkCore.trackingEnabled = true;
          }

          @Override
          public void onAnimationCancel(Animator animator) {
          }

          @Override
          public void onAnimationRepeat(Animator animator) {
          }
        });
        modalContainer.removeOnLayoutChangeListener(this);
      }
    });
  }

  /**
   * Like showWebViewModal, but the given screen becomes modalScreen. Page start and finish are not
   * forwarded to the callbacks, and a finished page marks an AgreementScreen as scrolled to the
   * end.
   */
  public void showWebViewModalForScreen(String urlOrData, BaseScreen s, WebViewCallbacks callbacks) {
    if (urlOrData == null || urlOrData.isEmpty()) {
      return;  // No url/data == no show.
    }
    TdLog.logInfo(this, " " + instanceId + " showWebViewModal | " + screenStack.size());
    activity.transitionPending = false;
    View modalView = hostActivity.getLayoutInflater().inflate(LayoutIds.webViewModal, modalContainer, false);
    modalContainer.addView(modalView);
    callbacks.onViewAttached(modalView);
    WebView webView = (WebView) modalView.findViewById(ViewIds.modalWebView);
    TextView titleText = (TextView) modalView.findViewById(ViewIds.modalTitleText);
    View progressBar = modalView.findViewById(ViewIds.modalProgress);

    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        progressBar.setVisibility(View.GONE);
        if (titleText.getText().toString().isEmpty()) {
          titleText.setText(view.getTitle());
          if (SdkCore.isScreenReaderEnabled() && !SdkCore.isReady)
            titleText.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        }
        if (s instanceof AgreementScreen) {
          ((AgreementScreen) s).setScrolledToEnd(true);
        }
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        TdLog.logInfo(this, " webView loading url: " + url);

        return callbacks.shouldOverrideUrl(view, url);
      }
    });
    WebSettings webSettings = webView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webView.loadUrl(urlOrData);
    if (modalScreen != null)
      return;
    modalScreen = s;
    modalScrim.setVisibility(View.VISIBLE);

    modalContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    getScreenContainer().setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    getScreenContainer().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

    modalContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
      @Override
      public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        ValueAnimator anim = ValueAnimator.ofFloat(modalContainer.getHeight(), 0f);
        anim.setDuration(250);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
          @Override
          public void onAnimationUpdate(ValueAnimator animator) {
            modalContainer.setTranslationY((float) animator.getAnimatedValue());
            modalScrim.setAlpha(animator.getAnimatedFraction());
          }
        });
        SdkCore.trackingEnabled = false;
        anim.start();
        anim.addListener(new Animator.AnimatorListener() {
          @Override
          public void onAnimationStart(Animator animator) {
          }

          @Override
          public void onAnimationEnd(Animator animator) {
            modalContainer.setLayerType(View.LAYER_TYPE_NONE, null);
            SdkCore.trackingEnabled = true;
          }

          @Override
          public void onAnimationCancel(Animator animator) {
          }

          @Override
          public void onAnimationRepeat(Animator animator) {
          }
        });
        modalContainer.removeOnLayoutChangeListener(this);
      }
    });
  }

  public boolean hasModal() {
    return modalScreen != null;
  }

  /**
   * A modal with screen data gets the call instead of the stack's top; a placeholder modal without
   * screen data falls through to the top screen. Video fragments are skipped on both paths.
   */
  public void pauseTopScreen() {
    if (modalScreen != null && modalScreen.screen != null && !(modalScreen instanceof VideoVisitFragment)) {
      modalScreen.onPause();
    } else if (getTopScreen() != null && !(getTopScreen() instanceof VideoVisitFragment)) {
      getTopScreen().onPause();
    }
  }

  /**
   * Mirrors pauseTopScreen with onResume.
   */
  public void resumeTopScreen() {
    if (modalScreen != null && modalScreen.screen != null && !(modalScreen instanceof VideoVisitFragment)) {
      modalScreen.onResume();
    } else if (getTopScreen() != null && !(getTopScreen() instanceof VideoVisitFragment)) {
      getTopScreen().onResume();
    }
  }

  /**
   * Walks down nested modals and backs out one step in the innermost: it pops that navigator when
   * it holds more than one screen, otherwise asks the screen through requestBack and dismisses the
   * modal when it agrees. A modal whose screen has no navigator is dismissed at once. Requires a
   * modal to be up.
   */
  public void dismissToParent() {
    if (modalScreen.navigator == null) {
      dismissModal();
      return;
    }

    // Modal on modal.
    if (modalScreen.navigator.modalScreen != null) {
      modalScreen.navigator.dismissToParent();
      return;
    }

    if (modalScreen.navigator.getStackSize() > 1) {
      // Dismiss current modal screen back to prior screen on stack.
      modalScreen.navigator.popScreen(true, false, null);
    } else {
      modalScreen.requestBack(this::dismissModal);
    }
  }

  /**
   * Reapplies fonts to the title, each stacked screen and the modal, through its own navigator
   * when it has one, then rebuilds sizes through updateLayoutSizes.
   */
  public void refreshFonts() {
    FontStyle.setFont(titleText, FontStyles.secondary());
    for (BaseScreen s : screenStack) {
      s.refreshFonts();
    }
    if (modalScreen != null) {
      if (modalScreen.navigator != null) {
        modalScreen.navigator.refreshFonts();
      } else {
        applyFonts();
      }
    }
    updateLayoutSizes();
  }

  /**
   * Requires a non-empty stack; Stack.peek throws EmptyStackException otherwise.
   */
  public void refreshTopScreen() {
    //Top screen only
    screenStack.peek().refreshScreen();
  }

  /**
   * With a modal up, only the modal's navigator changes and this stack's fields are left as they
   * are. An empty stack changes nothing.
   */
  public void setFormFieldsInteractive(boolean interactive) {
    if (modalScreen != null) {
      if (modalScreen.navigator != null) {
        modalScreen.navigator.setFormFieldsInteractive(interactive);
      }
      return;
    }
    if (screenStack.size() == 0) {
      return;
    }
    for (Field2 f : screenStack.peek().screen.fields) {
      if (f.view != null && f.view instanceof FormFieldView2) {
        ((FormFieldView2) f.view).setInteractive(interactive);
      }
    }
  }

  /**
   * Only screens whose params carry the save option are recorded, under the screen's name.
   */
  private void saveFieldValues(BaseScreen s) {
    if (s.screen.params.contains("TDScreenOptionSaveFieldValues")) {
      savedFieldValues.put(s.screen.name, s.getFieldValues());
    }
  }

  /**
   * Overlay alpha blends the two screens' logo alphas by raw transitionProgress, not the eased
   * value: 0 and 1 at progress 30 give 0.3. When both are 0 the overlay is hidden.
   */
  private void updateNavOverlayAlpha(float bg, float logo) {
    if (bg > 0 || logo > 0) {
      navBarOverlay.setVisibility(View.VISIBLE);
    } else {
      navBarOverlay.setVisibility(View.GONE);
      return;
    }
    navBarOverlay.setAlpha(lerp(bg, logo, transitionProgress));
  }

  /**
   * Closes an open overlay menu on a screen that uses the nav bar overlay, before it is covered.
   */
  private void resetNavOverlay(BaseScreen s) {
    if (s.screen != null && s.screen.params.contains("TDScreenOptionNavBarOverlay")) {
      navBarOverlay.closeMenu();
    }
  }

  /**
   * With one screen the bar takes the top screen's chrome values directly. With two or more,
   * offsets, spacer weight, title margins and width, overlay alpha, button color and logo blend
   * are interpolated from the screen below to the top one on an ease-in-out curve of
   * transitionProgress. Example: progress 50 gives interpol 50, so a back button moving from
   * hiddenOffset to 0 sits at half of hiddenOffset.
   */
  private void updateNavBarLayout() {
    BaseScreen screen = screenStack.peek();
    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) spacerView.getLayoutParams();
    if (screenStack.size() < 2) {
      backButton.setTranslationX(screen.backButtonOffset);
      closeButton.setTranslationX(screen.closeButtonOffset);
      secondCloseButton.setTranslationX(screen.secondCloseButtonOffset);
      menuButton.setTranslationX(screen.menuButtonOffset);
      // The logo follows the menu button only when the activity has a brand logo.
      if (activity != null && activity.brandLogo != null) {
        logoView.setTranslationX(screen.menuButtonOffset);
      }

      navProgress = screen.spacerWeight;
      params.weight = screen.spacerWeight;
      spacerView.setLayoutParams(params);
      RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams) titleBar.getLayoutParams();
      titleParams.setMargins(screen.titleLeftMargin,
                             0,
                             screen.titleRightMargin,
                             0);
      // Factor 0 collapses the title to width 0; any other factor fills the space between the
      // margins.
      if (screen.titleWidthFactor == 0) {
        titleParams.width = 0;
      }
      else {
        titleParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
      }
      titleBar.setLayoutParams(titleParams);
      if (screen.getLogoAlpha() > 0) {
        navBarOverlay.setVisibility(View.VISIBLE);
        navBarOverlay.setAlpha(screen.getLogoAlpha());
      } else {
        navBarOverlay.setVisibility(View.GONE);
      }

      setButtonColors(screen.barColor);
      setLogoAlpha(screen.logoBlend);
    } else {
      BaseScreen prevScreen = screenStack.get(screenStack.size() - 2);
      float interpol = 100 * smoothInterpolator.getInterpolation(transitionProgress / 100.0f);
      backButton.setTranslationX(lerp(prevScreen.backButtonOffset,
                                      screen.backButtonOffset,
                                      interpol));
      closeButton.setTranslationX(lerp(prevScreen.closeButtonOffset,
                                      screen.closeButtonOffset,
                                      interpol));
      secondCloseButton.setTranslationX(lerp(prevScreen.secondCloseButtonOffset,
                                             screen.secondCloseButtonOffset,
                                             interpol));
      menuButton.setTranslationX(lerp(prevScreen.menuButtonOffset,
                                      screen.menuButtonOffset,
                                      interpol));
      if (activity != null && activity.brandLogo != null) {
        logoView.setTranslationX(lerp(prevScreen.menuButtonOffset,
                                      screen.menuButtonOffset,
                                      interpol));
      }
      navProgress = lerp(prevScreen.spacerWeight,
                         screen.spacerWeight,
                         interpol);

      params.weight = navProgress;
      spacerView.setLayoutParams(params);

      RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams) titleBar.getLayoutParams();
      int leftMargin = Math.round(lerp(prevScreen.titleLeftMargin,
                                       screen.titleLeftMargin,
                                       interpol));
      int rightMargin = Math.round(lerp(prevScreen.titleRightMargin,
                                        screen.titleRightMargin,
                                        interpol));
      // Room between the margins, e.g. 1080 - 48 - 48 = 984, scaled by each screen's factor: going
      // from factor 0 to 1 at interpol 50 gives 492.
      float maxWidth = rootView.getWidth() - leftMargin - rightMargin;
      titleParams.width = Math.round(lerp(maxWidth * prevScreen.titleWidthFactor,
                                          maxWidth * screen.titleWidthFactor,
                                          interpol));
      titleParams.setMargins(leftMargin,
                             0,
                             rightMargin,
                             0);

      // The width is changed on the existing params, so the parent is asked to lay out again for
      // it to take effect.
      titleBar.getParent().requestLayout();

      updateNavOverlayAlpha(prevScreen.getLogoAlpha(), screen.getLogoAlpha());

      setButtonColors(ColorHelper.blendColors(prevScreen.barColor, screen.barColor, interpol / 100.0f));
      setLogoAlpha(lerp(prevScreen.logoBlend, screen.logoBlend, interpol));
    }
    // Runs after every bar update so the view-floats callback follows the new positions.
    notifyTransitionState();
  }

  /**
   * Returns false without an alert when the call only closed the keyboard. Otherwise shows a
   * confirm alert whose OK pops to the root, discarding the screens between, and returns true.
   */
  public boolean showStartOverAlert() {
    if (SdkUtils.hideKeyboard(activity))
      return false;
    ArrayList<Field2> fields = new ArrayList<Field2>();
    Field2 field2 = new Field2();
    field2.title = SdkCore.sessionListener.getLocalizedString("Okay");
    field2.color = screenStack.peek().screen.barColor;
    if (field2.color.isEmpty() || field2.color.equals("white"))
      field2.color = "lightBlue";
    field2.image = "icn-ok";
    field2.clickActionListener = new OnActionListener() {
      @Override
      public void onAction(Field2 field) {
        activity.dismissAlert(true);
        popScreen(true, true, null);
      }
    };
    fields.add(field2);

    activity.showAlert(SdkCore.sessionListener.getLocalizedString("Start over?"),
               null,
               SdkCore.sessionListener.getLocalizedString("You will be sent all the way back to the start and all your changes will be discarded"),
               hostActivity.getString(android.R.string.cancel),
               fields,
               false,
               null);
    return true;
  }

  /**
   * Completes a back swipe released past the middle: progress runs down to 0, the screen below
   * ends fully shown, and the top screen is popped. The time is proportional to the distance left,
   * e.g. progress 30 takes 1300/100*30 = 390 ms; negative progress is clamped first so the
   * duration cannot be negative.
   */
  private void revertSwipeTransition() {
    if (transitionProgress < 0)
      transitionProgress = 0;

    long animDuration = (long)(transitionDuration / 100f * transitionProgress);
    BaseScreen previous = screenStack.get(screenStack.size() - 2);
    BaseScreen current = screenStack.peek();
    // The top screen is stopped before it starts leaving.
    current.onStop();

    ValueAnimator animator = ValueAnimator.ofFloat(transitionProgress, 0.0f);
    animator.setInterpolator(new LinearInterpolator());
    animator.setDuration(animDuration);
    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            transitionProgress = (float) animation.getAnimatedValue();
            updateTransitionFrame();
            updateTransitionColors(previous, current);
        }
    });
    animator.start();
    isAnimating = true;
    animator.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animator) {
      }

      @Override
      public void onAnimationEnd(Animator animator) {
        isAnimating = false;
        for (View view : currentViews) {
          view.setLayerType(View.LAYER_TYPE_NONE, null);
        }
        for (View view : previousViews) {
          view.setLayerType(View.LAYER_TYPE_NONE, null);
        }
        // The top screen's view is the last host child, at index stack size minus 1; this depends
        // on host children matching the stack one to one.
        View childToRemove = screenHost.getChildAt(getStackSize() - 1);
        screenHost.removeView(childToRemove);
        saveFieldValues(current);
        screenStack.pop();
        resetChildViews();
        setFieldsFocusable(screenStack.peek().views, true);
        screenStack.peek().dispatchEvent(AppEvent.POP_SCREEN, EventMapFactory.singletonMap(EventSource.FROM_CONTROLLER, current));

        screenStack.peek().scrollView.enableScrolling();

        setRefreshEnabled(screenStack.peek(), true);

        // Only the top-level navigator hands its scroll view to the side menu.
        if (parent == null && screenStack.peek().scrollView != null) {
          activity.sideMenu.scrollView = screenStack.peek().scrollView;
          activity.refreshMenu();
        }

        isNavigating = false;
      }

      @Override
      public void onAnimationCancel(Animator animator) {
      }

      @Override
      public void onAnimationRepeat(Animator animator) {
      }
    });
  }

  /**
   * With different background images, the lower screen's image is tinted toward white as progress
   * rises and is fully white from 45, e.g. progress 20 gives alpha round(20*5.6) = 112. The top
   * screen's image shows only above 55 and is hidden at or below it. When background colors
   * differ, the lower screen's background is set to their blend at progress/100.
   */
  final void updateTransitionColors(BaseScreen previous, BaseScreen current) {
    String cur = previous.screen.backgroundImage;
    String nxt = current.screen.backgroundImage;
    if (!cur.isEmpty() || !nxt.isEmpty()) {
      if (!cur.equalsIgnoreCase(nxt)) {
        if (previous.backgroundView != null) {
          if (!cur.isEmpty()) {
            if (transitionProgress < 45) {
              int alpha = Math.round(transitionProgress * 5.6f);
              int c = Color.argb(alpha, 255, 255, 255);
              previous.backgroundView.setColorFilter(c);
            } else {
              previous.backgroundView.setColorFilter(Color.argb(255, 255, 255, 255));
            }
          } else {
            previous.backgroundView.setColorFilter(Color.argb(255, 255, 255, 255));
          }
        }
        if (current.backgroundView != null) {
          if (!nxt.isEmpty()) {
            if (transitionProgress > 55) {
              int alpha = Math.round((55 - transitionProgress) * 5.6f);
              int c = Color.argb(alpha, 255, 255, 255);
              current.backgroundView.setColorFilter(c);
              if (current.backgroundView.getVisibility() != View.VISIBLE) {
                current.backgroundView.post(new Runnable() {
                  @Override
                  public void run() {
                    current.backgroundView.setVisibility(View.VISIBLE);
                  }
                });
              }
            } else {
              current.backgroundView.setVisibility(View.INVISIBLE);
            }
          } else {
            current.backgroundView.setVisibility(View.INVISIBLE);
          }
        }
      }
    }

    int backgroundCurrent = previous.backgroundColor;
    int backgroundNext = current.backgroundColor;
    if (backgroundCurrent != backgroundNext) {
      int backgroundBlend = ColorHelper.blendColors(backgroundCurrent, backgroundNext, transitionProgress / 100.f);
      previous.screenBackground.setBackgroundColor(backgroundBlend);
    }
  }

  /**
   * Finishes a push, animated or not. Incoming views get neutral transforms and the layers are
   * dropped, the incoming content and margins are restored, a start over empties the stack, the
   * caller's field values are merged, the incoming screen is shown with PUSH_SCREEN naming the
   * outgoing one, and every host child but the last is hidden.
   */
  final void completePush(BaseScreen previous, Runnable onDone, boolean alreadyDismissedKeyboard, HashMap<String, Object> fieldValues) {
    isAnimating = false;
    //Allow events to records again.
    SdkCore.trackingEnabled = true;
    //Just so we are sure these are neutral
    if (currentViews != null) {
      for (View view1 : currentViews) {
        view1.setTranslationX(0);
        view1.setTranslationY(0);
        view1.setAlpha(1);
        view1.setLayerType(View.LAYER_TYPE_NONE, null);
      }
    }
    if (previousViews != null) {
      for (View view : previousViews) {
        view.setLayerType(View.LAYER_TYPE_NONE, null);
      }
    }

    BaseScreen incoming = screenStack.peek();
    // A screen pushed with no fields had no entering view to show its content by, nor to set its
    // margins (its content below the bar) by.
    if (incoming.scrollView != null) {
      incoming.scrollView.getChildAt(0).setVisibility(View.VISIBLE);
    }
    setupScreenMargins(incoming);

    // Check if this is a start over. If so clear the stack.
    if (incoming.screen.progress == 0) {
      incoming.flowData = new FlowData();
      // A PIN entry screen on either side keeps its pending fields update through the reset.
      boolean keepFieldUpdates = (previous instanceof PinEntryScreen) || (incoming instanceof PinEntryScreen);
      if (!keepFieldUpdates) {
        incoming.fieldsUpdate = null;
      }

      // Leaves only the incoming screen on the stack and removes every host child except the last
      // one, which is the incoming view added last.
      screenStack.clear();
      screenStack.add(incoming);

      if (screenHost.getChildCount() > 1) {
        screenHost.removeViews(0, screenHost.getChildCount() - 1);
      }
    }

    // Merged after the start-over reset, so caller values survive it.
    if (fieldValues != null) {
      incoming.flowData.values.putAll(fieldValues);
    }

    resetScreenBackground(incoming);
    incoming.prepareShow();
    incoming.dispatchEvent(AppEvent.PUSH_SCREEN, EventMapFactory.singletonMap(EventSource.FROM_CONTROLLER, previous));
    if ((incoming.screen != null && incoming.screen.name != null && !incoming.screen.name.equals("VideoConsultRoom"))) {
      // The video consult room leaves the outgoing screen's fields focusable.
      setFieldsFocusable(previous.views, false);
    }
    previous.prepareHide();
    incoming.scrollView.enableScrolling();
    previous.scrollView.enableScrolling();

    if (parent == null && incoming.scrollView != null) {
      activity.sideMenu.scrollView = incoming.scrollView;
      activity.refreshMenu();
    }
    //Hide old screens
    for (int i = 0; i < screenHost.getChildCount()-1; i++) {
      screenHost.getChildAt(i).setVisibility(View.GONE);
    }
    // Clears the touch block set when the push began.
    activity.sideMenu.blockTouches = false;
    if (onDone != null) {
      // Posted so the callback runs after the current frame, outside the animator's end handler.
      activity.getMainView().post(onDone);
    }
  }

  /**
   * Per-frame step for pops and back swipes, where progress falls from 100 to 0 and each tag's
   * start is above its end. Outside its window a view is snapped: an exiting view is fully shown
   * before its window and invisible after it, an entering view invisible before and in place
   * after.
   */
  private void updateTransitionFrame() {
    if (screenStack.size() < 2) return;
    BaseScreen incoming = screenStack.peek();
      updateNavBarLayout();
      for (int i = 0; i < transitionViews.size(); i++) {
        View child = transitionViews.get(i);
        TransitionTag tag = (TransitionTag)child.getTag();
        if (transitionProgress > tag.startProgress || transitionProgress < tag.endProgress) {
          if (previousViews.contains(child) && transitionProgress < tag.startProgress) {
            child.setAlpha(0);
          } else if (currentViews.contains(child) && transitionProgress > tag.endProgress ) {
            child.setAlpha(0);
          } else if (currentViews.contains(child) && transitionProgress <= tag.endProgress) {
            child.setTranslationX(0);
            child.setAlpha(1);
          } else if (previousViews.contains(child) && transitionProgress >= tag.startProgress) {
            child.setAlpha(1);
            child.setTranslationX(0);
          }
          continue;
        }
        // Inside the window, time runs 0..100: for a window 50..22.73 at progress 36.4, (50 -
        // 36.4)/0.2727 is about 50. The decelerate curve turns 50 into 75, so an ANIM_FROM_LEFT
        // view sits a quarter slideWidth left with alpha 0.75.
        float duration = tag.startProgress - tag.endProgress;
        duration /= 100;
        float normDelta = tag.startProgress-transitionProgress;
        if (normDelta < 0) normDelta = 0;

        float time = normDelta/duration;

        switch (tag.type) {
          case ANIM_FROM_LEFT:
            time = 100*decelerateInterpolator.getInterpolation(time / 100.0f);
            child.setTranslationX(-slideWidth + lerp(0, slideWidth, time));
            child.setAlpha(lerp(0, 1, time));
            break;
          case ANIM_TO_RIGHT:
            time = 100*accelerateInterpolator.getInterpolation(time / 100.0f);
            child.setTranslationX(lerp(0, slideWidth, time));
            child.setAlpha(lerp(1, 0, time));
            break;
          default:
            break;
        }
      }

      // Once progress falls below the end of the last exit window, every exiting view is gone and
      // the top screen's content container is hidden.
      float hideHeader;
      if (previousViews.size() > 0) {
        hideHeader = ((TransitionTag)previousViews.get(previousViews.size()-1).getTag()).endProgress;
      } else {
        hideHeader = 100;
      }

      if (transitionProgress < hideHeader) {
        incoming.scrollView.getChildAt(0).setVisibility(View.INVISIBLE);
      } else {
        incoming.scrollView.getChildAt(0).setVisibility(View.VISIBLE);
      }
      incoming.updateProgress(transitionProgress);
  }

  /**
   * Bars showing the logo are white; others use the screen's background color.
   */
  private int getNavBarColor(BaseScreen screen) {
    if (screen.screen.params.contains("TDScreenOptionNavBarLogo")) {
      return Color.WHITE;
    } else {
      return screen.backgroundColor;
    }
  }

  /**
   * Per-frame step for pushes, where progress rises 0 to 100 and start is below end. Each window
   * is widened by 1.5 on both sides; outside it only an exiting view past its end is forced
   * invisible. Example: a window 38.64..65.91 at progress 52.27 gives time about 50, eased to 75,
   * so an ANIM_FROM_RIGHT view is a quarter slideWidth off with alpha 0.75.
   */
  void updatePushProgress() {
    if (screenStack.size() < 2) {
      return;
    }
    BaseScreen incoming = screenStack.peek();

    updateNavBarLayout();

    boolean screenColorUpdated = false;
      for (int i = 0; i < transitionViews.size(); i++) {
        View child = transitionViews.get(i);
        TransitionTag tag = (TransitionTag) child.getTag();
        if (transitionProgress < tag.startProgress-1.5f || transitionProgress > tag.endProgress + 1.5f) {
          if (previousViews.contains(child) && transitionProgress >= tag.endProgress) {
            child.setAlpha(0);
          }
          continue;
        }
        // The first entering view in its window reapplies the incoming margins, which track
        // progress for bar-less and parallax screens.
        if (!screenColorUpdated && currentViews.contains(child)) {
          screenColorUpdated = true;
          setupScreenMargins(incoming);
        }

        float duration = tag.endProgress - tag.startProgress;
        duration /= 100;
        float normDelta = transitionProgress - tag.startProgress;
        if (normDelta < 0)
          normDelta = 0;

        float time = normDelta / duration;
        switch (tag.type) {
          case ANIM_FROM_RIGHT:
            time = 100 * decelerateInterpolator.getInterpolation(time / 100.0f);
            child.setTranslationX(slideWidth - lerp(0, slideWidth, time));
            child.setAlpha(lerp(0, 1, time));
            break;
          case ANIM_FROM_BOTTOM:
            time = 100 * decelerateInterpolator.getInterpolation(time / 100.0f);
            // Views entering from below also travel bottomOffset, so they start lower by the part
            // of the bar margin not yet applied.
            child.setTranslationY(slideWidth + incoming.bottomOffset - lerp(0, slideWidth + incoming.bottomOffset, time));
            child.setAlpha(lerp(0, 1, time));
            break;
          case ANIM_TO_LEFT:
            time = 100 * accelerateInterpolator.getInterpolation(time / 100.0f);
            child.setTranslationX(-lerp(0, slideWidth, time));
            child.setAlpha(lerp(1, 0, time));
            break;
          case ANIM_TO_BOTTOM:
            time = 100 * accelerateInterpolator.getInterpolation(time / 100.0f);
            child.setTranslationY(lerp(0, slideWidth, time));
            child.setAlpha(lerp(1, 0, time));
            break;
          default:
            break;
        }
      }
    // Reveals the incoming content container, hidden when the push began, once progress passes the
    // first entering view's start.
    if (currentViews != null && currentViews.size() > 0 && transitionProgress > ((TransitionTag)currentViews.get(0).getTag()).startProgress
            && incoming.scrollView.getChildAt(0).getVisibility() == View.INVISIBLE) {
      incoming.scrollView.getChildAt(0).setVisibility(View.VISIBLE);
    }

    // Hide the previous screen's content once the exit animations are past their end.
    if (transitionProgress > hideThreshold && !previousHidden) {
      BaseScreen prev = screenStack.get(screenStack.size()-2);
      for (int i = 0; i < prev.contentLayout.getChildCount(); i++) {
        prev.contentLayout.getChildAt(i).setAlpha(0);
      }
      previousHidden = true;
    }
    incoming.updateProgress(transitionProgress);
  }

  /**
   * Copies the back button's margin params and its current drawable into a detached button that
   * restoreBackButton reads back.
   */
  private void cloneBackButton(TDImageButton button) {
    backButtonClone = new TDImageButton(activity);
    ViewGroup.LayoutParams lp = new ViewGroup.MarginLayoutParams((ViewGroup.MarginLayoutParams)button.getLayoutParams());
    backButtonClone.setLayoutParams(lp);
    Drawable current = button.getDrawable();
    backButtonClone.setImageDrawable(current);
  }

  /**
   * Handles a back swipe released before the middle: progress runs back up to 100 so the top
   * screen stays, at 13 ms per remaining point, e.g. 260 ms from 80. With nothing left it finishes
   * at once.
   */
  private void animateCompleteSwipe() {
    long time = (long) ((transitionDuration / 100f) * (100 - transitionProgress));
    if (time <= 0) {
      finishTransition();
      return;
    }
    BaseScreen previous = screenStack.get(screenStack.size() - 2);
    final BaseScreen current = screenStack.peek();
    ValueAnimator animator = ValueAnimator.ofFloat(transitionProgress, 100.0f);
    animator.setInterpolator(new LinearInterpolator());
    animator.setDuration(time);
    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        transitionProgress = (float)animation.getAnimatedValue();
        updateTransitionFrame();
        updateTransitionColors(previous, current);
      }
    });

    animator.start();
    isAnimating = true;

    animator.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animation) {
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        finishTransition();
      }

      @Override
      public void onAnimationCancel(Animator animation) {
      }

      @Override
      public void onAnimationRepeat(Animator animation) {
      }
    });
  }

  /**
   * Ends a back swipe that kept the top screen: layers are dropped, its scrolling, background
   * color and image come back, isNavigating clears, and the screen below, made visible on
   * ACTION_DOWN, is hidden again.
   */
  private void finishTransition() {
    isAnimating = false;
    for (View view : currentViews) {
      view.setLayerType(View.LAYER_TYPE_NONE, null);
    }
    for (View view : previousViews) {
      view.setLayerType(View.LAYER_TYPE_NONE, null);
    }
    BaseScreen incoming = screenStack.peek();
    incoming.scrollView.enableScrolling();
    incoming.prepareShow();
    incoming.screenBackground.setBackgroundColor(incoming.backgroundColor);
    if (incoming.backgroundView != null) {
      incoming.backgroundView.setVisibility(View.VISIBLE);
    }
    isNavigating = false;

    BaseScreen p = screenStack.get(screenStack.size() - 2);
    p.rootView.setVisibility(View.GONE);
  }

  private void refreshTopScreenIfNeeded() {
    if (!screenStack.isEmpty()) {
      // Lets the top screen refresh itself once a modal over it is gone.
      screenStack.peek().refreshAfterModal();
    }
  }

  /**
   * Maps a raw x to progress: left edge 100, right edge 0. On a 1080 px root, x = 270 gives 100 -
   * 270/10.8 = 75.
   */
  private float xToProgress(float f) {
    return 100 - (f / (rootView.getWidth() / 100f));
  }

  /**
   * Undoes slide transforms on the new top screen's content and secondary children after a pop;
   * requires a non-empty stack.
   */
  private void resetChildViews() {
    for (int i = 0; i < screenStack.peek().contentLayout.getChildCount(); i++) {
      View child = screenStack.peek().contentLayout.getChildAt(i);
      child.setAlpha(1);
      child.setTranslationX(0);
    }
    for (int i = 0; i < screenStack.peek().secondaryContainer.getChildCount(); i++) {
      View child = screenStack.peek().secondaryContainer.getChildAt(i);
      child.setAlpha(1);
      child.setTranslationX(0);
    }
  }

  private void loadDimensions() {
    // Called from the constructor and again by updateLayoutSizes.
    swipeThreshold = hostActivity.getResources().getDimensionPixelSize(ColorRes2.menuSwipeEdge);
    swipeDistance = hostActivity.getResources().getDimension(ColorRes2.menuWidth);
    slideWidth = hostActivity.getResources().getDimension(ColorRes2.slideDistance);
    barMargin = hostActivity.getResources().getDimensionPixelSize(ColorRes2.navButtonMargin);
    edgeMargin = hostActivity.getResources().getDimensionPixelSize(ColorRes2.titleEdgeMargin);
    hiddenOffset = -hostActivity.getResources().getDimensionPixelSize(ColorRes2.navButtonHiddenOffset);
  }

  /**
   * Tags the entering views with their enter animation ranges.
   */
  final void prepareEnterAnimations(boolean animate) {
    if (animate) {
      // The content container stays hidden until updatePushProgress reveals it.
      screenStack.peek().scrollView.getChildAt(0).setVisibility(View.INVISIBLE);
    }
    float totalOffset = startOffset;
    // Each entering view gets a window of 12/totalWeight, starting 5/totalWeight after the
    // previous one, the first at startOffset plus 10/totalWeight. With totalWeight 44 and
    // startOffset 12/44 the windows are 50..77.27, 61.36..88.64, 72.73..100 and 84.09..111.36; the
    // last overruns by 11.36, so all shift down to end at 100.
    float delay = 5f/totalWeight;
    float delta = 12f/totalWeight;
    totalOffset += 2 * delay;
    float maxProgress = 0;
    for (int i = 0; i < currentViews.size(); i++) {
      View view = currentViews.get(i);
      view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
      view.setAlpha(0);
      // A start-over screen enters from below, any other from the right; without animation views
      // only start invisible.
      if (animate) {
        if (screenStack.peek().screen.progress == 0) {
          view.setTranslationY(slideWidth);
        } else {
          view.setTranslationX(slideWidth);
        }

      }
      TransitionType type;
      maxProgress = totalOffset * 100;
      if (animate) {
        if (screenStack.peek().screen.progress == 0) {
          type = TransitionType.ANIM_FROM_BOTTOM;
        } else {
          type = TransitionType.ANIM_FROM_RIGHT;
        }
        maxProgress += delta*100;
        view.setTag(new TransitionTag(totalOffset*100, maxProgress, type));
      } else {
        // For a falling progress the window is mirrored as 100 minus each value, e.g. 50..22.73,
        // and the shift below moves them up so the last ends at 0.
        maxProgress += delta*100;
        type = TransitionType.ANIM_FROM_LEFT;
        view.setTag(new TransitionTag(100-totalOffset*100, 100-maxProgress, type));
      }
      totalOffset += delay;
    }
    // Shift all ranges back so the last animation ends within the transition.
    float extraPadding = maxProgress - 100;
    if (animate) {
      if (extraPadding > 0) {
        for (int i = 0; i < currentViews.size(); i++) {
          TransitionTag tag = (TransitionTag) currentViews.get(i).getTag();
          tag.startProgress -= extraPadding;
          tag.endProgress -= extraPadding;
        }
      }
    } else {
      extraPadding = -(100-maxProgress);
      if (extraPadding > 0) {
        for (int i = 0; i < currentViews.size(); i++) {
          TransitionTag tag = (TransitionTag)currentViews.get(i).getTag();
          tag.startProgress += (extraPadding);
          tag.endProgress += (extraPadding);
        }
      }
    }
  }

  /**
   * Tags the exiting views with their exit animation ranges.
   */
  final void prepareExitAnimations(boolean animate) {
    //Depending on type adjust views order
    if (screenStack.peek().screen.progress == 0) {
      Collections.reverse(previousViews);
    }

    // Exit windows are 6/totalWeight long and start 2/totalWeight apart after an initial
    // 4/totalWeight. With totalWeight 44 and three views: 9.09..22.73, 13.64..27.27, 18.18..31.82,
    // so hideThreshold becomes 31.82 and startOffset (10 + 6 - 4)/44 = 12/44. For a pop the first
    // window mirrors to 90.91..77.27.
    float advanceDelay = 2f/totalWeight;
    float duration = 6f/totalWeight;
    float initialDelay = advanceDelay*2f;
    float endProgress = 0;
    float totalOffset = initialDelay + 0;
    for (int i = 0; i < previousViews.size(); i++) {
      View view = previousViews.get(i);
      if (animate) {
        TransitionType type;
        if (screenStack.peek().screen.progress == 0) {
          type = TransitionType.ANIM_TO_BOTTOM;
        } else {
          type = TransitionType.ANIM_TO_LEFT;
        }
        float start = totalOffset*100;
        endProgress = start + 100*duration;
        view.setTag(new TransitionTag(start, endProgress, type));
      } else {
        float start = totalOffset*100;
        endProgress = 100 - (duration*100 + start);
        view.setTag(new TransitionTag(100 - start, endProgress, TransitionType.ANIM_TO_RIGHT));
      }
      totalOffset += advanceDelay; //Sequentially
    }
    // startOffset is produced here for the enter pass that has to follow.
    hideThreshold = endProgress;
    startOffset = totalOffset + duration - initialDelay;
  }

  /**
   * Sets up swipe handling on the transparent swipe zone.
   */
  private void setupSwipeListener() {
    swipeZone = rootView.findViewById(ViewIds.swipeZone);
    swipeZone.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // During a video visit the fragment gets the touches.
        if (SdkCore.isVideoMode) {
          if (activity.videoFragment != null) {
            return false;
          }
        }

        if (navBarOverlay.isMenuOpen()) {
          return false;
        }

        // On the home screen outside the SDK runtime the zone drags the side menu instead of
        // swiping back; this is off while the menu is disabled, a modal is up or an animation
        // runs.
        if (isHomeScreen() && !SdkUtils.isSdkRuntime()) {
          if (!MainActivity.menuEnabled || modalScreen != null || isAnimating) {
            return false;
          }
          Float speed = SwipeSample.computeVelocity(event, touchHandlers, root, SdkCore.defaultFontSize);
          // Save swipe velocity to pass to event handler upon release
          if (speed != null) {
            swipeDelta = speed;
          }

          if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchStartX = event.getX();

            if (!activity.sideMenu.isOpen()) {
              activity.refreshMenu();
            }

            screenStack.peek().scrollView.settleAtCurrentPosition();

          } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (activity.sideMenu.blockTouches) {
              return false;
            }

            // A drag that began inside the edge zone has the zone width subtracted: start 20, a 40
            // px zone and raw x 100 drag by 40.
            if (touchStartX < swipeThreshold && !activity.sideMenu.isOpen()) {
              activity.sideMenu.drag(event.getRawX() - touchStartX - swipeThreshold);
            } else {
              activity.sideMenu.drag(event.getRawX() - touchStartX);
            }
            screenStack.peek().scrollView.settleAtCurrentPosition();

          } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (activity.sideMenu.blockTouches) {
              activity.sideMenu.blockTouches = false;
              return false;
            }

            // Quick swipe events.
            if (swipeDelta > 10) {
              activity.sideMenu.open();
            } else if (swipeDelta < -10) {
              activity.sideMenu.close(null);
            } else {
              // A slow release closes the menu when minus its offset exceeds half the menu width,
              // e.g. 160 against 150 for a 300 px menu, and opens it otherwise.
              if (-activity.sideMenu.getOffset() > Math.round(swipeDistance / 2f)) {
                activity.sideMenu.close(null);
              } else {
                activity.sideMenu.open();
              }
            }
            activity.sideMenu.setDragging(false);
          } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            activity.sideMenu.close(null);
          } else {
            return false;
          }

          return true;
        } else if (isAnimating || screenStack.size() <= 1 || modalScreen != null) {
          return false;//One screen on the stack, don't allow interception
        }

        BaseScreen previous = screenStack.get(screenStack.size() - 2);
        final BaseScreen current = screenStack.peek();

        // ACTION_DOWN sets up a pop-style transition: views are tagged for falling progress, the
        // screen below is made visible and progress jumps straight to the finger. A touch that
        // only closes the keyboard starts nothing.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

          if (SdkUtils.hideKeyboard(hostActivity)) {
            return false;
          }

          isNavigating = true;
          // Roles as in popScreen: the screen below enters and the top screen exits.
          currentViews = previous.getTransitionViews();
          previousViews = current.getTransitionViews();
          computeAnimationTiming();
          prepareExitAnimations(false);
          prepareEnterAnimations(false);

          collectTransitionViews(current, previous);
          previous.scrollView.disableScrolling();
          current.scrollView.disableScrolling();

          previous.rootView.setVisibility(View.VISIBLE);
          transitionProgress = xToProgress(event.getRawX());

          updateNavBarColor(previous);
          updateTransitionFrame();
          // The top screen's background goes transparent while it moves.
          current.screenBackground.setBackgroundColor(Color.TRANSPARENT);
          updateTransitionColors(previous, current);
          current.onHide();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
          // Moves follow the finger only while the top screen allows going back.
          if (screenStack.size() > 1) {
            if (screenStack.peek().canGoBack()) {
              isNavigating = true;
              transitionProgress = xToProgress(event.getRawX());
              hostActivity.hideKeyboard();
              updateTransitionFrame();
              updateTransitionColors(previous, current);
            }
          }
        } else if (event.getAction() == MotionEvent.ACTION_UP ||
                   event.getAction() == MotionEvent.ACTION_CANCEL) {
          // Progress below 50, the finger past the middle, completes the pop; otherwise the top
          // screen animates back into place.
          if (transitionProgress < 50.0f) {
            revertSwipeTransition();
          } else {
            animateCompleteSwipe();
          }
        } else {
          return false;
        }

        return true;
      }
    });
  }

  /**
   * Counts parent links up to the root: 0 at top level, 1 in a modal's navigator, 2 in a modal
   * opened from that.
   */
  private int getStackDepth(int x) {
    if (parent == null)
      return x;
    else
      return parent.getStackDepth(x + 1);
  }

  /**
   * Crossfade over one 0..1 value: below 0.5 the title fades out, 0.25 giving title alpha 0.5;
   * from 0.5 the title is hidden and the overlay logo fades in, 0.75 giving logo alpha 0.5.
   */
  private void setLogoAlpha(float alpha) {
    if (alpha == 0) {
      overlayLogo.setVisibility(View.GONE);
      titleBar.setAlpha(1);
    } else if (alpha < 0.5) {
      overlayLogo.setVisibility(View.GONE);
      titleBar.setAlpha(1 - alpha * 2);
    } else {
      overlayLogo.setVisibility(View.VISIBLE);
      overlayLogo.setAlpha(alpha * 2 - 1);
      titleBar.setAlpha(0);
    }
  }

  public static int getScreenLayoutRes(BaseScreen screen) {
    // a chat's prompt (its footer) stays at the bottom under the bubbles
    boolean fixedFooter = screen instanceof ChatPromptScreen || screen.screen != null && screen.screen.params.contains("TDScreenOptionStickyFooter");

    int layoutId;
    if (SdkUtils.isSdkRuntime()) {
      layoutId = LayoutIds.sdkScreen;
    } else {
      layoutId = LayoutIds.screen;
    }
    if (fixedFooter) layoutId = LayoutIds.stickyFooterScreen;
    return layoutId;
  }

  public void dismissModal() {
    dismissModalAnimated(true);
  }

  /**
   * Undoes transition effects on a screen: a solid background color and its image shown with no
   * color filter.
   */
  public void resetScreenBackground(BaseScreen incoming) {
    incoming.screenBackground.setBackgroundColor(incoming.backgroundColor);
    if (incoming.backgroundView != null) {
      incoming.backgroundView.setVisibility(View.VISIBLE);
    }
    if (incoming.backgroundView != null) {
      incoming.backgroundView.setColorFilter(Color.TRANSPARENT);
    }
  }

  public void dismissModalAnimated(boolean animated) {
    hideModalScreen(animated, null);
  }

  public void setTitleColorless() {
  }

  /**
   * Clears modalScreen and gives focus and accessibility back to the screens underneath before the
   * slide-out. Animated: the container moves down its height over 250 ms while the scrim fades,
   * then views are removed and the top screen gets MODAL_DISMISSED when no video is active, or a
   * video fragment is told the modal's name. Unanimated, all happens at once and MODAL_DISMISSED
   * always goes to the top screen; the callback then runs before refreshAfterModal.
   */
  public void hideModalScreen(boolean animated, Runnable onCloseCallback) {
    if (modalScreen == null) {
      return;
    }
    TdLog.logInfo(this, " " + instanceId + " hideModalScreen | " + screenStack.size());

    String modalName = null;
    if (modalScreen.screen != null) {
      modalName = modalScreen.screen.name;
    }
    modalScreen.onHide();

    // Built before modalScreen is cleared, so the event still names the modal.
    HashMap modalInfo = EventMapFactory.singletonMap(EventSource.FROM_CONTROLLER, modalScreen);
    modalScreen = null;
    if (activity != null) {
      activity.transitionPending = false;
    }
    getScreenContainer().setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
    getScreenContainer().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
    if (animated) {
      modalContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
      ValueAnimator anim = ValueAnimator.ofFloat(0, modalContainer.getHeight());
      anim.setDuration(250);
      anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animator) {
          modalContainer.setTranslationY((float) animator.getAnimatedValue());
          modalScrim.setAlpha(1-animator.getAnimatedFraction());
        }
      });
      anim.start();
      final String capturedModalName = modalName;
      SdkCore.trackingEnabled = false;
      anim.addListener(new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {
        }

        @Override
        public void onAnimationEnd(Animator animator) {
          modalContainer.removeAllViews();
          modalScrim.setVisibility(View.GONE);
          modalContainer.setLayerType(View.LAYER_TYPE_NONE, null);
          if (!SdkCore.isVideoMode && activity.videoFragment == null) {
            setFieldsFocusable(screenStack.peek().views, true);
            screenStack.peek().dispatchEvent(AppEvent.MODAL_DISMISSED, modalInfo);
          } else if (activity.videoFragment != null) {
            activity.videoFragment.onModalDismissed(capturedModalName);
          }
          notifyTransitionState();
          SdkCore.trackingEnabled = true;
          if (onCloseCallback != null) {
            onCloseCallback.run();
          }
          refreshTopScreenIfNeeded();
        }

        @Override
        public void onAnimationCancel(Animator animator) {
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }
      });
    } else {
      modalContainer.setTranslationY(modalContainer.getHeight());
      modalContainer.removeAllViews();
      modalScrim.setVisibility(View.GONE);
      screenStack.peek().dispatchEvent(AppEvent.MODAL_DISMISSED, modalInfo);
      if (onCloseCallback != null) {
        onCloseCallback.run();
      }
      refreshTopScreenIfNeeded();
    }
    if (SdkCore.isScreenReaderEnabled()) {
      setModalClickBlocker(false);
    }
  }

  /**
   * Dismisses modal screen
   * @param callback callback when modal screen is dismissed
   */
  public void dismissModalWithCallback(Runnable callback) {
    hideModalScreen(true, callback);
  }

  /**
   * Fades the title over 250 ms and only then sets it GONE; without animation it is gone at once.
   */
  public void hideTitleAnimated(boolean animated) {
    if (animated) {
      if (titleAnimator != null && titleAnimator.isRunning()) {
        titleAnimator.cancel();
      }
      titleAnimator = ValueAnimator.ofFloat(1, 0);
      titleAnimator.setDuration(250);
      titleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
          titleText.setAlpha((float)animation.getAnimatedValue());
        }
      });
      titleAnimator.start();

      titleAnimator.addListener(new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
          titleText.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
      });
    } else {
      titleText.setVisibility(View.GONE);
    }
  }

  public void showMessage(String msg) {
    hostActivity.showToast(msg);
  }

  /**
   * Adds a screen with no animation: inflates its layout into the host, binds it to this navigator
   * and puts it on the stack. showModal uses it for the modal's first screen.
   */
  public void attachScreenView(BaseScreen screen) {
    int layoutResId = getScreenLayoutRes(screen);

    View screenView = hostActivity.getLayoutInflater().inflate(layoutResId, null);
    screenHost.addView(screenView);
    screen.attachTo(this, screenView);

    // Accessibility
    if (SdkCore.isReady && layoutResId != LayoutIds.stickyFooterScreen && screenView != null) {
      screenView.setContentDescription(hostActivity.getResources().getString(StringIds.screenDescription));
    }

    screenStack.add(screen);
  }

  /**
   * Ignored while a modal is up. A video fragment goes to launchVideoRoom; any other modal gets a
   * nested ScreenNavigator in the modal container with this as parent, is bound, colored and given
   * margins, then SlideInLayoutListener slides it up after layout. The fields host keeps its
   * loading state until the slide ends.
   */
  public void showModal(BaseScreen modal, FieldsUpdateEvent fieldsData) {
    if (null == modal) return;
    if (modalScreen != null) return; // Already showing modal screen.

    TdLog.logInfo(this, " "+instanceId + " showModalScreen: " + modal.screen.name + " | " + modal.screen.osController + " | " + screenStack.size());

    FieldHost fieldHost = (modal.fieldsUpdate != null) ? modal.fieldsUpdate.hostRef.get() : null;

    navBarOverlay.closeMenu();

    if (modal instanceof VideoVisitFragment) {
      launchVideoRoom(modal, fieldHost);
    } else {
      ScreenNavigator modalNavigator = new ScreenNavigator(hostActivity, modalContainer);
      modalNavigator.parent = this;
      modalNavigator.attachScreenView(modal);
      // The host was captured above from the modal's previous fieldsUpdate, before fieldsData
      // replaces it here.
      if (fieldsData != null) {
        modal.flowSource = fieldsData.source;
        modal.fieldsUpdate = fieldsData;
      }
      modal.bindScreen(modal.screen);
      modalNavigator.applyBackgroundFromConfig(modal.screen);
      modalNavigator.resetScreenBackground(modal);
      modalNavigator.setupScreenMargins(modal);

      modalScreen = modal;
      modalScrim.setVisibility(View.VISIBLE);
      modalContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
      if (activity != null) {
        activity.transitionPending = false;
      }
      getScreenContainer().setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
      getScreenContainer().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

      modal.prepareShow();
      View.OnLayoutChangeListener li = new app.base.SlideInLayoutListener(this, modal, fieldHost);
      modalContainer.addOnLayoutChangeListener(li);
    }
  }

  /**
   * Slides the modal container in once it has been laid out.
   */
  private static final class SlideInLayoutListener implements View.OnLayoutChangeListener {
    private final ScreenNavigator screenNavigator;
    private final BaseScreen modal;
    private final FieldHost fieldHost;

    public SlideInLayoutListener(ScreenNavigator screenNavigator, BaseScreen modal, FieldHost fieldHost) {
      this.screenNavigator = screenNavigator;
      this.modal = modal;
      this.fieldHost = fieldHost;
    }

    @Override
    public void onLayoutChange(
        View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
      // From one container height to 0 over 250 ms, scrim alpha following the fraction; tracking
      // stays off until the end.
      ValueAnimator anim = ValueAnimator.ofFloat(screenNavigator.modalContainer.getHeight(), 0f);
      anim.setDuration(250);
      anim.addUpdateListener(
          new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
              screenNavigator.modalContainer.setTranslationY((float) animator.getAnimatedValue());
              screenNavigator.modalScrim.setAlpha(animator.getAnimatedFraction());
            }
          });
      SdkCore.trackingEnabled = false;
      anim.start();
      anim.addListener(
          new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {}

            @Override
            public void onAnimationEnd(Animator animator) {
              screenNavigator.modalContainer.setLayerType(View.LAYER_TYPE_NONE, null);
              SdkCore.trackingEnabled = true;
              if (fieldHost != null) {
                fieldHost.hideLoading();
              }
            }

            @Override
            public void onAnimationCancel(Animator animator) {}

            @Override
            public void onAnimationRepeat(Animator animator) {}
          });
      // prepareShow runs again after layout; showModal already called it once.
      modal.prepareShow();
      screenNavigator.modalContainer.removeOnLayoutChangeListener(this);
    }
  }

  public boolean isBusy() {
    // activity must be set, which holds for a MainActivity host.
    return this.isNavigating || this.isAnimating || activity.sideMenu.isAnimating();
  }

  public boolean isHomeScreen() {
    // Requires a non-empty stack, since peek throws on an empty one.
    return screenStack.peek().screen.params.contains("TDScreenOptionIsHome");
  }

  public void showTitleAnimated(boolean animated) {
    // Cancel comes first because cancelling a running fade-out runs its end handler, which sets
    // the title GONE; the visibility set below then wins.
    if (titleAnimator != null && titleAnimator.isRunning()) {
      titleAnimator.cancel();
    }
    titleText.setVisibility(View.VISIBLE);
    titleText.setAlpha(1);
    if (!animated) {
      return;
    }

    titleAnimator = ValueAnimator.ofFloat(0, 1);
    titleAnimator.setDuration(250);
    titleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        titleText.setAlpha((float)animation.getAnimatedValue());
      }
    });
    titleAnimator.start();
  }

  public boolean isActiveController() {
    return this == activity.navigator;
  }

  /**
   * Progress is in percent and clamped to 0..100: lerp(0, 200, 25) = 50 and lerp(0, 200, 130) =
   * 200.
   */
  public static float lerp(float start, float end, float progress) {
    if (progress > 100) {
      progress = 100;
    } else if (progress < 0) {
      progress = 0;
    }

    return start + (end - start) / 100f * progress;
  }

  public void pushScreen(BaseScreen screen, boolean useTransition) {
    pushScreenWithCallback(screen, useTransition, null, null);
  }

  public void setNavBarVisibility(int p) {
    // Only the title bar changes; the bar buttons keep their visibility.
    titleBar.setVisibility(p);
  }

  public TDImageButton getMicButton() {
    return micButton;
  }

  public RelativeLayout getInputBar() {
    return inputBar;
  }

  public void setInputVisibility(int visibility) {
    inputBar.setVisibility(visibility);
  }

  public void setHomeEnabled(boolean enabled) {
    menuButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    menuButton.setEnabled(enabled);
  }

  /**
   * Pushes the screen onto the stack
   * @param s screen to be pushed
   * @param useTransition whether to animate the push
   * @param onVisibleCallback run once the screen is shown
   * @param fieldValues extra values added to the screen's flow data
   */
  public void pushScreenWithCallback(
      BaseScreen s,
      boolean useTransition,
      Runnable onVisibleCallback,
      HashMap<String, Object> fieldValues) {
    // Dropped, not queued, while another transition runs.
    if (isAnimating || isNavigating) {
      return;
    }
    if (s == null) {
      return;  // Nothing to push.
    }
    // The side menu closes and ignores touches until completePush clears the block.
    activity.sideMenu.close(null);
    activity.sideMenu.blockTouches = true;

    TdLog.logInfo(this,
            " " + instanceId + " pushViewController: " + s.screen.name + " | " + s.screen.osController + " | " +
            screenStack.size());
    // the New Relic interaction of showing it, ended once it is shown (BaseScreen.onShown)
    interactions.beginInteraction(s.screen.name);

    // Captured before fieldsUpdate is reassigned below, so a screen starting a new flow still
    // clears its host's loading state.
    FieldHost fieldHost = ((s.fieldsUpdate != null) ? s.fieldsUpdate.hostRef.get() : null);

    if (activity != null) {
      activity.sideMenu.navigateToScreen(s.screen.name);
    }
    if (s instanceof VideoVisitFragment) {
      launchVideoRoom(s, fieldHost);
      return;
    }

    isAnimating = true;
    SdkCore.trackingEnabled = false;

    int layoutResId = getScreenLayoutRes(s);
    // Inflated against the host for layout params but not attached; it is added just below.
    final View screenView = hostActivity.getLayoutInflater().inflate(layoutResId, (ViewGroup) screenHost, false);

    if (SdkCore.isReady && layoutResId != LayoutIds.stickyFooterScreen && screenView != null) {
      screenView.setContentDescription(hostActivity.getResources().getString(StringIds.screenDescription));
    }

    screenHost.addView(screenView);
    // Still the top, since s is added later; the flowSource merge below reads it through peek.
    BaseScreen previous = screenStack.peek();
    setRefreshEnabled(previous, false);
    resetNavOverlay(previous);
    s.attachTo(this, screenView);

    // A new flow starts empty; otherwise it inherits the outgoing screen's form values, its fields
    // update and, when set, its flow source.
    if (s.screen.params.contains("TDScreenOptionStartNewFlow")) {
      s.flowData = new FlowData();
      s.fieldsUpdate = null;
    } else {
      FlowData newFlow = previous.buildFormData();
      s.fieldsUpdate = previous.fieldsUpdate;
      if (previous.flowSource != null) {
        newFlow.mergeFrom(screenStack.peek().flowSource);
      }
      s.flowData = newFlow;
    }

    // Check if this is a start over.
    if (s.screen.progress == 0) {
      s.flowData = new FlowData();
      // Start over: empty flow data again, and the fields update is dropped unless a PIN entry
      // screen is on either side.
      boolean keepFieldUpdates = (s instanceof PinEntryScreen) || (previous instanceof PinEntryScreen);
      if (!keepFieldUpdates) {
        s.fieldsUpdate = null;
      }
    }
    s.bindScreen(s.screen); // Set screen data, the flow known.

    // Keep on top of stack.
    screenStack.add(s);

    if (activity != null) {
      activity.transitionPending = false;
    }
    // Lets updatePushProgress hide the outgoing content once for this push.
    previousHidden = false;

    // Animated pushes wait for the new view's layout; otherwise the final frame is applied and
    // completePush runs before this method returns.
    if (useTransition) {
      // Listen for layout callback.
      View.OnLayoutChangeListener l = new ViewLayoutWaiter(this, screenView, s, onVisibleCallback, fieldValues, fieldHost);
      screenView.addOnLayoutChangeListener(l);
    } else {
      transitionProgress = 100.0f; // screen is already at animated state.
      updatePushProgress();
      previous.onHide();
      s.onShown();
      completePush(previous, onVisibleCallback, false, fieldValues);
      if (fieldHost != null) {
        fieldHost.hideLoading();
      }
    }
  }

  /**
   * Runs the push animation once the new screen view has been laid out.
   */
  private static final class ViewLayoutWaiter implements View.OnLayoutChangeListener {
    private final ScreenNavigator navigator;
    private final View screenView;
    private final BaseScreen incoming;
    private final HashMap<String, Object> fieldValues;
    private final Runnable onLaidOut;
    private final FieldHost fieldHost;

    ViewLayoutWaiter(ScreenNavigator navigator, View screenView, BaseScreen incoming, Runnable onLaidOut, HashMap<String, Object> fieldValues, FieldHost fieldHost) {
      this.navigator = navigator;
      this.screenView = screenView;
      this.incoming = incoming;
      this.fieldValues = fieldValues;
      this.onLaidOut = onLaidOut;
      this.fieldHost = fieldHost;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
      // The listener stays until the view has a nonzero width, since the animation needs a
      // laid-out view.
      if (v.getWidth() == 0) return;
      screenView.removeOnLayoutChangeListener(this);
      // The outgoing screen is second from the top, because the incoming one was pushed before
      // layout.
      final BaseScreen previous = navigator.screenStack.get(navigator.screenStack.size() - 2);
      navigator.currentViews = incoming.getTransitionViews();
      navigator.previousViews = previous.getTransitionViews();
      // Fixed order: weights, exit tags, enter tags using the exit pass's startOffset, then the
      // merged list.
      navigator.computeAnimationTiming();
      navigator.prepareExitAnimations(true);
      navigator.prepareEnterAnimations(true);
      navigator.collectTransitionViews(incoming, previous);
      incoming.scrollView.disableScrolling();
      previous.scrollView.disableScrolling();
      previous.onHide();

      // Linear from 0 to 100 over transitionDuration; easing is applied per view inside
      // updatePushProgress.
      ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 100.0f);
      animator.setInterpolator(new LinearInterpolator());
      animator.setDuration(navigator.transitionDuration);
      animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
          navigator.transitionProgress = (float) animation.getAnimatedValue();
          navigator.updatePushProgress();
          navigator.updateTransitionColors(previous, incoming);
        }
      });
      animator.addListener(new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
          // onLaidOut is the caller's on-visible callback, which completePush posts.
          navigator.completePush(previous, onLaidOut, true, fieldValues);
          if (fieldHost != null) {
            fieldHost.hideLoading();
          }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
      });
      animator.start();
    }
  }

  /**
   * Same shape as setFormFieldsInteractive: a modal takes the call instead, and an empty stack
   * changes nothing.
   */
  public void resetFormFields() {
    if (modalScreen != null) {
      if (modalScreen.navigator != null) {
        modalScreen.navigator.resetFormFields();
      }
      return;
    }
    if (screenStack.size() == 0) {
      return;
    }
    for (Field2 f : screenStack.peek().screen.fields) {
      if (f.view != null && f.view instanceof FormFieldView2) {
        ((FormFieldView2) f.view).reset();
      }
    }
  }

  public void saveNavBarParams() {
    // Must run before restoreBackButton, which reads the saved params and the clone.
    savedBarLayoutParams = new RelativeLayout.LayoutParams((RelativeLayout.LayoutParams) navBar.getLayoutParams());
    cloneBackButton(backButton);
  }

  public void disableFormFields() {
    // Requires a non-empty stack; unlike the reset above, a modal is not consulted.
    for (Field2 f : screenStack.peek().screen.fields) {
      if (f.view != null && f.view instanceof FormFieldView2) {
        f.view.setEnabled(false);
      }
    }
  }

  /**
   * Only a title with a fixed pixel width, neither MATCH_PARENT nor collapsed to 0, is recomputed
   * from the current root width, its margins and the top screen's factor; a modal navigator gets
   * the same update.
   */
  public void updateTitleBarWidth() {
    RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams) titleBar.getLayoutParams();
    if (titleParams.width != ViewGroup.LayoutParams.MATCH_PARENT && titleParams.width != 0) {
      titleParams.width = Math.round((rootView.getWidth() -
              titleParams.leftMargin -
              titleParams.rightMargin) *
              screenStack.peek().titleWidthFactor);
      titleBar.getParent().requestLayout();
    }
    if (modalScreen != null) {
      if (modalScreen.navigator != null) {
        modalScreen.navigator.updateTitleBarWidth();
      }
    }
  }

  public void enableFormFields() {
    for (Field2 f : screenStack.peek().screen.fields) {
      if (f.view != null && f.view instanceof FormFieldView2) {
        f.view.setEnabled(true);
      }
    }
  }

  public void expandSwipeZone() {
    // Makes the whole width a swipe target; resetSwipeZoneWidth restores the dimension width.
    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) swipeZone.getLayoutParams();
    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
    swipeZone.setLayoutParams(lp);
  }

  public void restoreBackButton() {
    // Puts back the drawable, margins and bar params captured by saveNavBarParams.
    backButton.setImageDrawable(backButtonClone.getDrawable());
    backButton.setLayoutParams(new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams)backButtonClone.getLayoutParams()));
    navBar.setLayoutParams(savedBarLayoutParams);
  }

  public TDImageButton getBackButton() {
    return backButton;
  }

  public TDImageButton getCloseButton() {
    return closeButton;
  }

  public View getModalScrim() {
    // With nested modals this returns the innermost navigator's scrim.
    if (hasModal()) {
      if (modalScreen.navigator != null) {
        return modalScreen.navigator.getModalScrim();
      }
    }
    return modalScrim;
  }

  public MainActivity getActivity() {
    return activity;
  }

  public void setNavBarAction(Action action) {
    navBarOverlay.setGlobalAction(action);
  }

  public NavBarOverlayLayout getNavBarOverlay() {
    return navBarOverlay;
  }

  public void setNavBarIconColor(int color) {
    navBarOverlay.setIconColor(color);
  }

  public void setNavBarIcon(int imageResId) {
    navBarOverlay.setIconResource(imageResId);
  }

  public ScreenNavigator getParentController() {
    return parent;
  }

  public RelativeLayout getNavBar() {
    return navBar;
  }

  public void showNavBarMenu(ArrayList<Field2> fields, BaseScreen screen) {
    navBarOverlay.showMenu(activity, fields, screen);
  }

  public View getNavBackground() {
    return navBackground;
  }

  /**
   * Also refreshes the bar color; in debug mode margins are left alone. Parallax and bar-less
   * screens get a top margin that shrinks with progress, e.g. a 168 px bar at progress 25 gives
   * 126 px and at 100 gives 0; others always sit one bar height down. bottomOffset also feeds
   * ANIM_FROM_BOTTOM.
   */
  public void setupScreenMargins(BaseScreen screen) {
    int scale = hostActivity.getResources().getDimensionPixelSize(ColorRes2.navBarHeight);
    ViewGroup.MarginLayoutParams marginLayoutParams = screen.refreshTarget.getMarginLayoutParams();
    updateNavBarColor(screen);
    if (SdkManager.isDebugMode()) {
      return;
    } else if (screen instanceof ParallaxHeaderScreen || screen.screen.params.contains("TDScreenOptionNoBar")) {
      screen.bottomOffset = (100 - transitionProgress)/100.f * scale;
      marginLayoutParams.topMargin = Math.round(screen.bottomOffset);
    } else {
      screen.bottomOffset = 0;
      marginLayoutParams.topMargin = scale;
    }
    screen.refreshTarget.setMarginLayoutParams(marginLayoutParams);
  }

  public RelativeLayout getScreenContainer() {
    return screenContainer;
  }

  public void applyBackgroundFromConfig(Screen screenData) {
    // Screens without a background color get a white bar.
    if (!screenData.backgroundColor.isEmpty()) {
      setNavBarBackground(ColorHelper.getNamedColor(hostActivity, screenData.backgroundColor), screenData.backgroundImage);
    } else {
      setNavBarBackground(Color.WHITE, screenData.backgroundImage);
    }
  }

  public View getRootView() {
    return rootView;
  }

  /**
   * Parallax, bar-less and hidden-bar screens get a transparent bar and no background view.
   * Otherwise, while entering views are tagged, the color blends from the second screen from the
   * top to this one, rescaled so 0 is 1.5 points before the first entering start and 100 is
   * progress 100: a start of 38.64 puts 0 at 37.14, and progress 68.57 gives a 0.5 blend.
   */
  public void updateNavBarColor(BaseScreen screen) {
    if ((screen instanceof ParallaxHeaderScreen || screen.screen.params.contains("TDScreenOptionNoBar"))) {
      navBackground.setVisibility(View.INVISIBLE);
      setNavBarBackground(Color.TRANSPARENT, null);
    } else {
      if (screen.navHidden != 0) {
        setNavBarBackground(Color.TRANSPARENT, null);
        navBackground.setVisibility(View.INVISIBLE);
      } else {
        int targetColor = getNavBarColor(screen);
        // While transitioning, blend from the previous screen's nav bar color.
        if (screenStack.size() > 1 && currentViews != null && currentViews.size() > 0) {
          int fromColor = getNavBarColor(screen);
          float start = ((TransitionTag)currentViews.get(0).getTag()).startProgress-1.5f;
          float progress = transitionProgress-start;
          float factor = 100f/(100-start);
          progress *= factor;
          targetColor = ColorHelper.blendColors(getNavBarColor(screenStack.get(screenStack.size() - 2)), fromColor, progress/100);
        }
        setNavBarBackground(targetColor, null);
        navBackground.setVisibility(View.VISIBLE);
      }
    }
  }

  public int getMaxHeight() {
    if (screenHost.getHeight() > maxHeight) {
      maxHeight = screenHost.getHeight();
    }
    return maxHeight;
  }

  /**
   * Derives a screen's bar layout from its progress value: -1, or the SDK home screen, gives a
   * close-only bar; 0 gives a flow start with the menu when it has a top bar and no back button; a
   * positive value shows back with the spacer shrinking, e.g. 40 gives weight 0.6. Offset 0 is on
   * screen, hiddenOffset off to the left and -hiddenOffset off to the right.
   */
  public void configureScreenChrome(BaseScreen s) {
    s.barColor = ColorHelper.getNamedColor(hostActivity, s.screen.barColor);

    if (!s.hasTopBar()) {
      s.menuButtonOffset = hiddenOffset;
    }

    // The bar is hidden from accessibility unless it announces flow progress below.
    navBar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    if (s.screen.progress == -1 || (SdkUtils.isSdkRuntime() && s.screen.params.contains("TDScreenOptionIsHome"))) {
      s.backButtonOffset = hiddenOffset; // Back
      s.menuButtonOffset = hiddenOffset; // Burger
      if (s.screen.params.contains("TDScreenOptionNavBarType2")) {
        s.closeButtonOffset = -hiddenOffset;
        s.secondCloseButtonOffset = 0; // closeButton2 is set to 0 (visible)
        s.titleWidthFactor = 0; // title size
        s.spacerWeight = 1;
      } else {
        s.closeButtonOffset = 0;
        s.secondCloseButtonOffset = -hiddenOffset; // closebutton 2 is set off screen
        s.titleWidthFactor = 1; // title size
        s.spacerWeight = 0;
      }
      s.titleLeftMargin = barMargin;
      s.titleRightMargin = edgeMargin;
    } else if (s.screen.progress == 0) {
      s.backButtonOffset = hiddenOffset; // Back
      s.closeButtonOffset = -hiddenOffset; // Help
      s.secondCloseButtonOffset = -hiddenOffset; // close2
      s.spacerWeight = 0;
      if (s.hasTopBar()) {
        s.menuButtonOffset = 0;
        if (s.isNavBarTransparent()) {
          s.titleLeftMargin = edgeMargin;
          s.titleRightMargin = barMargin;
          s.spacerWeight = 0;
          s.titleWidthFactor = 0;
        } else {
          s.titleLeftMargin = edgeMargin;
          s.titleRightMargin = barMargin;
          //no spacer
          s.spacerWeight = 0;
          s.titleWidthFactor = 1; // Bar fills container
        }
      } else {
        if (s.isNavBarTransparent()) {
          s.titleLeftMargin =  barMargin ;
          s.titleRightMargin  =  barMargin ;
          s.titleWidthFactor = 0;
        } else {
          s.titleLeftMargin = barMargin;
          s.titleRightMargin  = barMargin;
          s.titleWidthFactor = 1; // show bar title during flow
        }
      }
    } else if (s.screen.progress > 0) {
      navBar.setContentDescription(SdkCore.sessionListener.getLocalizedString("Flow Progress: %s percent", s.screen.progress));
      navBar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
      s.backButtonOffset = 0;
      s.closeButtonOffset = -hiddenOffset;
      s.secondCloseButtonOffset = -hiddenOffset;
      s.titleLeftMargin = edgeMargin;
      s.titleRightMargin = barMargin;

      s.spacerWeight = (1 - (float)s.screen.progress/100);
      s.titleWidthFactor = 1;
    }
    if (s.screen.params.contains("TDScreenOptionNavBarLogo")) {
      s.logoBlend = 1;
    } else {
      s.logoBlend = 0;
    }

    // With more than one screen the values are only stored, for the next bar update to pick up.
    if (screenStack.size() < 2) {
      updateNavBarLayout();
    }
    updateFocusability(s);
  }

  public void setNavBarBackground(int c, String backgroundImage) {
      // The bar's own color is set only when the image name resolves to no drawable (id 0); the
      // background view is tinted either way.
      if (ViewUtils.getDrawableId(hostActivity,
                              backgroundImage) == 0) {
      navBar.setBackgroundColor(c);
      }
    navBackground.setColorFilter(c);
  }

  public int getStackSize() {
    return screenStack.size();
  }

  public void setButtonColors(int c) {
    // All four bar buttons share one color, blended during transitions.
    closeButton.setButtonColor(c);
    secondCloseButton.setButtonColor(c);
    menuButton.setButtonColor(c);
    backButton.setButtonColor(c);
  }

  /**
   * Returns null if there are no screens on the stack.
   */
  public BaseScreen getTopScreen() {
    return screenStack.isEmpty() ? null : screenStack.peek();
  }

  /**
   * FROM types animate in and TO types out: pushes use FROM_RIGHT and TO_LEFT, start-over pushes
   * the BOTTOM pair, pops and back swipes FROM_LEFT and TO_RIGHT.
   */
  enum TransitionType {
    ANIM_FROM_RIGHT,
    ANIM_TO_LEFT,
    ANIM_TO_RIGHT,
    ANIM_FROM_LEFT,
    ANIM_TO_BOTTOM,
    ANIM_FROM_BOTTOM
  }

  /**
   * One view's progress window in 0..100: start below end for pushes, above end for pops and
   * swipes. It is stored as the view's tag, replacing any tag the view had.
   */
  public class TransitionTag {
    public float  startProgress, endProgress;
    TransitionType type;
    private TransitionTag(float start, float end, TransitionType type) {
      startProgress = start;
      endProgress = end;
      this.type = type;
    }
  }

  /**
   * Pops one screen, to the root, or back to the named target, animating the top screen out over
   * the one revealed. Screens between the target and the top are removed first without animation,
   * and only the top animates out. Ignored during another transition or with fewer than two
   * screens.
   */
  public void popScreen(boolean animated, final boolean toRoot, String target) {
    if (isAnimating || isNavigating) {
      return;
    }
    // Nothing on the back stack.
    if (screenStack.size() < 2) {
      return;
    }

    SdkUtils.hideKeyboard(hostActivity);

    TdLog.logInfo(this, " " + instanceId + " popScreen, tooRoot: " + toRoot + " ,target: " + target + " | " + screenStack.size());
    isAnimating = true;
    SdkCore.trackingEnabled = false;
    if (activity != null) {
      activity.transitionPending = false;
    }

    {
      BaseScreen previous;

      if (target != null) {
        boolean found = false;
        Iterator<BaseScreen> it = screenStack.iterator();
        previous = null;
        while (it.hasNext()) {
          BaseScreen s = it.next();
          if (!found) {
            // Once the target is found, every later screen is removed together with its view,
            // except the top screen, which stays so the pop animation can run from it.
            if (s.screen.name.equals(target)) {
              found = true;
              previous = s;
            }
          } else {
            // Remove screens after the target, except the top one.
            if (s != screenStack.peek()) {
              // Stack's iterator supports remove, so the stack is edited in place while walking
              // it.
              it.remove();
              screenHost.removeView(s.rootView);
            }
          }
        }
      } else if (toRoot) {
        previous = screenStack.get(0);
        // Removes index 1 until two screens remain, the root and the top; each removed screen's
        // values are saved when its params ask for it.
        while (1 < screenStack.size() - 1) {
          screenHost.removeView(screenStack.get(1).rootView);
          saveFieldValues(screenStack.get(1));
          screenStack.removeElementAt(1);
        }
      } else {
        previous = screenStack.get(screenStack.size() - 2);
      }
      // Not found
      if (previous == null) {
        // Unknown target: nothing was removed and the animation flag is cleared.
        isAnimating = false;
        return;
      }

      updateNavBarColor(previous);
      previous.rootView.setVisibility(View.VISIBLE);
      final BaseScreen p = previous;

      setFieldsFocusable(p.views, true);

      final BaseScreen current = screenStack.peek();
      // The revealed screen's views enter and the top screen's exit, as in a back swipe.
      currentViews = previous.getTransitionViews();
      previousViews = current.getTransitionViews();
      screenStack.peek().onStop();
      computeAnimationTiming();
      prepareExitAnimations(false);
      prepareEnterAnimations(false);
      collectTransitionViews(current, previous);
      previous.scrollView.disableScrolling();
      current.scrollView.disableScrolling();

      current.screenBackground.setBackgroundColor(Color.TRANSPARENT);

      // From 100 down to 0; updateTransitionFrame handles the falling direction, and without
      // animation the duration is 0.
      ValueAnimator animator = ValueAnimator.ofFloat(100.0f, 0.0f);
      animator.setInterpolator(new LinearInterpolator());
      animator.setDuration(animated ? transitionDuration : 0);
      animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
          transitionProgress = (float) animation.getAnimatedValue();
          updateTransitionFrame();
          updateTransitionColors(p, current);
        }
      });
      animator.start();
      animator.addListener(new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
          isAnimating = false;
          //Allow events to records again.
          SdkCore.trackingEnabled = true;
          for (View view : currentViews) {
            view.setLayerType(View.LAYER_TYPE_NONE, null);
          }
          for (View view : previousViews) {
            view.setLayerType(View.LAYER_TYPE_NONE, null);
          }
          // As in revertSwipeTransition, the top view is the host child at index stack size minus
          // 1.
          View childToRemove = screenHost.getChildAt(getStackSize() - 1);
          screenHost.removeView(childToRemove);
          saveFieldValues(current);
          screenStack.pop();

          resetChildViews();
          p.scrollView.enableScrolling();
          setRefreshEnabled(p, true);

          p.scrollView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
          p.dispatchEvent(AppEvent.POP_SCREEN, EventMapFactory.singletonMap(EventSource.FROM_CONTROLLER, current));
          updateFocusability(p);
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
      });
    }
  }

  /**
   * Posted to the main view so it runs after current work; the parent navigator is also asked to
   * refresh. Each stacked screen whose name matches a refreshed definition is rebuilt, unless
   * outside the SDK runtime its hash is unchanged. Anchor parallax and message-center screens are
   * replaced by pushing a new controller, other parallax screens refresh in place, and the rest
   * are rebound in place and dispatch eventType.
   */
  public void refreshScreens(final ArrayList<Screen> screens, final BaseScreen anchor, final BaseScreen.ResponseCallbackType callback, final AppEvent eventType) {
    hostActivity.getMainView().post(new Runnable() {
      @Override
      public void run() {
        if (parent != null) {
          parent.refreshScreens(screens, anchor, callback, eventType);
        }
        BaseScreen next = null;
        for (int i = 0; i < screenStack.size(); i++) {
          BaseScreen s = screenStack.get(i);
          for (Screen r : screens) {
            if (r.name.equals(s.screen.name) && (SdkUtils.isSdkRuntime() || r.hashCode != s.screen.hashCode)) {
              TdLog.logInfo(this, " "+instanceId+" refreshing screen on stack: " + s.screen.name + " | " + s.screen.osController);
              // With data held in memory, the current definition is looked up by identifier.
              if (SdkCore.sessionManager.dataInMemory) {
                r = SdkCore.sdkHelper.findByIdentifier(r.identifier);
              }
              BaseScreen s2 = hostActivity.screenFactory.createController(r.osController);
              s2.flowData = s.flowData;
              s2.requestContext = s.requestContext;
              s2.screen = r;
              if (s instanceof ParallaxHeaderScreen && s.screen != null) {
                if (s == anchor) {
                  pushScreen(s2, true);
                } else {
                  s.screen = r;
                  ((ParallaxHeaderScreen) s).refreshScreen();
                }
              } else if (s instanceof MessageCenterFragment && !(s instanceof ConsultDetailsScreen) && s.screen != null) {
                if (s == anchor) {
                  pushScreen(s2, true);
                }
              } else if (s instanceof CysaRexScreen) {
                ((CysaRexScreen) s).showScreen(r);
              } else {
                // A hidden screen is made visible so it can be rebound and laid out, then hidden
                // again from a posted runnable.
                boolean hiddenScreen = s.rootView.getVisibility() == View.GONE;
                s.rootView.setVisibility(View.VISIBLE);
                s.screen = r;
                s.contentLayout.removeAllViews();
                s.secondaryContainer.removeAllViews();
                s.bindScreen(r);
                s.dispatchEvent(eventType, null);
                if (r.params.contains("TDScreenOptionRefreshScrollToTop") && s.scrollView != null) {
                  hostActivity.getMainView().post(() -> scrollToTop(s));
                }
                if (hiddenScreen) {
                  s.rootView.post(new Runnable() {
                    @Override
                    public void run() {
                      s.rootView.setVisibility(View.GONE);
                    }
                  });
                }
              }

              // Each refreshed screen's saved scroll position is put back after the rebind.
              activity.getMainView().post(() -> restoreScroll(s));
              next = s;
            }
          }
        }
        // The callback waits for the last refreshed screen's next layout with a nonzero width,
        // then runs from a post.
        if (next != null && callback != null) {
          final BaseScreen laidOutScreen = next;
          next.rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
              if (view.getWidth() == 0) return;
              hostActivity.getMainView().post(new Runnable() {
                @Override
                public void run() {
                  callback.execute();
                }
              });
              laidOutScreen.rootView.removeOnLayoutChangeListener(this);
            }
          });
        }
      }
    });
  }

  private static void scrollToTop(BaseScreen s) {
    s.scrollView.smoothScrollTo(0, 0);
  }

  private static void restoreScroll(BaseScreen s) {
    s.restoreScroll(s.scrollX, s.scrollY);
  }

  public void resetSwipeZoneWidth() {
    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) swipeZone.getLayoutParams();
    lp.width = hostActivity.getResources().getDimensionPixelSize(ColorRes2.swipeZoneWidth);
    swipeZone.setLayoutParams(lp);
  }

  public void computeAnimationTiming() {
    // Each exiting view weighs 2 and each entering view 5, plus 6 and 12 for the exit and enter
    // window lengths, so 3 exiting and 4 entering views give 44. Must run after both view lists
    // are set and before the prepare passes.
    totalWeight = previousViews.size() * 2 + 6 + currentViews.size() * 5 + 12;
    transitionDuration = 1300L;
  }

  @Override
  public void onSample() {
    SwipeSample.removeStale(touchHandlers);
  }
}
