package campaigns;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * The request id of a geofence registered with Play services, kept so it can be removed later.
 */
@Table(name = "geofenceRecords")
public class GeofenceRecord extends Model {

    @Column(name = "requestId")
    public String requestId;

    public GeofenceRecord() {
        super();
    }

    public GeofenceRecord(String requestId) {
        super();
        this.requestId = requestId;
    }
}
