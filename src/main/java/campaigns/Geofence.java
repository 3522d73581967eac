package campaigns;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * A circular region of a campaign (radius in meters). The registration copies made for each
 * notification also carry its transition type, delay and name, and the distance to the device;
 * they sort nearest first.
 */
@Table(name = "geofences")
public class Geofence extends Model implements Comparable<Geofence> {

    @Column(name = "campaign")
    public Campaign campaign;

    @Column(name = "geofenceId")
    public String id;

    @Column(name = "name")
    public String name;

    @Column(name = "type")
    public String type;

    @Column(name = "latitude")
    public double latitude;

    @Column(name = "longitude")
    public double longitude;

    @Column(name = "radius")
    public double radius;

    public int transitionType;

    public int delay;

    public String notificationName;

    public float distMiles;

    public Geofence() {
        super();
    }

    public Geofence(Campaign campaign, String type, double latitude, double longitude, double radius) {
        super();
        this.campaign = campaign;
        this.type = type;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.id = campaign.name + "_" + latitude + "_" + longitude;
        this.name = campaign.name;
    }

    @Override
    public int compareTo(Geofence other) {
        return Float.compare(distMiles, other.distMiles);
    }

    /** "latitude:longitude", the form the trigger history stores. */
    @Override
    public String toString() {
        return latitude + ":" + longitude;
    }
}
