/*
 * Persisted screen definition (an ActiveAndroid model in the screens table) and the entry points
 * that turn one into a UI controller. Columns hold scalar properties and the parent link, while
 * child collections live in plain in-memory lists with matching db* methods that query rows
 * pointing back at this screen. loadScreenByIdentifier and loadScreenByName look a screen up
 * through SdkCore.sdkHelper, ask the activity's screenFactory for a controller named by
 * osController and attach the screen to it. deepCopy rebuilds the whole tree so each copied child
 * points at its new owner.
 */
package com.gardafen.members.sdk.data;

import app.api.FieldsUpdateEvent;
import app.api.FlowData;
import app.base.BaseScreen;

import app.ui.TdLog;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.gardafen.members.sdk.BaseActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.utils.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "screens")
public final class Screen extends Model {
    /**
     * Key in the data map under which the JSON passed to loadScreenByIdentifier is stored and
     * merged.
     */
    public static final String SCREEN_DATA_KEY = "screen_data";

    /**
     * Screen option names; each constant's value is the same text as its name.
     */
    public static final String TDScreenOptionActionDismiss = "TDScreenOptionActionDismiss";
    public static final String TDScreenOptionAutoRefresh = "TDScreenOptionAutoRefresh";
    public static final String TDScreenOptionClearSavedFieldValues = "TDScreenOptionClearSavedFieldValues";
    public static final String TDScreenOptionDismissDialogOnTransition = "TDScreenOptionDismissDialogOnTransition";
    public static final String TDScreenOptionDispatchAnalyticsData = "TDScreenOptionDispatchAnalyticsData";
    public static final String TDScreenOptionDontSendParams = "TDScreenOptionDontSendParams";
    public static final String TDScreenOptionFAB = "TDScreenOptionFAB";
    public static final String TDScreenOptionForceModalScreen = "TDScreenOptionForceModalScreen";
    public static final String TDScreenOptionHasSensitiveData = "TDScreenOptionHasSensitiveData";
    public static final String TDScreenOptionHideTitle = "TDScreenOptionHideTitle";
    public static final String TDScreenOptionIgnoreScreenLayout = "TDScreenOptionIgnoreScreenLayout";
    public static final String TDScreenOptionIncludeAppEntryParams = "TDScreenOptionIncludeAppEntryParams";
    public static final String TDScreenOptionIsAppEntry = "TDScreenOptionIsAppEntry";
    public static final String TDScreenOptionIsCard = "TDScreenOptionIsCard";
    public static final String TDScreenOptionIsHome = "TDScreenOptionIsHome";
    public static final String TDScreenOptionKinsaAvailability = "TDScreenOptionKinsaAvailability";
    public static final String TDScreenOptionNavBarLogo = "TDScreenOptionNavBarLogo";
    public static final String TDScreenOptionNavBarOverlay = "TDScreenOptionNavBarOverlay";
    public static final String TDScreenOptionNavBarType2 = "TDScreenOptionNavBarType2";
    public static final String TDScreenOptionNoBar = "TDScreenOptionNoBar";
    public static final String TDScreenOptionNoMasking = "TDScreenOptionNoMasking";
    public static final String TDScreenOptionPullToRefresh = "TDScreenOptionPullToRefresh";
    public static final String TDScreenOptionRefreshScrollToTop = "TDScreenOptionRefreshScrollToTop";
    public static final String TDScreenOptionRequestReview = "TDScreenOptionRequestReview";
    public static final String TDScreenOptionSaveFieldValues = "TDScreenOptionSaveFieldValues";
    public static final String TDScreenOptionShowDefaultDialog = "TDScreenOptionShowDefaultDialog";
    public static final String TDScreenOptionShowFilePicker = "TDScreenOptionShowFilePicker";
    public static final String TDScreenOptionStartNewFlow = "TDScreenOptionStartNewFlow";
    public static final String TDScreenOptionSuppressPhotoOptions = "TDScreenOptionSuppressPhotoOptions";
    public static final String TDScreenOptionTrackAction = "TDScreenOptionTrackAction";
    public static final String TDScreenOptionWaitForRefresh = "TDScreenOptionWaitForRefresh";
    public static final String TDScreenOptionWhiteFooter = "TDScreenOptionWhiteFooter";

    @Column(name = "action")
    public Action action;

    @Column(name = "appVersion")
    public int appVersion;

    @Column(name = "backgroundColor")
    public String backgroundColor;

    @Column(name = "backgroundImage")
    public String backgroundImage;

    @Column(name = "barColor")
    public String barColor;

    /**
     * Kept in memory only; stored rows are read back through dbConditionals.
     */
    public List<Conditional> conditionals = new ArrayList<>();

    /**
     * Stored under the "data" column, separate from the in-memory data map below.
     */
    @Column(name = "data")
    public byte[] dbData;

    public List<Dialog2> dialogs = new ArrayList<>();

