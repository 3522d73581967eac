package com.gardafen.members.sdk.data;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.List;

import org.json.JSONObject;

import app.api.ApiClient;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.utils.SdkUtils;

/**
 * {@link Table} class used to create the User table.<br/> Stores the logged in User
 */
@Table(name = "users")
@Instrumented
public final class User extends Model {

    /** The person identifier, {@code -1} when missing */
    @Column(name = "userID")
    public int userID;

    /** The 'first_nm' value of the user data */
    @Column(name = "firstName")
    private String firstName;

    /** The 'last_nm' value of the user data */
    @Column(name = "lastName")
    private String lastName;

    /**
     * Filled from "domain_id", or from "member_id" when that key is missing.
     */
    @Column(name = "memberID")
    private String memberID;

    /** The 'user_nm' value of the user data */
    @Column(name = "username")
    private String username;

    /** JSON object from the {@code user_data} as a String */
    @Column(name = "data")
    public String data;

    /** JSON object from the {@code tracking_data} as a String */
    @Column(name = "trackingData")
    public String trackingData;

    /**
     * Package-private. Read and written through getFingerprintSI and setFingerprintSI.
     */
    @Column(name = "hasTouchIdEnabled")
    boolean hasTouchIdEnabled;

    @Column(name = "hasPinEnabled")
    public boolean hasPinEnabled;

    @Column(name = "pin")
    public String pin;

    @Column(name = "wrongPinAttempts")
    public int wrongPinAttempts;

    /**
     * Builds the current User from {@code info} and sets it as {@link SdkCore#currentUser}
     *
     * @return the {@link User}, or {@code null} if {@code info} is {@code null}
     */
    public static User createUserWithData(JSONObject info) {
        if (info == null) {
            return null;
        }

        // -1 when "person_id" is missing or not a number.
        int userID = info.optInt("person_id", -1);

        User user = null;

        // Outside the SDK runtime, every stored User row is deleted before the lookup, so at most
        // one user is kept.
        if (!SdkUtils.isSdkRuntime()) {
            List<User> oldUsers = new Select().from(User.class).execute();

            if (oldUsers != null) {
                for (User oldUser : oldUsers) {
                    oldUser.delete();
                }
            }

            user = new Select().from(User.class).where("userID = ?", userID).executeSingle();
        }

        // A newly built user is not saved here.
        if (user == null) {
            user = new User();

            user.userID = userID;
            // optString without a fallback gives "" for a missing key.
            user.firstName = info.optString("first_nm");
            user.lastName = info.optString("last_nm");
            user.username = info.optString("user_nm");

            // Falls back to member_id when domain_id is missing
            user.memberID = info.optString("domain_id", null);
            if (user.memberID == null) {
                user.memberID = info.optString("member_id", null);
            }

            JSONObject userData = info.optJSONObject("user_data");
            // Stays null when "user_data" is missing or not an object.
            user.data = userData == null ? null : userData.toString();

            JSONObject trackingData = info.optJSONObject("tracking_data");
            user.trackingData = trackingData == null ? null : trackingData.toString();
        }

        // Set even when person_id was missing and userID is -1.
        SdkCore.currentUser = user;

        return user;
    }

    /**
     * Clears the current user, logs out in the background, clears the stored credentials and
     * resets the session data
     */
    public static void logOutBackgroundTasks() {
        // Cleared on the calling thread, so callers see no user as soon as this returns.
        SdkCore.currentUser = null;

        SdkCore.sdkHelper.beginLogout();

        // Nothing waits for this thread. resetSession, the pref resets and onSessionStart below
        // can run before the credentials are cleared.
        new Thread(new Runnable() {
            @Override public void run() {
                // The logout call runs before the credential fields are nulled, so moving it after
                // them would send the request without them.
                SdkCore.config.makeApiCall(
                        ApiClient.HttpMethod.DELETE, "authentication/logout", null, false);
                SdkCore.sdkHelper.clearUserData();
                SdkCore.sdkHelper.clearAuthData();
                SdkCore.sdkHelper.clearCachedData();
                SdkCore.config.basicAuth = null;
                SdkCore.config.accessToken = null;
                SdkCore.config.refreshToken = null;
                SdkCore.config.authSso = null;
                SdkCore.config.authData = null;
                SdkCore.config.jwt = null;
            }
        }, "td__User_logOutBackgroundTasks").start();

        SdkCore.sdkHelper.resetSession();

        // -1 resets the stored last-retrieval values.
        SdkCore.putPrefLong("pref_last_screens_retrieval", -1L);
        SdkCore.putPrefLong("pref_last_screens_logged_in__retrieval", -1L);

        // getInstance returns the existing singleton when there is one, so its in-memory data is
        // kept.
        SdkCore.sessionManager = DataManager.getInstance();

        System.gc();

        if (SdkCore.sessionListener != null) {
            SdkCore.sessionListener.onSessionStart();
        }
    }

    public boolean getFingerprintSI() {
        return hasTouchIdEnabled;
    }

    /**
     * Gets the first name held by the session manager, or the stored one otherwise
     *
     * @return first name
     */
    public String getFirstName() {
        // A non-null session value always wins over the stored one.
        if (SdkCore.sessionManager.firstName != null) {
            return SdkCore.sessionManager.firstName;
        }

        return firstName;
    }

    /**
     * Skips the session manager. DataManager uses these Direct getters when moving data.
     */
    public String getFirstNameDirect() {
        return firstName;
    }

    /**
     * Gets the last name held by the session manager, or the stored one otherwise
     *
     * @return last name
     */
    public String getLastName() {
        if (SdkCore.sessionManager.lastName != null) {
            return SdkCore.sessionManager.lastName;
        }

        return lastName;
    }

    public String getLastNameDirect() {
        return lastName;
    }

    /**
     * Gets the member ID held by the session manager when its data is in memory, or the stored one
     * otherwise
     *
     * @return member ID
     */
    public String getMemberID() {
        // Unlike the name getters, this returns the session value whenever data is in memory, even
        // if that value is null.
        if (SdkCore.sessionManager.dataInMemory) {
            return SdkCore.sessionManager.memberID;
        }
        return memberID;
    }

    public String getMemberIDDirect() {
        return memberID;
    }

    /**
     * Gets the username held by the session manager, or the stored one otherwise
     *
     * @return username
     */
    public String getUsername() {
        if (SdkCore.sessionManager.username != null) {
            return SdkCore.sessionManager.username;
        }
        return username;
    }

    public String getUsernameDirect() {
        return username;
    }

    public void setFingerprintSI(boolean fingerprintSI) {
        hasTouchIdEnabled = fingerprintSI;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setMemberID(String memberID) {
        this.memberID = memberID;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
