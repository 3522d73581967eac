/*
 * Holds a provider's names, specialties, phone and fax details and its raw JSON as public mutable
 * fields with empty or default values; it has no behavior of its own.
 */
package com.gardafen.members.sdk.data;

import android.text.SpannableStringBuilder;

import java.util.LinkedList;

import org.json.JSONObject;

/** Class used to model a Provider. */
public final class Provider {
    public int memberProviderRelationId;

    public String firstName = "";
    public String lastName = "";

    public String fullName = "";
    public String speciality = "";
    /**
     * Stays -1 until a primary specialty ID is assigned.
     */
    public int primarySpecialityID = -1;
    /**
     * Starts as an empty list rather than null.
     */
    public LinkedList<Specialty> specialities = new LinkedList<>();
    public int providerId;
    public String formattedPhoneNumber = "";
    public String extensionPhoneNumber = "";
    public String phoneNumberID = "";
    public SpannableStringBuilder subLabel = new SpannableStringBuilder();
    public boolean isPrimary = false;
    public String formattedFaxNumber = "";
    public String extensionFaxNumber = "";
    public String faxNumberID = "";
    public JSONObject rawData;
}