    /**
     * Per-screen values, including the merged JSON under SCREEN_DATA_KEY; deepCopy gives the copy
     * its own map, but the values themselves, such as that JSONObject, are shared.
     */
    public HashMap<String, Object> data = new HashMap<>();
    public Object delegate;
    public List<Field2> fields = new ArrayList<>();
    public List<Field2> footerFields = new ArrayList<>();
    public List<Field2> hiddenFields = new ArrayList<>();
    /**
     * Stored int column, unrelated to Object.hashCode(); deepCopy carries it over unchanged.
     */
    @Column(name = "hashCode")
    public int hashCode;
    @Column(name = "identifier")
    public String identifier;
    public Object modalDelegate;
    @Column(name = "name")
    public String name;
    @Column(name = "osController")
    public String osController;
    /**
     * In-memory parameter list; dbParams is its stored column and starts as an empty string.
     */
    public ArrayList<String> params = new ArrayList<>();
    @Column(name = "params")
    public String dbParams = "";
    /**
     * Back reference to the owning screen; dbChildScreens finds children by matching this column.
     */
    @Column(name = "parentScreen")
    public Screen parentScreen;
    @Column(name = "progress")
    public int progress;
    @Column(name = "saveScreen")
    public boolean saveScreen;
    public List<Screen> childScreens = new ArrayList<>();
    public List<ScreenLayout> screenLayouts = new ArrayList<>();
    @Column(name = "timestamp")
    public long timestamp;
    @Column(name = "title")
    public String title;

