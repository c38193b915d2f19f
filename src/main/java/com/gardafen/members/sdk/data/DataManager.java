/*
 * Keeps sensitive user and screen data either in memory or in the database, moving it between the
 * two on request. migrateToMemory takes the session user's names, member id and username plus each
 * top-level screen into fields and two screen maps. migrateToDbAsync runs migrateToDb on a
 * background thread to write them back. The dataInMemory flag records which side holds the data
 * and guards both directions, and both migrations are skipped while the database is blocked.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.ActiveAndroid;
import com.gardafen.members.sdk.SdkCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.format2.ScreenUtilsKt;

import app.ui.AppUtils;

import threading.BackgroundExecutor;

public final class DataManager {
    public interface CompletionListener {
        void complete();
    }

    /**
     * Lazily creates the shared instance; synchronized so two first callers cannot each create
     * one.
     */
    public static synchronized DataManager getInstance() {
        if (instance == null) {
            instance = new DataManager();
        }

        return instance;
    }

    public static DataManager instance = null;

    /**
     * Both maps hold the same Screen objects, one keyed by identifier and one by name; they are
     * filled and emptied together.
     */
    public final HashMap<String, Screen> secureScreenByIdentifiers = new HashMap<>(); // secured screens stored in memory
    public final HashMap<String, Screen> secureScreenByNames = new HashMap<>(); // secured screens stored in memory

    public String username;
    public String memberID;
    public String firstName;
    public String lastName;

    public boolean dataInMemory = false;

    /**
     * Calls the listener at once when there is nothing to move or the database is blocked.
     * Otherwise the flag is cleared here, on the caller's thread, before the worker starts, so a
     * second call returns early instead of starting another migration.
     */
    public void migrateToDbAsync(final CompletionListener listener) {
        if (!dataInMemory || AppUtils.isDbBlocked()) {
            if (listener != null) {
                listener.complete();
            }
            return;
        }

        dataInMemory = false;

        Thread secureDataInMemoryThread = BackgroundExecutor.INSTANCE.newThread(new Runnable() {
            @Override
            public void run() {
                migrateToDb();

                if (listener != null) {
                    listener.complete();
                }
            }
        }, "DataManager migrateToDbAsync");

        secureDataInMemoryThread.start();
    }

    /**
     * Synchronized with migrateToMemory; if that ran after the async call cleared the flag, the
     * data is back in memory and this run stops.
     */
    private synchronized void migrateToDb() {
        if (dataInMemory) {
            return;
        }

        SdkCore.eventSink.clearCache();

        if (SdkCore.session != null) {
            SdkCore.session.setFirstName(firstName);
            firstName = null;
            SdkCore.session.setLastName(lastName);
            lastName = null;
            SdkCore.session.setMemberID(memberID);
            memberID = null;
            SdkCore.session.setUsername(username);
            username = null;

            SdkCore.session.save();
        }

        ArrayList<Screen> copies = new ArrayList<>();

        // Removing through the iterator empties the identifier map while walking it without a
        // ConcurrentModificationException. Each screen's name entry is dropped at the same time,
        // and a parentless deep copy is what gets merged back.
        Iterator<Map.Entry<String, Screen>> iterator = secureScreenByIdentifiers.entrySet().iterator();
        while (iterator.hasNext()) {
            Screen screen = iterator.next().getValue();
            iterator.remove();

            secureScreenByNames.remove(screen.name);

            Screen copy = screen.deepCopy(null);
            copies.add(copy);

        }

        SdkCore.eventSink.mergeScreens(copies);
    }

    public synchronized void migrateToMemory() {

        if (dataInMemory == true || AppUtils.isDbBlocked()) {
            return;
        }

        dataInMemory = true;

        SdkCore.eventSink.clearCache();

        // One transaction covers the user save and the screen handling; setTransactionSuccessful
        // is reached only if nothing threw, so otherwise the writes roll back.
        ActiveAndroid.beginTransaction();

        try {
            this.saveUserToMemory(SdkCore.session);

            for (Screen screen : SdkCore.eventSink.screens) {
                this.saveScreenToMemory(screen);
            }

            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Null screens and child screens (those with a parentScreen) are ignored, so only top-level
     * screens are held. Screens with field rules are stored as a deep copy, others as the same
     * object.
     */
    public void saveScreenToMemory(Screen screen) {
        if (screen == null) {
            return;
        }

        if (screen.parentScreen != null) {
            return;
        }

        SdkCore.eventSink.cacheScreen(screen);

        Screen screenToSave = screen;
        if (ScreenUtilsKt.hasFieldRules(screen)) {
            screenToSave = screen.deepCopy(null);
        }

        secureScreenByIdentifiers.put(screen.identifier, screenToSave);
        secureScreenByNames.put(screen.name, screenToSave);
    }

    /**
     * Moves each identity value from the user into this manager and nulls it on the user before
     * saving, so the stored row no longer carries them.
     */
    public void saveUserToMemory(User user) {
        if (user == null) {
            return;
        }

        firstName = user.getFirstNameDirect();
        user.setFirstName(null);
        lastName = user.getLastNameDirect();
        user.setLastName(null);
        memberID = user.getMemberIDDirect();
        user.setMemberID(null);
        username = user.getUsernameDirect();
        user.setUsername(null);

        user.save();
    }
}
