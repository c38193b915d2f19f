/*
 * An ActiveAndroid row in the storedGeofences table that keeps one geofence request id as text.
 */
package app.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * Persisted request id of a registered geofence.
 */
@Table(name = "storedGeofences")
public final class StoredGeofence extends Model {
    @Column(name = "requestId")
    public String requestId;

    public StoredGeofence() {
        super();
    }

    /**
     * Only sets the id in memory; the row is written to the table when save is called on it.
     */
    public StoredGeofence(String requestId) {
        super();
        this.requestId = requestId;
    }
}
