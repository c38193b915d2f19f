package app.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Persisted geofence campaign: the places it watches and the notifications it shows there. The
 * lists are in memory only; dbData is the stored form of data.
 */
@Table(name = "campaigns")
public final class Campaign extends Model {
    @Column(name = "name")
    public String name = "";

    /**
     * Radius for geofences of this campaign that have none of their own.
     */
    @Column(name = "radius")
    public double radius;

    @Column(name = "updatedDate")
    public long updatedDate;

    /**
     * Written as a blob. getData and setData neither read nor write it, so keeping the two in step
     * is up to the caller.
     */
    @Column(name = "data")
    public byte[] dbData;

    /**
     * Not a column, so it is empty after a load.
     */
    private HashMap<String, Object> data = new HashMap<>();

    /**
     * Not a column; notification and geofence rows point to the campaign through their own
     * campaign column, and loading a campaign does not fill these lists.
     */
    public List<Notification2> notifications = new ArrayList<>();

    public List<GeofenceEntry> geofences = new ArrayList<>();

    /**
     * The in-memory data, e.g. "triggered_notifications"; it is not read from dbData by itself.
     */
    public HashMap<String, Object> getData() {
        return data;
    }

    /**
     * Replaces the map itself; nothing is merged with the earlier map.
     */
    public void setData(HashMap<String, Object> data) {
        this.data = data;
    }
}
