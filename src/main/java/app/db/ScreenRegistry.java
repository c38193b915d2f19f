/*
 * Keeps an in-memory list of Screen objects and offers merge, replace, remove and lookup over it,
 * mostly matching name or identifier without regard to case. It also reads and clears rows stored
 * through the ActiveAndroid ORM: campaigns with their notifications and geofences, auth, SSO,
 * OAuth, user, layout, field and action rows. The signed-in user lives in the static
 * SdkCore.session rather than in this object, so every instance sees the same one. A pair of
 * static and instance methods turns a String-keyed map into bytes and back. Many hooks here have
 * empty bodies or return null.
 */
package app.db;

import android.text.TextUtils;

import com.activeandroid.Cache;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.AuthData;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Layout2;
import com.gardafen.members.sdk.data.OauthParams;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.SsoAuth;
import com.gardafen.members.sdk.data.User;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import app.model.Campaign;
import app.model.GeofenceEntry;
import app.model.Notification2;
import app.messaging.Attachment;

public class ScreenRegistry {
    /**
     * Public and mutable, so callers may change it directly; Vector makes each single call
     * synchronized, but the loops below that remove while indexing are not atomic as a whole.
     */
    public List<Screen> screens = new Vector<>();
    /**
     * Replaced wholesale by loadCampaigns on each read, together with groups and items; empty
     * until the first such read.
     */
    private List<Campaign> sections = new Vector<>();
    private List<Notification2> groups = new Vector<>();
    private List<GeofenceEntry> items = new Vector<>();
    /**
     * A HashSet, so attachments equal to one already held are not added twice; getListeners hands
     * out this same set, not a copy.
     */
    private final Set<Attachment> pendingItems = new HashSet<>();

    /**
     * Returns an empty map for null input, and also when the outer bytes do not deserialize to a
     * map, since that failure is swallowed and values stays empty. Only byte[] values whose key is
     * three or more characters long and ends in a known tag reach the result; every other entry is
     * dropped. Example: key "profile.jo" holding the UTF-8 bytes of {"a":1} yields key "profile"
     * mapped to that JSONObject.
     */
    public static HashMap<String, Object> deserializeBundle(byte[] data) {
        HashMap<String, Object> playList = new HashMap<>();
        if (data == null) {
            return playList;
        }

        HashMap<String, Object> values = new HashMap<>();
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            ObjectInputStream ois = new ObjectInputStream(bais);
            values = (HashMap<String, Object>) ois.readObject();
        } catch (Exception e) {
        }
        for (Iterator<Map.Entry<String, Object>> iter = values.entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry<String, Object> entry = iter.next();
            String s = entry.getKey().toString();
            Object value = entry.getValue();
            if (entry.getValue() instanceof byte[]) {
                if (s.length() >= 3) {
                    // The key's last three characters tell how its bytes are encoded
                    String ext = s.substring(s.length() - 3, s.length());
                    if (ext.equals(".jo")) {
                        try {
                            JSONObject jsonObject = new JSONObject(new String((byte[]) value, "UTF-8"));
                            // String.replace strips every occurrence of the tag, not only the
                            // ending, so a key such as "x.jo.jo" comes back as "x"; a value that
                            // fails to parse is skipped without error.
                            playList.put(s.replace(".jo", ""), jsonObject);
                        } catch (Exception e) {
                        }
                    } else if (ext.equals(".ja")) {
                        try {
                            JSONArray jsonArray = new JSONArray(new String((byte[]) value, "UTF-8"));
                            playList.put(s.replace(".ja", ""), jsonArray);
                        } catch (Exception e) {
                        }
                    } else if (ext.equals(".se")) {
                        try {
                            ByteArrayInputStream bais = new ByteArrayInputStream((byte[]) value);
                            ObjectInputStream ois = new ObjectInputStream(bais);
                            Serializable serial = (Serializable) ois.readObject();
                            playList.put(s.replace(".se", ""), serial);
                        } catch (Exception e) {
                        }
                    }
                    // Removes the entry only from the local map read out of data; the result map
                    // is filled separately, and a byte[] entry with an unknown tag ends up
                    // nowhere.
                    iter.remove();
                    continue;
                }
            }
            // Reached for non-byte[] values and for keys shorter than three characters; neither is
            // copied to the result.
            iter.remove();
        }

