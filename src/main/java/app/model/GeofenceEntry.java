package app.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * Persisted place of a campaign. The members without a column describe one geofence to register
 * and are filled in while geofences are built; entries sort nearest first.
 */
@Table(name = "geofences")
public final class GeofenceEntry extends Model implements Comparable<GeofenceEntry> {
    /**
     * The place's own id; the column is not named "id", which is the row id.
     */
    @Column(name = "geofenceId")
    public String id = "";

    @Column(name = "name")
    public String name = "";

    @Column(name = "latitude")
    public double latitude;

    @Column(name = "longitude")
    public double longitude;

    /**
     * Meters; 0 when the campaign's radius applies.
     */
    @Column(name = "radius")
    public double radius;

    /**
     * Stored as the campaign row's id.
     */
    @Column(name = "campaign")
    public Campaign campaign;

    /**
     * A Geofence transition constant.
     */
    public int transitionType;

    /**
     * Minutes.
     */
    public int delay;

    public String notificationName;

    /**
     * Distance from the last location, in miles.
     */
    public float distMiles;

    @Override
    public int compareTo(GeofenceEntry other) {
        // Float.compare sorts ascending, puts NaN after every number and puts -0.0 before 0.0.
        // Equal distances compare as 0.
        return Float.compare(distMiles, other.distMiles);
    }

    /**
     * "latitude:longitude", the form trigger records ("timestamp:latitude:longitude") keep the
     * place in.
     */
    @Override
    public String toString() {
        // Uses Double.toString, so 40.5 and -73.25 give "40.5:-73.25", and values under 0.001 in
        // size use exponent form, e.g. "1.0E-4".
        return latitude + ":" + longitude;
    }
}
