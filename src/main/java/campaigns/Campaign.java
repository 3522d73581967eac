/*
 * An ActiveAndroid row for a campaign. Its geofences and notifications are kept both as in-memory
 * lists and as rows that point back to it through their campaign column. dbData is the stored
 * blob, while data is a map that is not persisted.
 */
package campaigns;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A location campaign from the server: its geofences and the notifications shown at them.
 * dbData holds the packed trigger history (see ScreenRegistry.packBundle).
 */
@Table(name = "campaigns")
public class Campaign extends Model {

    @Column(name = "name")
    public String name;

    @Column(name = "updatedDate")
    public long updatedDate;

    @Column(name = "lastFetchedDate")
    public long lastFetchedDate;

    @Column(name = "radius")
    public double radius;

    @Column(name = "data")
    public byte[] dbData;

    /**
     * Not a column: it is filled in memory and kept apart from the linked rows that dbGeofences
     * reads.
     */
    public List<Geofence> geofences = new ArrayList<>();

    public List<CampaignNotification> notifications = new ArrayList<>();

    private HashMap<String, Object> data = new HashMap<>();

    public Campaign() {
        super();
    }

    public HashMap<String, Object> getData() {
        return data;
    }

    public void setData(HashMap<String, Object> data) {
        // A null map is replaced by an empty one, so getData never returns null.
        this.data = data != null ? data : new HashMap<String, Object>();
    }

    public List<Geofence> dbGeofences() {
        return getMany(Geofence.class, "campaign");
    }

    public List<CampaignNotification> dbNotifications() {
        return getMany(CampaignNotification.class, "campaign");
    }
}
