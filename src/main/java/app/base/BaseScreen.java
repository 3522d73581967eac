package app.base;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.api.ApiClient;
import app.api.ApiError;
import app.api.FieldsUpdateEvent;
import app.api.FileResponse;
import app.api.FlowData;
import app.base2.BaseAppActivity;
import app.events.AppEvent;
import app.events.EventSource;
import app.fieldfactory.FieldLayoutBuilder;
import app.fieldfactory.FieldViewBinder;
import app.header.RefreshTarget;
import app.res.ViewIds;
import app.screens.AgreementScreen;
import app.screens.ScreenCallbacks;
import app.ui.ColorHelper;
import app.ui.FieldHost;
import app.ui.FieldWidget;
import app.ui.FocusNavigator;
import app.ui.OAuthWebView;
import app.ui.TdLog;

import com.gardafen.members.sdk.BaseActivity;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.SdkManager;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Conditional;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.utils.ActionParser;
import com.gardafen.members.sdk.utils.SdkUtils;
import com.gardafen.members.sdk.views.FloatingActionButtonField;
import com.gardafen.members.sdk.views.FormFieldView2;
import com.gardafen.members.sdk.views.OnActionListener;
import com.gardafen.members.sdk.views.ScreenBackgroundImageView;
import com.gardafen.members.sdk.views.ScreenScrollView;

import dialog.DialogView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The controller of one screen built from server data. ScreenNavigator inflates the screen layout,
 * calls attachTo(navigator, view), then bindScreen(screen), and drives the lifecycle hooks
 * (prepareShow, onShown, onHide, prepareHide, onResume, onPause, onStop) and dispatchEvent.
 * Field taps arrive in onFieldAction; url actions run as a RequestTask, whose answer arrives in
 * onFieldsUpdated or onApiError.
 */
public class BaseScreen implements ScreenCallbacks, FieldViewBinder {

    /**
     * Run once the work it was handed to has finished (e.g. after the stack was refreshed).
     */
    public interface ResponseCallbackType {
        void execute();
    }

    /** Padding (in font-size units) added above a first field that has none. */
    public static final float defaultPadding = 1f;

    private static final int LOGO_TAPS = 5;
    private static final long LOGO_TAP_WINDOW = 3000;

    // Model
    public Screen screen;
    /** The values collected along the flow up to this screen. */
    public FlowData flowData = new FlowData();
    /** The request data behind fieldsUpdate; merged into the flow of the next screen. */
    public FlowData flowSource;
    /** The server answer that led to this screen, or the last answer to this screen's request. */
    public FieldsUpdateEvent fieldsUpdate;
    /** The body of this screen's current request. */
    public FlowData requestContext = new FlowData();

    // Hosts
    public ScreenNavigator navigator;
    public BaseActivity hostActivity;
    public MainActivity activity;

    // Views of the screen layout
    public View rootView;
    public View screenBackground;
    public ScreenBackgroundImageView backgroundView;
    public RefreshTarget refreshTarget;
    public ScreenScrollView scrollView;
    public LinearLayout contentLayout;
    public LinearLayout secondaryContainer;
    public View overlayFrame;
    /** The screen's default dialog ("screenDefault"), sliding up on the events its data names. */
    public DialogView defaultDialog;
    private FloatingActionButtonField fab;
    /** Field views by field name, in the order they were added. */
    public HashMap<String, View> views = new LinkedHashMap<>();
    /** The field view that has the input focus. */
    public View firstResponder;
    public Rect hitRect = new Rect();

    // Nav bar state, set by ScreenNavigator.configureScreenChrome and read while animating
    public int barColor;
    public int backgroundColor = Color.WHITE;
    public float logoBlend;
    public float spacerWeight;
    public float titleWidthFactor;
    public int titleLeftMargin;
    public int titleRightMargin;
    public float backButtonOffset;
    public float closeButtonOffset;
    public float secondCloseButtonOffset;
    public float menuButtonOffset;
    public float bottomOffset;
    public int navHidden;
    /** Scroll position kept while the screen is hidden. */
    public int scrollX;
    public int scrollY;

    private boolean shown;
    private RequestTask runningRequest;
    private int logoTaps;
    private long firstLogoTap;

    public BaseScreen() {
    }

    // region lifecycle driven by ScreenNavigator

