/*
 * Works out which appointment times a field offers and whether a chosen time is allowed, reading
 * limits from field.action.data and option flags from field.params. getTimeOptions lists half-hour
 * labels between the minimum and maximum hour. isWithinRange checks a chosen instant against
 * getStartDate, which is now plus a scheduling delay with rollover to the next day's first slot,
 * and against getEndDate. The controller's screen name serves as the time-zone id.
 */
package app.ui;

import android.util.Pair;

import com.gardafen.members.sdk.BaseActivity;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.utils.SdkUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.json.JSONObject;

import app.screens.ScreenCallbacks;

public final class ScheduleTimes {

    Field2 field;
    /**
     * field is dereferenced without a null check by parseTime, getMaxHour, getAllowScheduleDelayMs
     * and getStartDate, so it must be non-null when they run.
     */
    ScreenCallbacks controller;

    public ScheduleTimes(BaseActivity activity, ScreenCallbacks controller, final Field2 field) {
        this.field = field;
        this.controller = controller;
    }

    /**
     * Returns 0 with no action data, and three days (259,200,000 ms) when the data lacks the key.
     * Otherwise the value is in seconds times 1000, so "3600" gives 3,600,000. Values that are
     * neither String nor Integer keep the three-day default, and values above 2,147,483 seconds
     * overflow the int product.
     */
    private int getAllowScheduleDelayMs() {
        int delayMs = 0;

        if (field.action != null) {
            if (field.action.data != null) {
                JSONObject data = this.field.action.data;
                delayMs = 3 * 24 * 60 * 60 * 1000; // Default three days

                if (data.has("allow_schedule_delay")) {
                    Object delayObj = field.action.data.opt("allow_schedule_delay");

                    if (delayObj instanceof String) {
                        delayMs = SdkUtils.parseIntOrDefault((String) delayObj) * 1000;
                    } else if (delayObj instanceof Integer) {
                        delayMs = (Integer) delayObj * 1000;
                    }
                }
            }
        }

        return delayMs;
    }

    /**
     * Upper-cases the text and drops dots, so "a.m." counts as "AM". When a marker is present the
     * English locale is used so AM and PM parse; otherwise the device default locale is used.
     */
    public static SimpleDateFormat createDateFormat(String str, String pattern) {
        String formatted = str.toUpperCase().replace(".", "");

        if (!formatted.isEmpty() && (formatted.contains("AM") || formatted.contains("PM"))) {
            return new SimpleDateFormat(pattern, Locale.ENGLISH);
        } else {
            return new SimpleDateFormat(pattern);
        }
    }

    public static Calendar startOfDay(TimeZone tz) {
        Calendar calendar = Calendar.getInstance(tz);

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar;
    }

    /**
     * Returns 24 with no action data and 18 when the data lacks max_hour. A value that is not a
     * plain integer, such as "18.5", makes Integer.parseInt throw NumberFormatException.
     */
    private int getMaxHour() {
        int maxHour = 24;

        if (field.action != null) {
            if (field.action.data != null) {
                String val = field.action.data.optString("max_hour", "18");
                maxHour = Integer.parseInt(val);
            }
        }

        return maxHour;
    }

    /**
     * Returns 30 when min_hour contains "30" or ".5", as in "8:30" or "8.5", and 0 otherwise.
     */
    private int getMinuteOffset() {
        if (field != null) {
            if (field.action != null) {
                if (field.action.data != null) {
                    String val = field.action.data.optString("min_hour", "0");

                    if (val.contains("30") || val.contains(".5")) {
                        return 30;
                    }
                }
            }
        }

        return 0;
    }

    public static TimeZone getTimeZone(ScreenCallbacks controller) {
        String timeZone = controller.getScreenName();

        if (timeZone == null || timeZone.isEmpty()) {
            return TimeZone.getDefault();
        } else {
            return TimeZone.getTimeZone(timeZone);
        }
    }

    /**
     * Removes only the last colon: "10:30" becomes "1030" and "12:00:00" becomes "12:0000".
     */
    public static String removeLastColon(String s) {
        int colonIndex = s.lastIndexOf(":");

        if (colonIndex == -1) {
            return s;
        } else {
            return s.substring(0, colonIndex) + s.substring(colonIndex + 1);
        }
    }

    /**
     * The date is taken in the field's zone, but LocalDate.toDate gives that date's midnight in
     * the device default zone.
     */
    public Pair<LocalDate, Date> getToday() {
        LocalDate d = new DateTime().withZone(SdkUtils.getTimeZone(getTimeZoneId())).toLocalDate();
        return new Pair<>(d, d.toDate());
    }

    /**
     * Keeps only whole hours, so "8:30" and "8.5" both give 8. A result of 0, whether absent or
     * explicit, becomes 9.
     */
    public int getMinHour() {
        int minHour = 0;

        if (field != null) {
            if (field.action != null) {
                if (field.action.data != null) {
                    String val = field.action.data.optString("min_hour", "0");

                    if (val.contains(".") || val.contains(":")) {
                        val = val.split("[.:]")[0];
                    }

                    minHour = Integer.parseInt(val);
                }
            }
        }

        int h = minHour == 0 ? 9 : minHour;
        return h;
    }

    /**
     * Accepts 12-hour text such as "09:30 PM", or 24-hour text such as "21:30" when the
     * international-format flag is set. SimpleDateFormat leaves the date at 1 January 1970, so the
     * result needs a date before it is compared. Unparsable text returns null.
     */
    public GregorianCalendar parseTime(String s) {
        SimpleDateFormat format = new SimpleDateFormat("hh:mm aa", Locale.ENGLISH);

        if (field.params.contains("TDFieldOptionInternationalFormat")) {
            // 24 hour value
            format = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        }

        try {
            Date date = format.parse(s);
            GregorianCalendar c = new GregorianCalendar();
            c.setTimeInMillis(date.getTime());
            return c;
        } catch (Exception ignored) {}

        return null;
    }

