package com.gardafen.members.sdk.data;

import android.text.SpannableStringBuilder;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.Model;

import org.json.JSONObject;

/** {@link Table} class used to model a Consult. */
@Table(name = "consults")
public final class Consult extends Model {
    /** The consult identifier */
    @Column(name = "consultId")
    public String consultId = "";

    /** The raw consult method value */
    @Column(name = "methodRaw")
    public int methodRaw;

    /** The raw consult status value */
    @Column(name = "statusRaw")
    public int statusRaw;

    /**
     * Only consultId, methodRaw and statusRaw are columns. This field and the ones below are kept
     * in memory only.
     */
    public String specialtyName = "";

    public SpannableStringBuilder diagnosis = new SpannableStringBuilder();

    public String rxPrescribed = "";

    /** Stores the full name of the consult's patient */
    public String patientName = "";

    /** Stores the name of the doctor of the consult */
    public String doctorsName = "";

    /** Stores the specialty of the doctor of the consult */
    public String doctorsSpecialty = "";

    public String formattedDate = "";

    public boolean hasExcuse;

    /**
     * Not stored in the table.
     */
    public JSONObject rawData;
}
