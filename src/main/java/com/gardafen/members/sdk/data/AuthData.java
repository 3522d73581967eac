package com.gardafen.members.sdk.data;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.Model;
import com.newrelic.agent.android.instrumentation.Instrumented;

import org.json.JSONObject;

/**
 * {@link Table} class used to keep the authentication data stored.
 */
@Table(name = "auth_data")
@Instrumented
public class AuthData extends Model {

    /** API authentication credentials string */
    @Column(name = "authdata")
    public String authData;

    /**
     * Creates an empty instance
     */
    public AuthData() {

    }

    /**
     * Creates a new instance with data
     *
     * @param data {@link JSONObject}
     */
    public AuthData(JSONObject data) {
        // Stores the JSON in string form. A null data throws NullPointerException.
        authData = data.toString();
    }
}
