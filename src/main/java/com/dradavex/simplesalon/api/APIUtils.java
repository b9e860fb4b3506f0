/*
 * Static helpers for the API layer: date formatting, parsing and arithmetic, currency text and
 * JSON serialisation. Each formatter builds a new SimpleDateFormat per call, so output follows the
 * device's default locale and time zone and no formatter is shared between threads.
 */
package com.dradavex.simplesalon.api;

import com.google.gson.Gson;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class APIUtils {
    /**
     * Captures digits followed by an English ordinal suffix; group 1 holds the bare number, so
     * "21st" yields "21".
     */
    public static final Pattern p = Pattern.compile(
            "([0-9]+)(st|nd|rd|th)"
    );

    /**
     * Uses a default Gson instance, so values are serialised by their runtime types.
     */
    public static String mapToJson(Map<String,Object> map){
        Gson gson = new Gson();
        String json = gson.toJson(map);
        return json;
    }

    public static String dateToAppointmentFormat(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.format(date);
    }

    public static String dateToHeaderFormat(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("EEEE - dd/MM/yyyy");
        return format.format(date);
    }

    public static String dayOfWeekFormat(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("EEEE");
        return format.format(date);
    }

    public static String dateToLandscapeHeaderFormat(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        return format.format(date);
    }

    public static String dateToMediumFormat(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("EEE dd/MM/yyyy");
        return format.format(date);
    }

    public static Date dateFromVisitFormat(String date) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        return format.parse(date);
    }

    /**
     * Ordinals are stripped first because "d MMM yyyy" cannot read them, so "5th" becomes "5"
     * before parsing; a mismatch throws.
     */
    public static Date dateFromNotificationFormat(String date) throws Exception {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("d MMM yyyy");
        return simpleDateFormat.parse(deleteOrdinal(date));
    }

    public static String stringFromVisitDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        return format.format(date);
    }

    public static String dateToImageTitleFormat(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(date);
    }

    /**
     * Keeps the calendar day of date, sets hour and minute, and zeroes seconds; milliseconds from
     * the input are kept.
     */
    public static Date dateAt(Date date, int hour, int minute) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        return cal.getTime();
    }

    /**
     * Each match is rewritten to its digit group throughout s; the matcher keeps scanning the
     * original text, so later ordinals are still found.
     */
    private static String deleteOrdinal(String s) {
        Matcher m = p.matcher(s);
        while (m.find()) {
            s = s.replaceAll(Matcher.quoteReplacement(m.group(0)),
                    m.group(1));
        }
        return s;
    }

    /**
     * Calendar.add carries into larger fields, so adding 90 minutes to 23:00 gives 00:30 the next
     * day.
     */
    public static Date addMinutes(Date d, int minutesToAdd) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.add(Calendar.MINUTE, minutesToAdd);
        return c.getTime();
    }

    public static Date addDays(Date date, int daysToAdd) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, daysToAdd);
        return c.getTime();
    }

    public static String toCurrency(double d) {
        return NumberFormat.getCurrencyInstance().format(d);
    }

    /**
     * Year plus day-of-year in the default time zone, so the times of day are ignored.
     */
    public static boolean isSameDay(Date date1, Date date2) {
        Calendar calendar1 = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();
        calendar1.setTime(date1);
        calendar2.setTime(date2);
        boolean sameYear = calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR);
        boolean sameDay = calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR);
        return (sameYear && sameDay);
    }

    /**
     * If the day before date is today, date is tomorrow.
     */
    public static boolean isTomorrow(Date date) {
        Date yesterday = APIUtils.addDays(date, -1);
        return isSameDay(yesterday, new Date());
    }

    public static boolean isToday(Date date) {
        return isSameDay(date, new Date());
    }

    /**
     * Moves back to the Monday of the same week and keeps the time of day. DAY_OF_WEEK counts
     * Sunday as 1 and Monday as 2, so a Wednesday gives 4 - 2 = 2 days back. A Sunday gives -1,
     * which wraps to 6, so Sunday ends the week. A Monday returns the same Date object.
     */
    public static Date priorMonday(Date appointmentDate) {
        Calendar cal = Calendar.getInstance() ;
        cal.setTime(appointmentDate);
        int appointmentDay = cal.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;

        if (appointmentDay < 0)
            appointmentDay += 7;

        if (appointmentDay != 0) {
            cal.add(Calendar.DAY_OF_MONTH, -appointmentDay);
            appointmentDate = cal.getTime();
        }
        return appointmentDate;
    }
}
