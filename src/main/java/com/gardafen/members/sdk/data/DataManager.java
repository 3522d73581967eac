package com.gardafen.members.sdk.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.activeandroid.ActiveAndroid;
import app.ui2.ScreenFieldsKt;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.utils.SdkUtils;

/**
 * Keeps the user and screen data in memory instead of the DB
 */
public final class DataManager {
    /**
     * Singleton instance
     */
    public static DataManager instance;

    /**
     * Registry for the screen's data indexed by the Screen's {@link Screen#identifier}
     */
    public final HashMap<String, Screen> secureScreenByIdentifiers = new HashMap<>();

    /**
     * Registry for the screen's data indexed by the Screen's {@link Screen#name}
     */
    public final HashMap<String, Screen> secureScreenByNames = new HashMap<>();

    /**
     * Whether the data is currently kept in memory
     */
    public boolean dataInMemory = false;

    public String memberID;

    public String firstName;
    public String lastName;
    public String username;

    /**
     * Gets the singleton instance
     *
     * @return {@link DataManager}
     */
    public static synchronized DataManager getInstance() {
        // Synchronized against concurrent first calls. The instance field is public and can still
        // be reassigned directly.
        if (instance == null) {
            instance = new DataManager();
        }
        return instance;
    }

    /**
     * Moves the user data back to the current user, saves it, and stores copies of the screens
     * held in memory
     */
    private synchronized void migrateToDb() {
        SdkCore.sdkHelper.prepareMigration();

        // With no current user, the in-memory names and member ID stay in place.
        if (SdkCore.currentUser != null) {
            SdkCore.currentUser.setFirstName(firstName);
            firstName = null;
            SdkCore.currentUser.setLastName(lastName);
            lastName = null;
            SdkCore.currentUser.setMemberID(memberID);
            memberID = null;
            SdkCore.currentUser.setUsername(username);
            username = null;
            SdkCore.currentUser.save();
        }

        ArrayList<Screen> safeScreens = new ArrayList<>();
        Iterator<Map.Entry<String, Screen>> secureScreensIterator =
                secureScreenByIdentifiers.entrySet().iterator();
        while (secureScreensIterator.hasNext()) {
            Screen copy = secureScreensIterator.next().getValue();

            // Removing through the iterator avoids ConcurrentModificationException. The same
            // screen is also dropped from the name registry, so both maps end empty.
            secureScreensIterator.remove();
            secureScreenByNames.remove(copy.name);

            // The copy, not the instance that was held in memory, is what gets saved.
            copy = copy.deepCopy(null);
            safeScreens.add(copy);
        }

        SdkCore.sdkHelper.saveScreens(safeScreens);
    }

    /**
     * Migrates the data to the DB on a background thread
     *
     * @param handler Instance where the method {@link MigrationListener#complete()} will be
     * invoked once the task has been run
     */
    public void migrateToDbAsync(final MigrationListener handler) {
        // On this path the handler runs synchronously on the caller's thread. Otherwise it runs on
        // the background thread.
        if (!dataInMemory || SdkUtils.isSdkRuntime()) {
            if (handler != null) {
                handler.complete();
            }
            return;
        }

        // Cleared before the thread starts, so a second call returns at once. Until migrateToDb
        // restores it, getMemberID reads the user's cleared member ID.
        dataInMemory = false;

        new Thread(new Runnable() {

            @Override
            public void run() {
                migrateToDb();

                if (handler != null) {
                    handler.complete();
                }
            }
        }, "td__DataManager migrateToDbAsync").start();
    }

    /**
     * Moves the current user's data and the stored screens into memory within a transaction
     */
    public synchronized void migrateToMemory() {
        if (dataInMemory || SdkUtils.isSdkRuntime()) {
            return;
        }

        // Set before the work, so a repeated call returns early.
        dataInMemory = true;

        SdkCore.sdkHelper.prepareMigration();

        // The user save and screen loads commit together. If an exception is thrown before
        // setTransactionSuccessful, endTransaction rolls them back, while dataInMemory stays true.
        ActiveAndroid.beginTransaction();
        try {
            saveUserToMemory(SdkCore.currentUser);
            for (Screen screen : SdkCore.sdkHelper.items) {
                saveScreenToMemory(screen);
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Stores the given top level {@link Screen} in memory by identifier and name; screens with
     * field rules are stored as a copy
     *
     * @param screen {@link Screen} instance to save to memory
     */
    public void saveScreenToMemory(Screen screen) {
        if (screen == null) {
            return;
        }

        // Only top-level screens are registered.
        if (screen.parentScreen != null) {
            return;
        }

        SdkCore.sdkHelper.loadScreen(screen);

        Screen safeScreen = screen;
        // Screens with field rules are stored as a copy, so later edits to the original do not
        // reach the registry.
        if (ScreenFieldsKt.hasFieldRules(screen)) {
            safeScreen = screen.deepCopy(null);
        }

        // A screen with the same identifier or name replaces the earlier entry.
        secureScreenByIdentifiers.put(screen.identifier, safeScreen);
        secureScreenByNames.put(screen.name, safeScreen);
    }

    /**
     * Moves the names and member ID of the {@code user} into memory and saves the user without
     * them
     *
     * @param user {@link User} instance to save in memory
     */
    public void saveUserToMemory(User user) {
        if (user == null) {
            return;
        }

        // Each value is read before it is cleared. The save then stores the user with these fields
        // null.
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

    public interface MigrationListener {
        void complete();
    }
}