    public void attachTo(ScreenNavigator navigator, View view) {
        this.navigator = navigator;
        this.hostActivity = navigator.hostActivity;
        this.activity = navigator.getActivity();
        rootView = view;
        screenBackground = view.findViewById(ViewIds.screenBackground);
        backgroundView = (ScreenBackgroundImageView) view.findViewById(ViewIds.screenBackgroundImage);
        refreshTarget = (RefreshTarget) view.findViewById(ViewIds.screenRefresh);
        scrollView = (ScreenScrollView) view.findViewById(ViewIds.screenScroll);
        contentLayout = (LinearLayout) view.findViewById(ViewIds.screenContent);
        secondaryContainer = (LinearLayout) view.findViewById(ViewIds.screenFooter);
        overlayFrame = view.findViewById(ViewIds.screenOverlay);
        View dialogRoot = view.findViewById(ViewIds.dialogViewRoot);
        if (dialogRoot != null && scrollView != null) {
            defaultDialog = new DialogView((ViewGroup) dialogRoot, scrollView);
        }
    }

    /**
     * Shows the screen model: colours, background, nav bar chrome, then the field views
     * (prefillFields) and the stored values.
     */
    public void bindScreen(Screen screen) {
        this.screen = screen;
        if (screen == null) {
            return;
        }
        backgroundColor = isEmpty(screen.backgroundColor) ? Color.WHITE
                : ColorHelper.getNamedColor(hostActivity, screen.backgroundColor);
        if (screenBackground != null) {
            screenBackground.setBackgroundColor(backgroundColor);
        }
        if (backgroundView != null) {
            int imageId = isEmpty(screen.backgroundImage) ? 0 : hostActivity.getResources()
                    .getIdentifier(screen.backgroundImage, "drawable", hostActivity.getPackageName());
            backgroundView.setImageResource(imageId);
        }
        if (navigator != null && !navigator.screenStack.isEmpty()) {
            navigator.configureScreenChrome(this);
        }
        prefillFields(screen);
        fillStoredValues();
        // TDScreenOptionFAB: the floating button that the screen data's FAB_FIELD describes, over the screen
        if (screen.params.contains(Screen.TDScreenOptionFAB) && rootView instanceof ViewGroup && screen.data.get(Screen.SCREEN_DATA_KEY) instanceof JSONObject) {
            ((ViewGroup) rootView).removeView(fab);
            Field2 field = new Field2();
            field.data.put("FAB_FIELD", ((JSONObject) screen.data.get(Screen.SCREEN_DATA_KEY)).opt("FAB_FIELD"));
            FloatingActionButtonField.Factory.attachTo(activity, (ViewGroup) rootView, field, this);
            fab = (FloatingActionButtonField) field.view;
            fab.fadeIn();
            if (defaultDialog != null) {
                rootView.findViewById(ViewIds.dialogViewRoot).bringToFront();
            }
        }
        if (refreshTarget != null && screen.params.contains(Screen.TDScreenOptionPullToRefresh)) {
            refreshTarget.setOnRefreshListener(this::onRefresh);
            refreshTarget.setRefreshEnabled(true);
        }
    }

    /**
     * Builds the field views: each field's text is first prefilled from the flow values of the
     * same name, then the fields go into contentLayout and the footer fields into
     * secondaryContainer. TDFieldOptionIgnore fields get no view.
     */
    public void prefillFields(Screen screen) {
        for (Field2 field : screen.fields) {
            Object value = flowData.values.get(field.name);
            if (isEmpty(field.text) && value != null) {
                field.text = value.toString();
            }
        }
        views.clear();
        for (Field2 field : screen.fields) {
            if (!field.params.contains("TDFieldOptionIgnore")) {
                addFieldView(contentLayout, -1, field);
            }
        }
        if (secondaryContainer != null) {
            for (Field2 field : screen.footerFields) {
                if (!field.params.contains("TDFieldOptionIgnore")) {
                    addFieldView(secondaryContainer, -1, field);
                }
            }
        }
        onFieldsAdded(screen.fields);
    }

    /** Called with the screen's fields once their views are built. */
    public void onFieldsAdded(List<Field2> fields) {
    }

    /** Called for each field once its view is built and registered. */
    public void onFieldBound(Field2 field) {
    }

