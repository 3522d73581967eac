package com.gardafen.members.sdk.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Specialty read from a JSONObject with the keys
 * "provider_taxonomy_cd", "provider_specialty_id" and "specialty_nm"
 */

public final class Specialty {
    /**
     * Package-private. Only the id and name have getters.
     */
    String providerTaxonomyCd;
    int providerSpecialtyId;
    String specialtyName;

    /**
     * The constructor that generates the Specialty from a JSONObject
     *
     * @param providerSpecialtyJSON is the JSONObject that contains a doctors speciality.
     */
    public Specialty(JSONObject providerSpecialtyJSON) {
        // Keys are read in order. A missing or mistyped key throws, leaving that field and later
        // ones at null or 0, and the exception is only printed.
        try {
            providerTaxonomyCd = providerSpecialtyJSON.getString("provider_taxonomy_cd");
            specialtyName = providerSpecialtyJSON.getString("specialty_nm");
            providerSpecialtyId = providerSpecialtyJSON.getInt("provider_specialty_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getProviderSpecialtyId() {
        return providerSpecialtyId;
    }

    public String getSpecialtyName() {
        return specialtyName;
    }
}
