package app.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * Persisted local notification of a campaign. The dynamic title and message may hold
 * "{geofence_name}", which is replaced with the name of the place that triggered it.
 */
@Table(name = "notifications")
public final class Notification2 extends Model {
    @Column(name = "name")
    public String name = "";

    /**
     * The geofence transition that shows it: "enter", "dwell" or "exit".
     */
    @Column(name = "type")
    public String type = "";

    /**
     * The "" defaults hold for objects built in code; loaded rows take what their columns hold.
     */
    @Column(name = "title")
    public String title = "";

    @Column(name = "message")
    public String message = "";

    @Column(name = "titleDynamic")
    public String titleDynamic = "";

    @Column(name = "messageDynamic")
    public String messageDynamic = "";

    /**
     * Minutes between the transition and the notification.
     */
    @Column(name = "delay")
    public int delay;

    /**
     * How many times it may show within seven days.
     */
    @Column(name = "weekLimit")
    public int weekLimit;

    /**
     * Seconds before it may show again for the same place.
     */
    @Column(name = "minimumRepeatDelay")
    public int minimumRepeatDelay;

    /**
     * Stored as the campaign row's id; the campaign's notifications list is not filled from it.
     */
    @Column(name = "campaign")
    public Campaign campaign;
}