    public String getTimeZoneId() {
        String timeZone = controller.getScreenName();

        if (timeZone == null || timeZone.isEmpty()) {
            return TimeZone.getDefault().getID();
        } else {
            return timeZone;
        }
    }

    /**
     * SECOND and MILLISECOND are cleared, and the caller's selectedTime is modified. Its
     * millis are compared with absolute instants, so it must already carry the chosen date.
     */
    public boolean isWithinRange(GregorianCalendar selectedDate, GregorianCalendar selectedTime, boolean enforceMinimumStartDateOnly) {
        selectedTime.set(Calendar.SECOND, 0);
        selectedTime.set(Calendar.MILLISECOND, 0);

        // Passing null to getStartDate turns off the selectedDateHasPassed test, leaving only the
        // delay and the maximum-hour rollover.
        if (enforceMinimumStartDateOnly) {
            return selectedTime.getTimeInMillis() >= getStartDate(null).getTime() && selectedTime.getTimeInMillis() <= getEndDate().getTime();
        } else {
            return selectedTime.getTimeInMillis() >= getStartDate(selectedDate).getTime() && selectedTime.getTimeInMillis() <= getEndDate().getTime();
        }
    }

    /**
     * The window ends 365 days (31,536,000,000 ms) from now unless end_date_interval gives a
     * positive number of seconds. optLong yields 0 for a missing key, which keeps the default.
     */
    public Date getEndDate() {
        long endOffset = 31536000000L;

        if (field != null) {
            if (field.action != null && field.action.data != null) {
                long offset = field.action.data.optLong("end_date_interval");

                if (offset > 0) {
                    endOffset = offset * 1000;
                }
            }
        }

        GregorianCalendar now = new GregorianCalendar();
        now.getTimeInMillis();
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);

        return new Date(now.getTimeInMillis() + endOffset);
    }

    /**
     * With the adjust-for-timezone flag, the start is midnight today from getToday. Otherwise
     * firstDate and startTimeCal hold the same instant, now plus the delay, so rollover depends on
     * the clock alone. After the maximum hour (for example 18:01 with a maximum of 18), or once
     * now is past selectedDate's hour and minute, the start moves to the day after startTime at
     * getMinHour and getMinuteOffset.
     */
    public Date getStartDate(GregorianCalendar selectedDate) {
        if (field.params.contains("TDFieldOptionAdjustForTimezone")) {
            return getToday().second;
        } else {
            GregorianCalendar now = new GregorianCalendar();
            GregorianCalendar firstDate = new GregorianCalendar();
            Date startTime = new Date(now.getTimeInMillis() + getAllowScheduleDelayMs());
            GregorianCalendar startTimeCal = new GregorianCalendar();
            startTimeCal.setTime(startTime);
            firstDate.setTime(startTime);
            boolean startTimeIsAfterFirstAllowedTime = !firstDate.before(startTimeCal);
            boolean shouldSelectFirstDate = !startTimeIsAfterFirstAllowedTime || ((now.get(Calendar.HOUR_OF_DAY) > getMaxHour()) || now.get(Calendar.HOUR_OF_DAY) == getMaxHour() && now.get(Calendar.MINUTE) > 0);
            boolean selectedDateHasPassed = selectedDate != null && (now.get(Calendar.HOUR_OF_DAY) > selectedDate.get(Calendar.HOUR_OF_DAY) || now.get(Calendar.HOUR_OF_DAY) == selectedDate.get(Calendar.HOUR_OF_DAY) && now.get(Calendar.MINUTE) > selectedDate.get(Calendar.MINUTE));

            if (shouldSelectFirstDate || selectedDateHasPassed) {
                // Calendar is lenient by default, so day 366 of a non-leap year rolls into 1
                // January of the next year.
                firstDate.set(Calendar.DAY_OF_YEAR, startTimeCal.get(Calendar.DAY_OF_YEAR) + 1);
                firstDate.set(Calendar.HOUR_OF_DAY, getMinHour());
                firstDate.set(Calendar.MINUTE, getMinuteOffset());
            }

            firstDate.set(Calendar.SECOND, 0);
            firstDate.set(Calendar.MILLISECOND, 0);

            return firstDate.getTime();
        }
    }

    /**
     * Steps in half hours from the minimum to the maximum, inclusive. min_hour "8:30" with
     * max_hour "18" gives 20 labels, from "8:30 AM" to "6:00 PM". With no action data the range
     * runs from 9 to 24, and hour 24 is not PM, so the list ends in "12:00 AM".
     */
    public String[] getTimeOptions() {
        List<String> options = new ArrayList<>();
        float h = getMinHour();
        float max = getMaxHour();
        int offset = getMinuteOffset();

        if (offset != 0) {
            h += 0.5;
        }

        while (h <= max) {
            boolean isPM = h >= 12 && h < 24;
            String homeTime = isPM ? " PM" : " AM";
            int intPart = (int) h;
            int hour = intPart % 12;
            hour = hour == 0 ? 12 : hour;
            // Halves are exact in float, so the 0.5 comparison is reliable.
            options.add(hour + ":" + (h - intPart == 0.5 ? "30" : "00") + homeTime);

            h += 0.5;
        }

        String[] result = new String[options.size()];
        return options.toArray(result);
    }
}
