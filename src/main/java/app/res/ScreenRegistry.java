/*
 * Keeps an in-memory registry of screens and campaigns and moves it to and from the ActiveAndroid
 * database. Campaigns are mirrored into flat notification and geofence lists that addScreen and
 * deleteCampaign keep in step, and they are read from the database lazily on the first lookup.
 * Screens are stored as a tree of fields, dialogs, options, links and child screens, with params
 * joined by "|" and data packed by packBundle. User, auth and SSO data live in SdkCore or private
 * fields when SdkUtils.isSdkRuntime() is true, and in database rows otherwise.
 */
package app.res;

import campaigns.Campaign;
import campaigns.CampaignNotification;
import campaigns.Geofence;
import campaigns.GeofenceRecord;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.query.Select;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.AuthData;
import com.gardafen.members.sdk.data.Dialog2;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.HttpCredentials;
import com.gardafen.members.sdk.data.Link;
import com.gardafen.members.sdk.data.OauthParams;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.SsoAuth;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.utils.SdkUtils;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScreenRegistry {

    /**
     * Registered campaigns; notifications and geofences below hold exactly the children of the
     * campaigns listed here, kept in step by addScreen and deleteCampaign.
     */
    private List<Campaign> screens = new Vector<Campaign>();

    private List<CampaignNotification> notifications = new Vector<CampaignNotification>();

    private List<Geofence> geofences = new Vector<Geofence>();

    /**
     * Runs the one-time database load first, then returns the live list itself, so callers that
     * delete while iterating must copy it first, as clearCachedData does.
     */
    public List<Campaign> getCampaigns() {
        loadCampaigns();
        return screens;
    }

    // Keys end in a suffix telling how the value bytes are stored:
    // ".jo" a JSON object, ".ja" a JSON array, ".se" a serialized object.
    public static HashMap<String, Object> unpackBundle(byte[] ca) {
        // A null input yields an empty map rather than null.
        HashMap<String, Object> packedObjects = new HashMap<String, Object>();
        if (ca == null)
            return packedObjects;
        HashMap<String, Object> unserialized = new HashMap<String, Object>();
        // If reading fails or the stored object is not a HashMap, the exception is swallowed and
        // the map stays empty, so the result is empty too.
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(ca);
            ObjectInputStream in = new ObjectInputStream(bis);
            unserialized = (HashMap<String, Object>) in.readObject();
        } catch (Exception e) {
        }
        Iterator it = unserialized.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            String key = pairs.getKey().toString();
            Object obj = pairs.getValue();
            // Values that are not byte arrays, and keys too short to carry a suffix, are dropped;
            // a key like "ab" is removed here.
            if ((pairs.getValue() instanceof byte[]) == false || key.length() < 3) {
                it.remove();
                continue;
            }
            // The last three characters pick the format: "config.jo" gives ".jo" and is stored
            // under "config". replace removes every occurrence of the suffix text, not only the
            // trailing one.
            String endPart = key.substring(key.length() - 3, key.length());
            if (endPart.equals(".jo")) {
                JSONObject packedThing;
                try {
                    String sca = new String((byte[]) obj, "UTF-8");
                    packedThing = new JSONObject(sca);
                    packedObjects.put(key.replace(".jo", ""), packedThing);
                } catch (Exception ex) {
                }
            } else if (endPart.equals(".ja")) {
                JSONArray packedThing;
                try {
                    String sca = new String((byte[]) obj, "UTF-8");
                    packedThing = new JSONArray(sca);
                    packedObjects.put(key.replace(".ja", ""), packedThing);
                } catch (Exception ex) {
                }
            } else if (endPart.equals(".se")) {
                Serializable packedThing;
                try {
                    packedThing = (Serializable) new ObjectInputStream(new ByteArrayInputStream((byte[]) obj)).readObject();
                    packedObjects.put(key.replace(".se", ""), packedThing);
                } catch (Exception ex) {
                }
            }
            // Each visited entry leaves the intermediate map; entries with an unknown suffix or
            // unparsable bytes are dropped without trace.
            it.remove();
        }
        return packedObjects;
    }

    /**
     * The inverse of unpackBundle: JSON objects and arrays are stored as their text (".jo",
     * ".ja"), other serializable values serialized (".se"); the map of byte arrays is serialized.
     */
    public byte[] packBundle(HashMap<String, Object> o) {
        // JSON types are tested before Serializable so they are stored as text. Values that are
        // neither are left out, and a value that fails to serialize is skipped alone. If the whole
        // map fails, null is returned; a null map, for example, throws inside the try and gives
        // null.
        HashMap<String, Object> packed = new HashMap<String, Object>();
        try {
            for (Map.Entry<String, Object> entry : o.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof JSONObject) {
                    packed.put(entry.getKey() + ".jo", value.toString().getBytes("UTF-8"));
                } else if (value instanceof JSONArray) {
                    packed.put(entry.getKey() + ".ja", value.toString().getBytes("UTF-8"));
                } else if (value instanceof Serializable) {
                    try {
                        ByteArrayOutputStream valueBytes = new ByteArrayOutputStream();
                        ObjectOutputStream valueOut = new ObjectOutputStream(valueBytes);
                        valueOut.writeObject(value);
                        valueOut.close();
                        packed.put(entry.getKey() + ".se", valueBytes.toByteArray());
                    } catch (Exception valueError) {
                    }
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(packed);
            out.close();
            return bytes.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    public void setConfig(User config) {
        // A null user is ignored, and the current user stays.
        if (config != null)
            SdkCore.currentUser = config;
    }

    public void onScreenUpdated(Campaign screen, List<CampaignNotification> notifications) {
    }

    public void onScreenClosed(Campaign screen) {
    }

    public User getUser() {
        // Reads only the static current user; loadUser or saveUser fill it.
        return SdkCore.currentUser;
    }

    public void onPause() {
    }

    public void onEventsLoaded(List<Field2> fields) {
    }

    public void onResume() {
    }

    public void removeByName(Screen screen) {
        if (screen == null)
            return;
        // After a removal, i is stepped back so the element that shifted into slot i is checked
        // too; every case-insensitive name match goes.
        for (int i = 0; i < items.size(); i++) {
            Screen item = items.get(i);
            if (item.name.equalsIgnoreCase(screen.name)) {
                items.remove(i);
                i--;
            }
        }
    }

    public void onKeysChanged(ArrayList<String> keys) {
    }

    public void removeUnsaved() {
        // Keeps only items with saveScreen set, so logout and reset drop the session's screens.
        for (int i = 0; i < items.size(); i++) {
            Screen item = items.get(i);
            if (item.saveScreen == false) {
                items.remove(i);
                i--;
            }
        }
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void removeMismatchedIds() {
        // Keeps only items whose identifier equals their name, ignoring case.
        for (int i = 0; i < items.size(); i++) {
            Screen item = items.get(i);
            if (item.identifier.equalsIgnoreCase(item.name) == false) {
                items.remove(i);
                i--;
            }
        }
    }

    public Campaign getCampaign(String name) {
        // Loads campaigns if needed, then returns the first case-insensitive name match, or null.
        loadCampaigns();
        for (int i = 0; i < screens.size(); i++) {
            Campaign s = screens.get(i);
            if (s.name.equalsIgnoreCase(name))
                return s;
        }
        return null;
    }

    public void onConfigLoaded(JSONObject obj) {
    }

    /**
     * In-memory screens; mergeItems keeps at most one per name and identifier pair.
     */
    public List<Screen> items = new Vector<Screen>();

    public Screen resolveItem(Screen item) {
        return item;
    }

    public void mergeItems(List<Screen> newItems) {
        // For each new item, existing items with the same name and identifier (ignoring case) are
        // removed, then the new one is appended, so a replaced item moves to the end. Items [A/1,
        // B/2] merged with [A/1'] become [B/2, A/1'].
        for (Screen newItem : newItems) {
            for (int i = 0; i < items.size(); i++) {
                Screen s = items.get(i);
                if (s.name.equalsIgnoreCase(newItem.name) && s.identifier.equalsIgnoreCase(newItem.identifier)) {
                    items.remove(s);
                    i--;
                }
            }
            items.add(newItem);
        }
    }

    public void onItemAdded(Screen item) {
    }

    public AuthData getAuthData() {
        // In SDK runtime the in-memory copy is returned; otherwise the first AuthData row, or null
        // when the table is empty.
        if (SdkUtils.isSdkRuntime()) {
            return sdkAuthData;
        }
        return new Select().from(AuthData.class).executeSingle();
    }

    public List<GeofenceRecord> getRules() {
        return new Select().from(GeofenceRecord.class).execute();
    }

    public SsoAuth getSso() {
        if (SdkUtils.isSdkRuntime()) {
            return sdkSso;
        }
        return new Select().from(SsoAuth.class).executeSingle();
    }

    public void addScreen(Campaign screen) {
        // A campaign with the same name, ignoring case, is removed first along with its
        // notifications and geofences, so re-adding a campaign replaces it instead of duplicating
        // its children. Nothing is written to the database here.
        for (int i = 0; i < screens.size(); i++) {
            Campaign s = screens.get(i);
            if (s.name.equalsIgnoreCase(screen.name)) {
                screens.remove(s);
                notifications.removeAll(s.notifications);
                geofences.removeAll(s.geofences);
                i--;
            }
        }
        screens.add(screen);
        for (CampaignNotification notification : screen.notifications)
            notifications.add(notification);
        for (Geofence geofence : screen.geofences)
            geofences.add(geofence);
    }

    public Geofence findGeofence(String id) {
        // Loads campaigns if needed; matches the geofence id ignoring case and returns null when
        // none matches.
        loadCampaigns();
        for (int i = 0; i < geofences.size(); i++) {
            Geofence g = geofences.get(i);
            if (g.id.equalsIgnoreCase(id))
                return g;
        }
        return null;
    }

    public CampaignNotification findNotification(String name) {
        // Loads campaigns if needed; returns the first notification whose name matches ignoring
        // case, or null.
        loadCampaigns();
        for (CampaignNotification n : notifications) {
            if (n.name.equalsIgnoreCase(name))
                return n;
        }
        return null;
    }

    public List<Screen> getSensitiveItems() {
        List<Screen> sensitiveItems = new ArrayList<Screen>();
        for (Screen item : items) {
            // Tests dbParams, the "|"-joined form written by saveScreen and read by loadScreen,
            // not the params list, and matches it as a substring.
            if (item.dbParams.contains("TDScreenOptionHasSensitiveData"))
                sensitiveItems.add(item);
        }
        return sensitiveItems;
    }

    public void onSettingsLoaded(JSONObject obj) {
    }

    public Screen findByIdentifier(String identifier) {
        // Returns the first case-insensitive identifier match, or null; prepareMigration uses this
        // to skip screens already held.
        for (Screen item : items) {
            if (item.identifier.equalsIgnoreCase(identifier))
                return item;
        }
        return null;
    }

    public Screen findByName(String name) {
        for (Screen item : items) {
            if (item.name.equalsIgnoreCase(name))
                return item;
        }
        return null;
    }

    /** In SDK runtime nothing is stored in the database; the auth data lives here. */
    private AuthData sdkAuthData;

    /**
     * SSO counterpart of sdkAuthData, set by saveSso and cleared by clearSso.
     */
    private SsoAuth sdkSso;

    /**
     * Set before reading, so loadCampaigns runs at most once per instance; nothing resets it, so
     * clearing campaigns does not cause a reload.
     */
    private boolean campaignsLoaded;

    /** Before tracking: makes the stored user the current one, so its tracking data goes along. */
    public void update() {
        // Only fills an empty current user outside SDK runtime, so a user already set is never
        // overwritten.
        if (SdkCore.currentUser == null && !SdkUtils.isSdkRuntime()) {
            loadUser();
        }
    }

    /** The stored user, made the current one; null when none is stored. */
    public User loadUser() {
        if (SdkUtils.isSdkRuntime()) {
            // SDK runtime has no database, so the current user is returned as is.
            return SdkCore.currentUser;
        }
        User user = new Select().from(User.class).executeSingle();
        // When no row is stored, the current user is left unchanged and null is returned.
        if (user != null) {
            SdkCore.currentUser = user;
        }
        return user;
    }

    public void saveUser(User user) {
        // A null user is ignored. The user becomes current in every mode but is saved to the
        // database only outside SDK runtime.
        if (user == null) {
            return;
        }
        SdkCore.currentUser = user;
        if (!SdkUtils.isSdkRuntime()) {
            user.save();
        }
    }

    /** The session timed out: the session's screens and cached data go, the stored user stays. */
    public void onLogoutTimer() {
        SdkCore.isLoggedIn = false;
        removeUnsaved();
        // Removes campaigns from memory and, outside SDK runtime, their rows and all
        // GeofenceRecord rows.
        clearCachedData();
    }

    /** First step of a logout: the screens of the logged-in session are dropped at once. */
    public void beginLogout() {
        SdkCore.isLoggedIn = false;
        removeUnsaved();
    }

    public void clearUserData() {
        // Outside SDK runtime every User row is deleted too, so a later loadUser returns null.
        SdkCore.currentUser = null;
        if (!SdkUtils.isSdkRuntime()) {
            deleteAll(User.class);
        }
    }

    /** Drops the campaigns and geofences fetched for the user. */
    public void clearCachedData() {
        // Iterates over a copy because deleteCampaign removes from the live list; iterating the
        // list directly would fail on the first removal.
        for (Campaign campaign : new ArrayList<Campaign>(getCampaigns())) {
            deleteCampaign(campaign);
        }
        if (!SdkUtils.isSdkRuntime()) {
            deleteAll(GeofenceRecord.class);
        }
    }

    /** Back to the state before login: only the screens that are kept across sessions stay. */
    public void resetSession() {
        removeUnsaved();
        // Unlike beginLogout, this also sets SdkCore.lastEventTime to -1.
        SdkCore.isLoggedIn = false;
        SdkCore.lastEventTime = -1;
    }

    public void saveAuthData(JSONObject authData) {
        // Clearing first keeps at most one stored AuthData, and a null argument acts as a clear.
        clearAuthData();
        if (authData == null) {
            return;
        }
        if (SdkUtils.isSdkRuntime()) {
            sdkAuthData = new AuthData(authData);
        } else {
            new AuthData(authData).save();
        }
    }

    public void clearAuthData() {
        sdkAuthData = null;
        if (!SdkUtils.isSdkRuntime()) {
            deleteAll(AuthData.class);
        }
    }

    public void saveSso(JSONObject sso) {
        // Cleared first, as in saveAuthData, so at most one SSO record exists and null simply
        // clears.
        clearSso();
        if (sso == null) {
            return;
        }
        if (SdkUtils.isSdkRuntime()) {
            sdkSso = new SsoAuth(sso);
        } else {
            new SsoAuth(sso).save();
        }
    }

    public void clearSso() {
        sdkSso = null;
        if (!SdkUtils.isSdkRuntime()) {
            deleteAll(SsoAuth.class);
        }
    }

    /** Deletes the stored login credentials and OAuth tokens. */
    public void clearCredentials() {
        // SDK runtime stores no credentials, so there is nothing to delete.
        if (!SdkUtils.isSdkRuntime()) {
            deleteAll(HttpCredentials.class);
            deleteAll(OauthParams.class);
        }
    }

    /**
     * Loads every row of the type and deletes them one by one; it opens no transaction, so
     * clearScreens wraps it in one.
     */
    private static void deleteAll(Class<? extends Model> type) {
        List<Model> rows = new Select().from(type).execute();
        for (Model row : rows) {
            row.delete();
        }
    }

    /** Before moving screens between memory and the database: the stored top-level screens are registered. */
    public void prepareMigration() {
        if (SdkUtils.isSdkRuntime()) {
            return;
        }
        // Only top-level screens are taken; child screens belong to a parent and are filled by
        // loadScreen.
        List<Screen> stored = new Select().from(Screen.class).where("parentScreen IS NULL").execute();
        List<Screen> missing = new ArrayList<Screen>();
        for (Screen screen : stored) {
            // Only identifiers not yet held are merged, so screens already in memory win over
            // their stored copies.
            if (findByIdentifier(screen.identifier) == null) {
                missing.add(screen);
            }
        }
        mergeItems(missing);
    }

    public void clearScreens() {
        // Memory is cleared in every mode; the five tables are emptied in one transaction, so a
        // failure part-way rolls all of them back.
        items.clear();
        if (!SdkUtils.isSdkRuntime()) {
            ActiveAndroid.beginTransaction();
            try {
                for (Class<? extends Model> type : Arrays.<Class<? extends Model>>asList(Screen.class, Field2.class, Dialog2.class, FieldOption.class, Link.class)) {
                    deleteAll(type);
                }
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
        }
    }

    public void saveScreens(List<Screen> screens) {
        // One transaction around all screens; it commits only if every saveScreen returns
        // normally.
        ActiveAndroid.beginTransaction();
        try {
            for (Screen screen : screens) {
                saveScreen(screen);
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /** Stores the screen with its action, fields (with their actions, options and links), dialogs and child screens. */
    public void saveScreen(Screen screen) {
        if (screen == null || SdkUtils.isSdkRuntime()) {
            return;
        }
        // ["a","b"] is stored as "a|b"; a param that contains "|" comes back from loadScreen as
        // two params.
        screen.dbParams = TextUtils.join("|", screen.params);
        screen.dbData = packBundle(screen.data);
        if (screen.action != null) {
            // The action is saved before the screen so it already has a row when the screen row is
            // written.
            screen.action.save();
        }
        // The screen is saved before its children so the back-references set below point to a
        // saved row.
        screen.save();
        for (Field2 field : screen.fields) {
            // Each list sets its own back-reference field, so a field keeps which list it belongs
            // to.
            field.screen = screen;
            saveField(field);
        }
        for (Field2 field : screen.footerFields) {
            field.screenFooter = screen;
            saveField(field);
        }
        for (Field2 field : screen.hiddenFields) {
            field.screenHiddenFields = screen;
            saveField(field);
        }
        for (Dialog2 dialog : screen.dialogs) {
            dialog.setScreen(screen);
            dialog.save();
            for (Field2 field : dialog.getFields()) {
                field.dialog = dialog;
                saveField(field);
            }
        }
        for (Screen child : screen.childScreens) {
            // Setting parentScreen leaves only root screens with a null parent, which
            // prepareMigration's query relies on.
            child.parentScreen = screen;
            saveScreen(child);
        }
    }

    private void saveField(Field2 field) {
        // Same order as saveScreen: the field's action, then the field, then its options with
        // their links, then its own links.
        field.dbParams = TextUtils.join("|", field.params);
        field.dbData = packBundle(field.data);
        if (field.action != null) {
            field.action.save();
        }
        field.save();
        for (FieldOption option : field.options) {
            option.field = field;
            option.save();
            for (Link link : option.links) {
                link.fieldOption = option;
                link.save();
            }
        }
        for (Link link : field.links) {
            link.field = field;
            link.save();
        }
    }

    /** Fills a stored screen's lists (fields, footer and hidden fields, dialogs, child screens) from the database. */
    public void loadScreen(Screen screen) {
        // A screen without a database id has never been saved, so it is left untouched.
        if (screen == null || screen.getId() == null) {
            return;
        }
        // An empty or null dbParams gives an empty list rather than [""]; the pipe is escaped
        // because split takes a regex, and the result is copied because Arrays.asList is
        // fixed-size. "a|b" gives ["a","b"].
        screen.params = new ArrayList<String>(TextUtils.isEmpty(screen.dbParams) ? new ArrayList<String>() : Arrays.asList(screen.dbParams.split("\\|")));
        screen.data = unpackBundle(screen.dbData);
        screen.fields = loadFields(screen.dbFields());
        screen.footerFields = loadFields(screen.dbFooterFields());
        screen.hiddenFields = loadFields(screen.dbHiddenFields());
        screen.dialogs = screen.dbDialogs();
        for (Dialog2 dialog : screen.dialogs) {
            // Dialog fields go through loadFields too, so they get params, data, options and links
            // like screen fields.
            dialog.setFields(loadFields(getDialogFields(dialog)));
        }
        screen.childScreens = screen.dbChildScreens();
        for (Screen child : screen.childScreens) {
            // Recurses to mirror saveScreen, filling the whole stored tree.
            loadScreen(child);
        }
    }

    private static List<Field2> getDialogFields(Dialog2 dialog) {
        return dialog.dbFields();
    }

    private List<Field2> loadFields(List<Field2> fields) {
        // Fills each field in place and returns the same list it was given.
        for (Field2 field : fields) {
            field.params = new ArrayList<String>(TextUtils.isEmpty(field.dbParams) ? new ArrayList<String>() : Arrays.asList(field.dbParams.split("\\|")));
            field.data = unpackBundle(field.dbData);
            field.options = field.dbOptions();
            for (FieldOption option : field.options) {
                option.links = option.dbLinks();
            }
            field.links = field.dblinks();
        }
        return fields;
    }

    /** Reads the stored campaigns with their geofences and notifications once. */
    private void loadCampaigns() {
        // Without an app context the flag is not set, so a later call tries again once a context
        // exists.
        if (campaignsLoaded || SdkUtils.isSdkRuntime() || SdkCore.appContext == null) {
            return;
        }
        campaignsLoaded = true;
        for (Campaign campaign : new Select().from(Campaign.class).<Campaign>execute()) {
            campaign.geofences = campaign.dbGeofences();
            campaign.notifications = campaign.dbNotifications();
            // addScreen keeps one campaign per name, so among stored campaigns sharing a name the
            // last one read wins.
            addScreen(campaign);
        }
    }

    /** Stores a campaign with its geofences and notifications and registers it. */
    public void saveCampaign(Campaign campaign) {
        // In SDK runtime the campaign is only registered in memory. Otherwise the campaign is
        // saved before its geofences and notifications so they reference a saved row.
        if (!SdkUtils.isSdkRuntime()) {
            campaign.save();
            for (Geofence geofence : campaign.geofences) {
                geofence.campaign = campaign;
                geofence.save();
            }
            for (CampaignNotification notification : campaign.notifications) {
                notification.campaign = campaign;
                if (notification.action != null) {
                    notification.action.save();
                }
                notification.save();
            }
        }
        addScreen(campaign);
    }

    public void deleteCampaign(Campaign campaign) {
        // Memory is updated in every mode; database rows are deleted only outside SDK runtime,
        // children before the campaign.
        screens.remove(campaign);
        notifications.removeAll(campaign.notifications);
        geofences.removeAll(campaign.geofences);
        if (SdkUtils.isSdkRuntime())
            return;
        for (Geofence geofence : campaign.geofences) {
            geofence.delete();
        }
        for (CampaignNotification notification : campaign.notifications) {
            notification.delete();
        }
        campaign.delete();
    }

    /** Replaces a campaign's notifications, keeping its geofences. */
    public void updateNotifications(Campaign campaign, List<CampaignNotification> newNotifications) {
        // The old notifications leave the flat list and the database before the new list is set.
        // saveCampaign then saves again and re-registers through addScreen, which swaps the
        // campaign for itself along with its new notifications.
        notifications.removeAll(campaign.notifications);
        for (CampaignNotification notification : campaign.notifications) {
            if (!SdkUtils.isSdkRuntime()) {
                notification.delete();
            }
        }
        campaign.notifications = newNotifications;
        saveCampaign(campaign);
    }

    /** Deletes the campaigns whose names are not in the list. */
    public void removeCampaignsExcept(List<String> names) {
        // Iterates over a copy, as clearCachedData does. Names are matched exactly, unlike the
        // lookups, so a list ["Promo"] keeps "Promo" but deletes "promo".
        for (Campaign campaign : new ArrayList<Campaign>(getCampaigns())) {
            if (!names.contains(campaign.name)) {
                deleteCampaign(campaign);
            }
        }
    }

}