    /**
     * Sets the saved values of this screen (TDScreenOptionSaveFieldValues) into its field views;
     * TDScreenOptionClearSavedFieldValues drops them instead.
     */
    public void fillStoredValues() {
        if (screen == null || navigator == null) {
            return;
        }
        if (screen.params.contains(Screen.TDScreenOptionClearSavedFieldValues)) {
            navigator.savedFieldValues.remove(screen.name);
            return;
        }
        HashMap saved = navigator.savedFieldValues.get(screen.name);
        if (saved != null) {
            prefillFromMap(saved);
        }
    }

    /** Sets each value into the field view of the same name, or else into the screen's hidden field of that name. */
    public void prefillFromMap(HashMap<String, Object> values) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            View view = views.get(entry.getKey());
            Field2 hidden = screen == null ? null : Field2.getFieldByName(screen.hiddenFields, entry.getKey());
            if (view instanceof FieldWidget && entry.getValue() != null) {
                ((FieldWidget) view).setFieldValue(entry.getValue());
            } else if (hidden != null && entry.getValue() != null) {
                hidden.text = entry.getValue().toString();
            }
        }
    }

    /** Clears the views and binds the screen model again. */
    public void refreshScreen() {
        unbind();
        bindScreen(screen);
    }

    /** The screen is on top after a push or a modal show. */
    public void prepareShow() {
        showTitle();
        if (!shown) {
            onShown();
        }
    }

    /** The screen has become visible. */
    public void onShown() {
        shown = true;
        // the screen viewed, sent with the events queued since (a menu tap)
        SdkCore.sessionListener.trackScreen(screen.name);
        SdkCore.dispatchPending();
        ScreenNavigator.interactions.endInteraction(screen.name);
    }

    /** The screen is being covered or is leaving. */
    public void onHide() {
        shown = false;
    }

    /** The push that covers this screen has finished: its scroll position is kept. */
    public void prepareHide() {
        shown = false;
        if (scrollView != null) {
            scrollX = scrollView.getScrollX();
            scrollY = scrollView.getScrollY();
        }
    }

    public void restoreScroll(int x, int y) {
        if (scrollView != null) {
            scrollView.scrollTo(x, y);
        }
    }

    /** The app came back to the foreground with this screen on top. */
    public void onResume() {
    }

    /** The app went to the background with this screen on top. */
    public void onPause() {
    }

    /** The screen is being popped for good; a running request is cancelled. */
    public void onStop() {
        if (runningRequest != null) {
            runningRequest.cancel(true);
            runningRequest = null;
        }
    }

    /** The back key: one screen back, or out of the modal at its first screen. */
    public void onBack() {
        if (navigator == null) {
            return;
        }
        if (navigator.getStackSize() > 1) {
            navigator.popScreen(true, false, null);
        } else if (navigator.getParentController() != null) {
            navigator.getParentController().dismissToParent();
        }
    }

    /** No going back while a request of this screen is running. */
    public boolean canGoBack() {
        return runningRequest == null;
    }

    /** The last screen of a modal asks before the modal goes back; by default it may. */
    public void requestBack(Runnable onBack) {
        onBack.run();
    }

    /** A modal screen asks before the modal closes; by default it may. */
    public void requestClose(Runnable onClose) {
        onClose.run();
    }

    /** The transition progress (0..100) of a push or back swipe involving this screen. */
    public void updateProgress(float progress) {
    }

    public void refreshFonts() {
        for (View view : views.values()) {
            if (view instanceof FieldWidget) {
                ((FieldWidget) view).refreshLayout();
            }
        }
    }

    /** After a modal closed: TDScreenOptionAutoRefresh screens run their action again. */
    public void refreshAfterModal() {
        if (screen != null && screen.action != null && screen.params.contains(Screen.TDScreenOptionAutoRefresh)) {
            onFieldAction(screen.action, null);
        }
    }

    /** Pull to refresh: the screen's own action is run again. */
    public void onRefresh() {
        dispatchEvent(AppEvent.USER_SWIPE_REFRESH, null);
        if (screen != null && screen.action != null) {
            onFieldAction(screen.action, null);
        }
        if (refreshTarget != null && runningRequest == null) {
            refreshTarget.setRefreshing(false);
        }
    }

    public void dispatchEvent(AppEvent event, HashMap<EventSource, Object> data) {
        if (event == AppEvent.POP_SCREEN || event == AppEvent.MODAL_DISMISSED) {
            showTitle();
        }
        if (defaultDialog != null && screen != null && screen.params.contains(Screen.TDScreenOptionShowDefaultDialog)) {
            defaultDialog.show(this, event);
        }
        onAppEvent(event, data);
    }

    /** Every app event dispatched to this screen. */
    public void onAppEvent(AppEvent event, HashMap<EventSource, Object> data) {
    }

    private void showTitle() {
        if (navigator == null || screen == null) {
            return;
        }
        String title = screen.params.contains(Screen.TDScreenOptionHideTitle) || screen.title == null ? "" : screen.title;
        navigator.setTitle(title, screen.barColor);
    }

    // endregion

    // region nav bar and transitions

    /** The field views that slide during a transition, in screen order. */
    public ArrayList<View> getTransitionViews() {
        ArrayList<View> transitionViews = new ArrayList<>();
        addVisibleChildren(contentLayout, transitionViews);
        addVisibleChildren(secondaryContainer, transitionViews);
        return transitionViews;
    }

    private static void addVisibleChildren(ViewGroup group, ArrayList<View> target) {
        if (group == null) {
            return;
        }
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {
                target.add(child);
            }
        }
    }

    /**
     * The menu button shows on top-level screens (progress 0), unless the screen has no bar or
     * runs inside a host app.
     */
    public boolean hasTopBar() {
        return !SdkUtils.isSdkRuntime() && screen != null && screen.progress == 0
                && !screen.params.contains(Screen.TDScreenOptionNoBar);
    }

    /** TDScreenOptionNavBarOverlay screens draw under a see-through nav bar. */
    public boolean isNavBarTransparent() {
        return screen != null && screen.params.contains(Screen.TDScreenOptionNavBarOverlay);
    }

    /** Alpha of the nav bar overlay: shown only on see-through bars. */
    public float getLogoAlpha() {
        return isNavBarTransparent() ? 1f : 0f;
    }

    // endregion

    // region fields

    /**
     * Builds the view for the field's type and adds it to the container at the index (null or -1
     * appends). The view registers in views by field name and its taps come to onFieldAction.
     * Returns the view, or null for a type without a view.
     */
    public View addFieldView(ViewGroup container, Integer index, Field2 field) {
        if (container == null || field == null) {
            return null;
        }
        int position = index == null ? -1 : index;
        // a screen model opened again has the taps of the screen that showed it before
        if (field.action != null && (field.clickActionListener == null || field.clickActionListener instanceof FieldTap)) {
            field.clickActionListener = new FieldTap();
        }
        boolean added = FieldLayoutBuilder.Companion.createFieldView(this, container, position, field);
        if (!added || field.view == null) {
            return null;
        }
        if (!isEmpty(field.name)) {
            views.put(field.name, field.view);
        }
        onFieldBound(field);
        return field.view;
    }

    /** A container's child field (FieldLayoutBuilder.layoutContainer) gets its view as the screen's fields do. */
    @Override
    public boolean bind(ViewGroup parent, Integer index, Field2 field) {
        return addFieldView(parent, index, field) != null;
    }

    /** Removes the field views from the screen's containers. */
    @Override
    public void unbind() {
        if (contentLayout != null) {
            contentLayout.removeAllViews();
        }
        if (secondaryContainer != null) {
            secondaryContainer.removeAllViews();
        }
    }

    /** Removes the named field's view and the field from the screen. */
    public void removeField(String name) {
        View view = views.remove(name);
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        if (screen != null) {
            Field2 field = Field2.getFieldByName(screen.fields, name);
            if (field != null) {
                screen.fields.remove(field);
            }
        }
    }

    /** The current value of every field view that has one, by field name. */
    public HashMap<String, Object> getFieldValues() {
        HashMap<String, Object> values = new HashMap<>();
        for (Map.Entry<String, View> entry : views.entrySet()) {
            if (entry.getValue() instanceof FieldWidget) {
                Object value = ((FieldWidget) entry.getValue()).getFieldValue();
                if (value != null) {
                    values.put(entry.getKey(), value);
                }
            }
        }
        return values;
    }

    /**
     * The data this screen hands on: the flow so far, its field values, its hidden fields' texts,
     * plus what addExtraParams adds. It is the next screen's flow and the body of its requests.
     */
    public FlowData buildFormData() {
        FlowData data = new FlowData();
        data.mergeFrom(flowData);
        data.values.putAll(getFieldValues());
        if (screen != null) {
            for (Field2 hidden : screen.hiddenFields) {
                if (!isEmpty(hidden.name)) {
                    data.values.put(hidden.name, hidden.text);
                }
            }
        }
        addExtraParams(data);
        return data;
    }

    /** Adds this screen's own parameters to the data it hands on. */
    public void addExtraParams(FlowData data) {
    }

    /**
     * The first validation error among the form's fields, in their order, or null when all are
     * valid; every invalid field shows its error. A field without a message of its own gives the
     * general one. The field is the one whose action asked for validation (may be null).
     */
    public String validateForm(Field2 field) {
        String error = null;
        boolean valid = true;
        for (View view : views.values()) {
            if (view instanceof FormFieldView2 && view.getVisibility() == View.VISIBLE) {
                FormFieldView2 fieldView = (FormFieldView2) view;
                if (!fieldView.isValid()) {
                    fieldView.showError();
                    if (valid) {
                        error = fieldView.getValidationError();
                        valid = false;
                    }
                }
            }
        }
        if (valid) {
            return null;
        }
        return error != null ? error : SdkCore.sessionListener.getLocalizedString("Please check the highlighted fields.");
    }

    /** The screen's time zone id (screen data "time_zone"), or null for the device zone. */
    public String getTimeZone() {
        Object timeZone = screen == null ? null : SdkUtils.getScreenDataValue(screen, "time_zone");
        return timeZone == null || timeZone.toString().isEmpty() ? null : timeZone.toString();
    }

    /** The value saved for a field of a screen (TDScreenOptionSaveFieldValues), or null. */
    public Object getSavedValue(String fieldName, String screenName) {
        HashMap saved = navigator == null ? null : navigator.savedFieldValues.get(screenName);
        return saved == null ? null : saved.get(fieldName);
    }

    // endregion

    // region ScreenCallbacks

    @Override
    public Screen getScreen() {
        return screen;
    }

    @Override
    public String getScreenName() {
        return screen == null || screen.name == null ? "" : screen.name;
    }

    /**
     * A field's value changed: screens that save their values keep them up to date, and the
     * screen's conditionals on that field show or hide their fields.
     */
    @Override
    public void onFieldValueChanged(String screenName, Field2 field) {
        if (navigator != null && screen != null && screen.params.contains(Screen.TDScreenOptionSaveFieldValues)) {
            navigator.savedFieldValues.put(screen.name, getFieldValues());
        }
        if (screen != null && field != null && field.view instanceof FieldWidget && field.view.getParent() instanceof ViewGroup) {
            for (Conditional conditional : screen.conditionals) {
                if (field.name.equals(conditional.fieldName)) {
                    applyConditional(conditional, field.view);
                }
            }
        }
    }

    /**
     * While the value matches (type EQ, the default, GT or GTEQ, as RuleEvaluator compares), the
     * conditional's fields show right below the field that decides; otherwise they are removed.
     */
    private void applyConditional(Conditional conditional, View fieldView) {
        Object value = ((FieldWidget) fieldView).getFieldValue();
        String text = value == null ? "" : value.toString();
        boolean matches;
        if ("GT".equals(conditional.type)) {
            matches = SdkUtils.parseIntOrDefault(text) > SdkUtils.parseIntOrDefault(conditional.value);
        } else if ("GTEQ".equals(conditional.type)) {
            matches = SdkUtils.parseIntOrDefault(text) >= SdkUtils.parseIntOrDefault(conditional.value);
        } else {
            matches = text.equals(conditional.value);
        }
        ViewGroup parent = (ViewGroup) fieldView.getParent();
        View above = fieldView;
        for (Field2 field : conditional.fields) {
            boolean shown = field.view != null && field.view.getParent() == parent;
            if (matches && !shown) {
                addFieldView(parent, parent.indexOfChild(above) + 1, field);
            } else if (!matches && shown) {
                removeField(field.name);
            }
            if (matches) {
                above = field.view;
            }
        }
    }

    /**
     * Opens a link from a field: a relative path is a request to the server, tel: a call, any
     * other URL goes to the app that handles it.
     */
    @Override
    public void showMessage(String url) {
        if (isEmpty(url)) {
            return;
        }
        Uri uri = Uri.parse(url);
        if (uri.getScheme() == null) {
            Action request = new Action();
            request.type = "url";
            request.value = url;
            onFieldAction(request, null);
        } else if (uri.getScheme().equals("tel")) {
            new CallPhoneAction(this, uri.getSchemeSpecificPart(), null).onAction(null);
        } else {
            startActionIntent(new Intent(Intent.ACTION_VIEW, uri), null);
        }
    }

    /** "Next" on a field's keyboard; the last field of the form closes the keyboard. */
    @Override
    public void onViewEvent(FormFieldView2 view) {
        FormFieldView2 last = null;
        for (int i = 0; contentLayout != null && i < contentLayout.getChildCount(); i++) {
            if (contentLayout.getChildAt(i) instanceof FormFieldView2) {
                last = (FormFieldView2) contentLayout.getChildAt(i);
            }
        }
        if (view != null && view == last && activity != null) {
            SdkUtils.hideKeyboard(activity);
        } else if (view != null && view.getParent() != null && contentLayout != null) {
            // after the keyboard's own move: the next field that isn't locked
            view.post(() -> FocusNavigator.advanceField(contentLayout, view));
        }
    }

    /** A key on a field, before the keyboard sees it; true when the screen consumed it. Tab (with shift: back) moves to the next field that isn't locked. */
    @Override
    public boolean onKeyEvent(FormFieldView2 view, KeyEvent event) {
        if (view != null && contentLayout != null && event != null && event.getKeyCode() == KeyEvent.KEYCODE_TAB && event.getAction() == KeyEvent.ACTION_DOWN) {
            return FocusNavigator.moveFocus(contentLayout, view, !event.isShiftPressed());
        }
        return false;
    }

    // endregion

    // region actions and requests

    /** A field's tap: its action runs on this screen. */
    private class FieldTap implements OnActionListener {
        @Override
        public void onAction(Field2 field) {
            onFieldAction(field.action, field);
        }
    }

    /**
     * Runs an action of the screen or of one of its fields: "screen" pushes the named screen,
     * "modal" shows it as a modal, "url"/"alert_url" send the form to the server (the action's
     * data joins the flow first, so it goes along), "document" too, for a file that opens in a viewer,
     * "call" dials, "appAuth" signs in at the authorization server the action names (AppAuth, in the browser),
     * "oauth" signs in at the login page it names in a hidden web view (OAuthWebView),
     * "openUrl"/"webview" open the URL, "event" goes to onActionPressed, "back" and "close" leave,
     * "dialog" with the value "dismiss" closes the dialog, "gardafenAppStore" opens the app's store
     * page, "logout" ends the session. An agreement field's action shows its document (AgreementScreen).
     */
    @Override
    public void onFieldAction(Action action, Field2 field) {
        if (action == null) {
            return;
        }
        if (action.needsValidation) {
            String error = validateForm(field);
            if (error != null) {
                hostActivity.showAlert(error);
                return;
            }
        }
        if (action.preNavigation.contains(Action.TDActionNavDismissDialog)) {
            activity.dismissDialog();
        }
        if (action.preNavigation.contains(Action.TDActionNavCloseModalScreen) && navigator.getParentController() != null) {
            navigator.getParentController().dismissModal();
        }
        if (field != null && field.params.contains("TDFieldOptionIsAgreement") && action.data != null) {
            AgreementScreen.show(this, action, field);
            return;
        }
        String type = action.type == null ? "" : action.type;
        switch (type) {
            case "screen":
            case "modal":
            case "modal_screen": {
                BaseScreen next = screenForAction(action);
                if (next == null) {
                    TdLog.logError(this, " no screen named " + action.value);
                } else if (!type.equals("screen")) {
                    // the modal hands its result back to the screen's delegate (DermAddTreatmentPage), else
                    // to this screen (e.g. a DataCallback); a "modal_screen" action's data is the modal's screen data
                    next.screen.modalDelegate = screen.delegate != null ? screen.delegate : this;
                    if (type.equals("modal_screen") && action.data != null) {
                        next.screen.data.put(Screen.SCREEN_DATA_KEY, action.data);
                    }
                    navigator.showModal(next, fieldsUpdate);
                } else {
                    navigator.pushScreen(next, true);
                }
                break;
            }
            case "url":
            case "alert_url":
            case "document":
                flowData.addJson(action.data);
                new RequestRunnable(this, action, action.preNavigation.contains(Action.TDActionNavShowHUD), field).run();
                break;
            case "call":
                new CallPhoneAction(this, action.value, action).onAction(field);
                break;
            case "appAuth":
                ((BaseAppActivity) activity).startAuthFlow(action);
                break;
            case "oauth":
                startOAuthWebView(action, field);
                break;
            case "openUrl":
            case "webview":
                startActionIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(action.value)), action);
                break;
            case "event":
                onActionPressed(action.value);
                break;
            case "back":
                onBack();
                break;
            case "close":
                if (navigator.getParentController() != null) {
                    navigator.getParentController().dismissModal();
                }
                break;
            case "dialog":
                if ("dismiss".equals(action.value)) {
                    activity.dismissDialog();
                    if (defaultDialog != null) {
                        defaultDialog.hide(() -> kotlin.Unit.INSTANCE);
                    }
                }
                break;
            case "gardafenAppStore":
                SdkUtils.openPlayStore(hostActivity, hostActivity.getPackageName());
                break;
            case "logout":
                activity.logOut(true);
                break;
            default:
                TdLog.logWarning(this, " unhandled action type: " + type);
                break;
        }
    }

    /**
     * The hidden web view signs in at the login page that the action names with the form's user
     * name and password; once it has the tokens (or falls back) its oAuth_success_action runs.
     */
    private void startOAuthWebView(Action action, Field2 field) {
        JSONObject params = new JSONObject(buildFormData().values);
        try {
            for (Iterator<String> keys = action.data.keys(); keys.hasNext(); ) {
                String key = keys.next();
                params.put(key, action.data.get(key));
            }
        } catch (JSONException e) {
            TdLog.logError(this, " oauth params: " + e.getMessage());
        }
        Action next = ActionParser.parseAction(action.data.optJSONObject("oAuth_success_action"));
        navigator.oauthWebView = new OAuthWebView(activity, ApiClient.resolveUrl(action.value), params,
                (ViewGroup) navigator.getRootView(), true, (proceed, pending) -> { if (proceed) onFieldAction(next, field); });
    }

    /** A named local action ("event" actions); subclasses handle their own names. */
    public void onActionPressed(String name) {
        TdLog.logInfo(this, " unhandled event: " + name);
    }

    /** Continues the flow with the screen's own action. */
    public void continueToNext() {
        if (screen != null && screen.action != null) {
            onFieldAction(screen.action, null);
        }
    }

    /**
     * The screen an action leads to: the "screen" named in its data, or its value for screen and
     * modal actions; null when there is none.
     */
    public BaseScreen screenForAction(Action action) {
        String name = action.data != null ? action.data.optString("screen") : "";
        if (name.isEmpty() && ("screen".equals(action.type) || "modal".equals(action.type) || "modal_screen".equals(action.type))) {
            name = action.value;
        }
        if (isEmpty(name)) {
            return null;
        }
        BaseScreen next = Screen.loadScreenByName(hostActivity, name);
        if (next != null && next.screen != null && next.screen.params.contains(Screen.TDScreenOptionStartNewFlow)) {
            next.flowData = new FlowData();
        }
        return next;
    }

    /** Starts an activity for an action; without an app for it the user is told so. */
    public void startActionIntent(Intent intent, Action action) {
        try {
            hostActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            TdLog.logError(this, " no activity for " + intent + (action == null ? "" : " (" + action.type + ")"));
            hostActivity.showAlert(SdkCore.sessionListener.getLocalizedString("No app can open this."));
        }
    }

    /**
     * A server answer to this screen's request: it is kept for the next screen, changed screens
     * are refreshed on the stack, and its actions run.
     */
    public void onFieldsUpdated(FieldsUpdateEvent event) {
        onFieldsUpdated(event, null);
    }

    /** As onFieldsUpdated(event); the callback runs once the stack is refreshed. */
    public void onFieldsUpdated(FieldsUpdateEvent event, ResponseCallbackType callback) {
        fieldsUpdate = event;
        flowSource = event.source;
        // a sign-in answer: the credentials are kept and the member is the current user
        if (event.json.has("person_id") || event.json.has("jwt_token")) {
            SdkCore.config.handleAuthResponse(event.json);
            SdkCore.sdkHelper.saveUser(User.createUserWithData(event.json));
            activity.setSignedIn(true);
            if (SdkCore.config.jwt != null) {
                SdkManager.getInstance(hostActivity).scheduleJwtRefresh();
            }
        }
        if (!event.screens.isEmpty()) {
            SdkCore.sdkHelper.mergeItems(event.screens);
            navigator.refreshScreens(event.screens, this, callback, AppEvent.REFRESH_STACK);
        } else if (callback != null) {
            callback.execute();
        }
        for (Action action : event.actions) {
            onFieldAction(action, null);
        }
    }

    /** The request failed; the user sees its message. */
    public void onApiError(ApiError error) {
        TdLog.logError(this, " request failed: " + error);
        if (hostActivity != null && !isEmpty(error.message)) {
            hostActivity.showAlert(error.message);
        }
    }

    /**
     * Sends the form (buildFormData, in requestContext) to the action URL given to execute, on a
     * background thread. The field's view shows its spinner meanwhile.
     */
    public class RequestTask extends AsyncTask<String, Void, Pair<Boolean, ?>> {
        final Field2 field;
        final ApiClient.HttpMethod method;

        public RequestTask(Field2 field, ApiClient.HttpMethod method) {
            this.field = field;
            this.method = method;
        }

        @Override
        protected void onPreExecute() {
            runningRequest = this;
            if (field != null && field.view instanceof FieldHost) {
                ((FieldHost) field.view).showLoading();
            }
        }

        @Override
        protected Pair<Boolean, ?> doInBackground(String... urls) {
            return ApiClient.getInstance(hostActivity, ApiClient.requestToken)
                    .makeApiCall(method, urls[0], requestContext.values, true);
        }

        @Override
        protected void onCancelled(Pair<Boolean, ?> result) {
            finish();
        }

        @Override
        protected void onPostExecute(Pair<Boolean, ?> result) {
            finish();
            if (result.first && result.second instanceof JSONObject) {
                FieldsUpdateEvent event = new FieldsUpdateEvent(field != null ? field.view : null, (JSONObject) result.second);
                event.source = requestContext;
                onFieldsUpdated(event);
            } else if (result.first && result.second instanceof FileResponse) {
                FileResponse file = (FileResponse) result.second;
                SdkUtils.openFileWithViewer(activity, file.file, file.contentType, null);
            } else if (result.first) {
                TdLog.logInfo(BaseScreen.this, " request answered without JSON object: " + result.second);
            } else {
                onApiError(result.second instanceof ApiError ? (ApiError) result.second
                        : new ApiError(500, String.valueOf(result.second)));
            }
            if (refreshTarget != null && refreshTarget.isRefreshing()) {
                refreshTarget.setRefreshing(false);
            }
        }

        private void finish() {
            if (runningRequest == this) {
                runningRequest = null;
            }
            if (field != null && field.view instanceof FieldHost) {
                ((FieldHost) field.view).hideLoading();
            }
        }
    }

    // endregion

    // region location (LocationHelper reports to the screen that asked)

    public void onLocationGranted() {
    }

    public void onLocationDenied() {
    }

    public void onLocationUpdated(Location location) {
    }

    public String getLocationTipTitle() {
        return SdkCore.sessionListener.getLocalizedString("Location Services");
    }

    public String getLocationTipMessage() {
        return SdkCore.sessionListener.getLocalizedString("Turn on location so we can find what is near you.");
    }

    // endregion

    /**
     * Touches on the logo: five taps within three seconds open the server switch screen (the
     * screen whose controller is SwitchServerViewController) as a modal.
     */
    public void handleTouchEvent(MotionEvent event) {
        if (event.getActionMasked() != MotionEvent.ACTION_UP) {
            return;
        }
        long now = System.currentTimeMillis();
        if (logoTaps == 0 || now - firstLogoTap > LOGO_TAP_WINDOW) {
            logoTaps = 0;
            firstLogoTap = now;
        }
        if (++logoTaps < LOGO_TAPS) {
            return;
        }
        logoTaps = 0;
        for (Screen candidate : SdkCore.sdkHelper.items) {
            if ("SwitchServerViewController".equals(candidate.osController)) {
                BaseScreen serverScreen = Screen.loadScreenByName(hostActivity, candidate.name);
                if (serverScreen != null && navigator != null) {
                    navigator.showModal(serverScreen, null);
                }
                return;
            }
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
