/*
 * Holds four float insets and converts them to and from a braced, comma-separated text form
 * ordered top, left, bottom, right.
 */
package com.gardafen.members.sdk.views;

import app.ui.TdLog;

/**
 * Container for an edge insets tuple.
 */
public final class EdgeInsets {

    public float top;
    public float left;
    public float bottom;
    public float right;

    public EdgeInsets() {

        this.left = 0;
        this.top = 0;
        this.right = 0;
        this.bottom = 0;
    }

    /**
     * Strips the braces, splits on commas and requires exactly four numbers, so "{10,5,0,2}" gives
     * top 10, left 5, bottom 0, right 2. A null string, a wrong count or a non-number is logged
     * and leaves all four insets at zero.
     */
    public EdgeInsets(String formattedString) {
        try {
            String cleanString = formattedString
                .replace("{", "")
                .replace("}", "");
            String[] splitString = cleanString.split(",");

            if (splitString.length != 4) { throw new Exception(); }

            // The string order is {top, left, bottom, right}
            this.left = Float.parseFloat(splitString[1]);
            this.top = Float.parseFloat(splitString[0]);
            this.right = Float.parseFloat(splitString[3]);
            this.bottom = Float.parseFloat(splitString[2]);
        }
        catch (Exception e) {
            TdLog.logError(this, "error: " + e.getMessage());
            this.left = 0;
            this.top = 0;
            this.right = 0;
            this.bottom = 0;
        }
    }

    /** Formats back into the {top,left,bottom,right} string form. */
    public String format() {
        // Each value is truncated to an int, so 2.7 is written as 2 and fractional insets do not
        // survive a round trip.
        return "{" +
            (int)this.top + "," +
            (int)this.left + "," +
            (int)this.bottom + "," +
            (int)this.right +
            "}";
    }

    @Override
    public String toString() {
        return  "top: " + this.top + ", " +
                "left: " + this.left + ", " +
                "bottom: " + this.bottom + ", " +
                "right: " + this.right + "\n";
    }
}