    /**
     * Returns null when no screen has the identifier; otherwise the controller's flowData and
     * fieldsUpdate are replaced only by non-null arguments. When jsonObject is given and data
     * already holds a JSONObject under SCREEN_DATA_KEY, each incoming key is put into it, so
     * incoming values win: existing {"a":1,"b":2} plus {"b":3,"c":4} gives {"a":1,"b":3,"c":4}. If
     * the key is absent the object is stored as is; if the key holds something other than a
     * JSONObject, the incoming JSON is not stored.
     */
    public static BaseScreen loadScreenByIdentifier(BaseActivity baseActivity, String str, FlowData flowData, FieldsUpdateEvent fieldsUpdateEvent, JSONObject jsonObject) {
        Screen screen = SdkCore.sdkHelper.findByIdentifier(str);
        if (screen == null) {
            return null;
        }
        BaseScreen baseScreen = baseActivity.screenFactory.createController(screen.osController);
        if (flowData != null) {
            baseScreen.flowData = flowData;
        }
        if (fieldsUpdateEvent != null) {
            baseScreen.fieldsUpdate = fieldsUpdateEvent;
        }
        if (jsonObject != null) {
            if (screen.data.containsKey(SCREEN_DATA_KEY)) {
                Object obj = screen.data.get(SCREEN_DATA_KEY);
                if (obj instanceof JSONObject) {
                    JSONObject existingData = (JSONObject) obj;
                    Iterator<String> keys = jsonObject.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        try {
                            // A failing key is skipped and the remaining keys are still merged.
                            existingData.put(key, jsonObject.get(key));
                        } catch (Exception ignored) {
                        }
                    }
                    screen.data.put(SCREEN_DATA_KEY, existingData);
                }
            } else {
                screen.data.put(SCREEN_DATA_KEY, jsonObject);
            }
            // The url_request_data object is turned into a map and added to
            // baseScreen.flowData.values, overwriting equal keys; baseScreen.flowData must be
            // non-null by this point.
            if (jsonObject.has("url_request_data")) {
                String requestData = String.valueOf(jsonObject.opt("url_request_data"));
                StringBuilder sb = new StringBuilder();
                sb.append(" loadScreenByIdentifier, url_request_data: ");
                sb.append(requestData);
                TdLog.logInfo(Screen.class, sb.toString());
                try {
                    HashMap<String, Object> map = JsonUtils.toMap(jsonObject.optJSONObject("url_request_data"));
                    baseScreen.flowData.values.putAll(map);
                } catch (JSONException e) {
                    StringBuilder errorSb = new StringBuilder();
                    errorSb.append(" loadScreenByIdentifier, error processing url_request_data: ");
                    errorSb.append(e.getMessage());
                    TdLog.logError(Screen.class, errorSb.toString());
                }
            }
        }
        // The screen is attached only after its data has been merged, so the controller sees the
        // final values.
        baseScreen.screen = screen;
        return baseScreen;
    }

    /**
     * Same lookup and controller creation as loadScreenByIdentifier, with no flow data, field
     * updates or JSON merged in.
     */
    public static BaseScreen loadScreenByName(BaseActivity baseActivity, String str) {
        Screen screen = SdkCore.sdkHelper.findByName(str);
        if (screen == null) {
            return null;
        }
        BaseScreen baseScreen = baseActivity.screenFactory.createController(screen.osController);
        baseScreen.screen = screen;
        return baseScreen;
    }

    /**
     * Each db* method asks getMany for rows of the given model whose named column refers to this
     * screen; none of them fill the in-memory lists.
     */
    public List<Screen> dbChildScreens() {
        return getMany(Screen.class, "parentScreen");
    }

    public List<Conditional> dbConditionals() {
        return getMany(Conditional.class, "screen");
    }

    public List<Dialog2> dbDialogs() {
        return getMany(Dialog2.class, "screen");
    }

    /**
     * Body, footer and hidden fields are all Field2 rows, told apart by which column ("screen",
     * "screenFooter" or "screenHiddenFields") points at the screen.
     */
    public List<Field2> dbFields() {
        return getMany(Field2.class, "screen");
    }

    public List<Field2> dbFooterFields() {
        return getMany(Field2.class, "screenFooter");
    }

    public List<Field2> dbHiddenFields() {
        return getMany(Field2.class, "screenHiddenFields");
    }

    public List<ScreenLayout> dbScreenLayouts() {
        return getMany(ScreenLayout.class, "screen");
    }

    /**
     * Builds an unsaved copy: scalars are assigned, lists get new instances, and every nested
     * object is deep-copied with the new screen as its owner. dbData, dbParams, delegate and
     * modalDelegate are not carried over, so dbParams keeps its empty default and the delegates
     * are null.
     */
    public Screen deepCopy(Screen parentScreen) {
        Screen copy = new Screen();
        copy.backgroundColor = this.backgroundColor;
        copy.backgroundImage = this.backgroundImage;
        copy.barColor = this.barColor;
        copy.data = new HashMap<>(this.data);
        copy.identifier = this.identifier;
        copy.name = this.name;
        copy.osController = this.osController;
        copy.progress = this.progress;
        copy.saveScreen = this.saveScreen;
        copy.title = this.title;
        Action action2 = this.action;
        copy.action = action2 != null ? action2.deepCopy(copy, null) : null;
        for (Field2 field : this.fields) {
            List<Field2> list = copy.fields;
            // The slot in which copy is passed tells Field2.deepCopy which list owns the field:
            // second for body, third for footer, fourth for hidden.
            list.add(field.deepCopy(list, copy, null, null, null));
        }
        for (Field2 footerField : this.footerFields) {
            List<Field2> footerList = copy.footerFields;
            footerList.add(footerField.deepCopy(footerList, null, copy, null, null));
        }
        for (Field2 hiddenField : this.hiddenFields) {
            copy.hiddenFields.add(hiddenField.deepCopy(copy.hiddenFields, null, null, copy, null));
        }
        for (Conditional conditional : this.conditionals) {
            copy.conditionals.add(conditional.deepCopy(copy));
        }
        for (Dialog2 dialog : this.dialogs) {
            copy.dialogs.add(dialog.deepCopy(copy));
        }
        copy.params = new ArrayList<>(this.params);
        // Children are copied recursively with the new copy as their parent, so the whole subtree
        // is rebuilt.
        for (Screen childScreen : this.childScreens) {
            copy.childScreens.add(childScreen.deepCopy(copy));
        }
        for (ScreenLayout layout : this.screenLayouts) {
            copy.screenLayouts.add(layout.deepCopy(copy));
        }
        // Uses the argument, not this.parentScreen, so a copied subtree can be hung under a
        // different screen.
        copy.parentScreen = parentScreen;
        copy.hashCode = this.hashCode;
        copy.appVersion = this.appVersion;
        copy.timestamp = this.timestamp;
        return copy;
    }

    /**
     * Searches body fields first, then footer fields, returning the first whose name equals str,
     * or null; hidden fields are not searched. Every field searched must have a non-null name,
     * since equals is called on it.
     */
    public Field2 fieldForFieldName(String str) {
        Field2 field;
        Iterator<Field2> iterator = this.fields.iterator();
        while (true) {
            if (!iterator.hasNext()) {
                field = null;
                break;
            }
            field = iterator.next();
            if (field.name.equals(str)) {
                break;
            }
        }
        if (field != null) {
            return field;
        }
        Iterator<Field2> footerIterator = this.footerFields.iterator();
        while (true) {
            if (!footerIterator.hasNext()) {
                return null;
            }
            field = footerIterator.next();
            if (field.name.equals(str)) {
                return field;
            }
        }
    }

    /**
     * Includes name, controller, title, action, fields and footer fields only; hidden fields,
     * conditionals and dialogs are left out.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Screen{name='");
        sb.append(this.name);
        sb.append('\'');
        sb.append(", osController='");
        sb.append(this.osController);
        sb.append('\'');
        sb.append(", title='");
        sb.append(this.title);
        sb.append('\'');
        sb.append(", action=");
        sb.append(this.action);
        sb.append(", fields=");
        sb.append(this.fields);
        sb.append(", footerFields=");
        sb.append(this.footerFields);
        sb.append('}');
        return sb.toString();
    }
}