        return playList;
    }

    public User getSettings() {
        return SdkCore.session;
    }

    /**
     * A null user is ignored, leaving the current session in place.
     */
    public void setSettings(User user) {
        if (user != null) {
            SdkCore.session = user;
        }
    }

    /**
     * For each incoming screen, drops every existing one with the same name and identifier (case
     * ignored), then appends the incoming one at the end. Incoming screens are handled in list
     * order, so if l holds two matching screens, the later one replaces the earlier.
     */
    public void mergeScreens(List<Screen> l) {
        for (Screen s : l) {
            for (int i = 0; i < screens.size(); i++) {
                Screen s2 = screens.get(i);
                if (s2.name.equalsIgnoreCase(s.name) && s2.identifier.equalsIgnoreCase(s.identifier)) {
                    screens.remove(s2);
                    // Steps the index back because removal shifts the next element into slot i;
                    // without it that element would be skipped.
                    i--;
                }
            }
            screens.add(s);
        }
    }

    /**
     * Matches names case-sensitively through the null-safe TextUtils.equals, unlike the other
     * lookups here, and ignores identifiers. The new screen is appended only when at least one
     * screen of that name was removed, so with no match the list is left unchanged; s is returned
     * either way.
     */
    public Screen replaceScreen (Screen s) {
        List<Screen> removeSite = new ArrayList<>();
        for (Screen s2 : screens) {
            if (TextUtils.equals(s2.name, s.name)) {
                removeSite.add(s2);
            }
        }

        if (!removeSite.isEmpty()) {
            removeScreens(removeSite);
            screens.add(s);
        }

        return s;
    }

    public void removeScreens(List<Screen> l) {
        // Removes by Screen.equals.
        screens.removeAll(l);
    }

    /**
     * Matches on name alone, case ignored, removing every hit; a null argument does nothing.
     */
    public void removeScreen(Screen s) {
        if (s == null) {
            return;
        }
        for (int i = 0; i < screens.size(); i++) {
            if (screens.get(i).name.equalsIgnoreCase(s.name)) {
                screens.remove(i);
                i--;
            }
        }
    }

    /**
     * Keeps only screens whose identifier equals their own name ignoring case: name "Home" with
     * identifier "home" stays, with identifier "home-2" it is removed.
     */
    public void removeMismatchedScreens() {
        for (int i = 0; i < screens.size(); i++) {
            Screen s = screens.get(i);
            if (!s.identifier.equalsIgnoreCase(s.name)) {
                screens.remove(i);
                i--;
            }
        }
    }

    /**
     * Keeps only screens whose saveScreen flag is set.
     */
    public void removeUnsavedScreens() {
        for (int i = 0; i < screens.size(); i++) {
            Screen s = screens.get(i);
            if (!s.saveScreen) {
                screens.remove(i);
                i--;
            }
        }
    }

    /**
     * Returns the first match in list order, or null when none matches; mergeScreens appends, so
     * older entries come first.
     */
    public Screen findScreenByName(String s) {
        for (Screen screen : screens) {
            if (screen.name.equalsIgnoreCase(s)) {
                return screen;
            }
        }

        return null;
    }

    public Screen findScreenByIdentifier(String s) {
        for (Screen screen : screens) {
            if (screen.identifier.equalsIgnoreCase(s)) {
                return screen;
            }
        }

        return null;
    }

    /**
     * Reloads every campaign, notification and geofence from storage before each search, so the
     * result reflects stored rows at call time at the cost of several queries per call.
     */
    public Notification2 findGroupByName(String s) {
        loadCampaigns();
        for (Notification2 group : groups) {
            if (group.name.equalsIgnoreCase(s)) {
                return group;
            }
        }

        return null;
    }

    public GeofenceEntry findItemById(String id) {
        loadCampaigns();
        for (int i = 0; i < items.size(); i++) {
            GeofenceEntry t = items.get(i);
            // The id comparison ignores case.
            if (t.id.equalsIgnoreCase(id)) {
                return t;
            }
        }
        return null;
    }

    /**
     * Builds a new list in screens order, so changing the result leaves screens untouched.
     */
    public List<Screen> getSensitiveScreens() {
        List<Screen> result = new ArrayList<>();
        for (Screen screen : screens) {
            if (screen.dbParams.contains("TDScreenOptionHasSensitiveData")) {
                result.add(screen);
            }
        }
        return result;
    }

    public void onScreenSelected(Screen s) {}

    /**
     * Returns null regardless of state; the stored AuthData row is read by getAuthData.
     */
    public AuthData getConfig() {
        return null;
    }

    /**
     * Reloads from storage first, then returns the field itself, which the next reload replaces
     * with a new list.
     */
    public List<Campaign> getSections() {
        loadCampaigns();
        return sections;
    }

    /**
     * Reads the stored campaigns, each with its notifications and geofences, and all stored
     * notifications and geofences, so a transition arriving in a fresh process finds its own.
     */
    private void loadCampaigns() {
        // Issues one query for campaigns, two per campaign, then two more for all rows, so N
        // campaigns cost 2N+3 queries; four campaigns cost 11.
        sections = new Select().from(Campaign.class).execute();
        for (Campaign campaign : sections) {
            // Binds the campaign's row id as the query parameter, so each campaign gets only the
            // rows whose campaign column holds that id.
            campaign.notifications = new Select().from(Notification2.class).where("campaign = ?", campaign.getId()).execute();
            campaign.geofences = new Select().from(GeofenceEntry.class).where("campaign = ?", campaign.getId()).execute();
        }
        // Selects every stored notification and geofence, not just those reached through the
        // campaigns above.
        groups = new Select().from(Notification2.class).execute();
        items = new Select().from(GeofenceEntry.class).execute();
    }

    public Collection<Attachment> getListeners() {
        return pendingItems;
    }

    public SsoAuth getProvider() {
        return null;
    }

    /**
     * The stored form deserializeBundle reads back: each value as bytes under its key with the
     * ending that tells how (".jo" a JSON object, ".ja" a JSON array, ".se" a serialized value),
     * the whole map serialized.
     */
    public byte[] toBytes(HashMap<String, Object> array) {
        // Tests JSONObject and JSONArray before Serializable so those are stored as UTF-8 text;
        // null values and any value of another type are skipped without notice.
        HashMap<String, Object> values = new HashMap<>();
        try {
            for (Map.Entry<String, Object> entry : array.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof JSONObject) {
                    values.put(entry.getKey() + ".jo", value.toString().getBytes("UTF-8"));
                } else if (value instanceof JSONArray) {
                    values.put(entry.getKey() + ".ja", value.toString().getBytes("UTF-8"));
                } else if (value instanceof Serializable) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    ObjectOutputStream oos = new ObjectOutputStream(bytes);
                    // If the value's object graph holds anything not serializable, writeObject
                    // throws an IOException and the whole method returns null rather than a
                    // partial result.
                    oos.writeObject(value);
                    oos.close();
                    values.put(entry.getKey() + ".se", bytes.toByteArray());
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bytes);
            // The outer map holds only String keys and byte[] values, which deserializeBundle
            // reads back by their tags.
            oos.writeObject(values);
            oos.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    public void loadOptions(JSONObject data) {}

    public void addListeners(Collection<Attachment> items) {
        // Adds to the same set getListeners returns, so holders of that set see the new entries.
        pendingItems.addAll(items);
    }

    public void loadExtras(JSONObject data) {}

    public void applyEvents(List<Field2> items) {}

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    // Stored rows read and written through SdkCore.eventSink by the network and session code.

    public AuthData getAuthData() {
        // Returns the first stored row, or null when the table is empty.
        return new Select().from(AuthData.class).executeSingle();
    }

    public void saveAuthData(JSONObject data) {
        new AuthData(data).save();
    }

    public void clearAuthData() {
        // Deletes every AuthData row.
        new Delete().from(AuthData.class).execute();
    }

    public SsoAuth getSsoAuth() {
        return new Select().from(SsoAuth.class).executeSingle();
    }

    public void saveSsoAuth(JSONObject data) {
        new SsoAuth(data).save();
    }

    public void clearSsoAuth() {
        new Delete().from(SsoAuth.class).execute();
    }

    public void clearCredentials() {
        // Deletes OauthParams rows only; AuthData and SsoAuth rows have their own clear methods.
        new Delete().from(OauthParams.class).execute();
    }

    /** Drops the stored user rows. */
    public void clearAll() {
        new Delete().from(User.class).execute();
    }

    public void clearLayouts() {
        new Delete().from(Layout2.class).execute();
    }

    public void clearFields() {
        new Delete().from(Field2.class).execute();
    }

    public void clearActions() {
        new Delete().from(Action.class).execute();
    }

    public void clearPending() {
        // Touches only the in-memory set; stored rows are not affected.
        pendingItems.clear();
    }

    /** The ORM's cache of loaded models. */
    public void clearCache() {
        // Leaves stored rows and the screens list as they are.
        Cache.clear();
    }

    public void clearScreens() {
        // Empties only the in-memory list; stored rows are not affected.
        screens.clear();
    }

    public void cacheScreen(Screen s) {
        // Places the screen in the ORM cache, not in screens, so the find methods here do not see
        // it.
        Cache.addEntity(s);
    }

    public void onLogout() {
    }

    public void onTrack() {
    }
}
