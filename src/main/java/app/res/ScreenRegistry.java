package app.res;

import campaign.Campaign;
import campaign.CampaignNotification;
import campaign.Geofence;
import campaign.GeofenceRecord;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.AuthData;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.SsoAuth;
import com.gardafen.members.sdk.data.User;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScreenRegistry {

    private List<Campaign> screens = new Vector<Campaign>();

    private List<CampaignNotification> notifications = new Vector<CampaignNotification>();

    private List<Geofence> geofences = new Vector<Geofence>();

    public List<Campaign> getScreens() {
        return screens;
    }

    // Keys end in a suffix telling how the value bytes are stored:
    // ".jo" a JSON object, ".ja" a JSON array, ".se" a serialized object.
    public static HashMap<String, Object> unpackBundle(byte[] ca) {
        HashMap<String, Object> packedObjects = new HashMap<String, Object>();
        if (ca == null)
            return packedObjects;
        HashMap<String, Object> unserialized = new HashMap<String, Object>();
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
            if ((pairs.getValue() instanceof byte[]) == false || key.length() < 3) {
                it.remove();
                continue;
            }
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
            it.remove();
        }
        return packedObjects;
    }

    public byte[] packBundle(HashMap<String, Object> o) {
        return null;
    }

    public void setConfig(User config) {
        if (config != null)
            SdkCore.currentUser = config;
    }

    public void onScreenUpdated(Campaign screen, List<CampaignNotification> notifications) {
    }

    public void onScreenClosed(Campaign screen) {
    }

    public User getConfig() {
        return SdkCore.currentUser;
    }

    public void onPause() {
    }

    public void onEventsLoaded(List<Field> fields) {
    }

    public void onResume() {
    }

    public void removeByName(Screen screen) {
        if (screen == null)
            return;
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
        for (int i = 0; i < items.size(); i++) {
            Screen item = items.get(i);
            if (item.identifier.equalsIgnoreCase(item.name) == false) {
                items.remove(i);
                i--;
            }
        }
    }

    public Campaign findScreen(String name) {
        for (int i = 0; i < screens.size(); i++) {
            Campaign s = screens.get(i);
            if (s.name.equalsIgnoreCase(name))
                return s;
        }
        return null;
    }

    public void onConfigLoaded(JSONObject obj) {
    }

    public List<Screen> items = new Vector<Screen>();

    public Screen resolveItem(Screen item) {
        return item;
    }

    public void mergeItems(List<Screen> items2) {
        for (Screen s2 : items2) {
            for (int i = 0; i < items.size(); i++) {
                Screen s = items.get(i);
                if (s.name.equalsIgnoreCase(s2.name) && s.identifier.equalsIgnoreCase(s2.identifier)) {
                    items.remove(s);
                    i--;
                }
            }
            items.add(s2);
        }
    }

    public void onItemAdded(Screen item) {
    }

    public AuthData getProfile() {
        return null;
    }

    public List<GeofenceRecord> getRules() {
        return null;
    }

    public SsoAuth getPolicy() {
        return null;
    }

    public void addScreen(Campaign screen) {
        for (int i = 0; i < screens.size(); i++) {
            Campaign s = screens.get(i);
            if (s.name.equalsIgnoreCase(screen.name)) {
                screens.remove(s);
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
        for (int i = 0; i < geofences.size(); i++) {
            Geofence g = geofences.get(i);
            if (g.id.equalsIgnoreCase(id))
                return g;
        }
        return null;
    }

    public CampaignNotification findNotification(String name) {
        for (CampaignNotification n : notifications) {
            if (n.name.equalsIgnoreCase(name))
                return n;
        }
        return null;
    }

    public List<Screen> getSensitiveItems() {
        List<Screen> items2 = new ArrayList<Screen>();
        for (Screen item : items) {
            if (item.dbParams.contains("TDScreenOptionHasSensitiveData"))
                items2.add(item);
        }
        return items2;
    }

    public void onSettingsLoaded(JSONObject obj) {
    }

    public Screen findByIdentifier(String identifier) {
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

}
