/*
 * Static helpers that turn Date values and millisecond counts into strings for storage, XML and
 * display, and that parse date strings back into Date. Most parsing runs through getDateValue,
 * which picks an ISO-style pattern from the string's length. getShortDate, isEmpty(String),
 * parseJsonDate and the String overloads of formatToUILocaleDate and formatToUILocaleDateTime all
 * build on it and get null or an empty string back when parsing fails. The nested
 * RegionalSettingsTextFormatter shares one SimpleDateFormat and uses it only inside synchronized
 * methods, while every other formatter is created inside the call that uses it. Formatters given
 * no locale or zone use the JVM defaults.
 */
package com.dalnolia.app.dao;

import com.dalnolia.app.common.LogHelper;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class DateOp {

    private static final String ISO_FULL_DATE_TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS";
    /**
     * Matches the escaped JSON form such as \/Date(1000)\/ with an optional signed offset after
     * the number; group 1 is the millisecond count, and the offset group is matched but never
     * read.
     */
    private static final Pattern MS_DATE_PATTERN = Pattern.compile("\\\\/Date\\((\\d+)(-\\d+)?\\)\\\\/");

    /**
     * Sentinel built at local midnight in the default time zone; isEmpty compares against it
     * exactly, so a value equal to it only after truncation does not count.
     */
    public static final Date EMPTY_DATE = (new GregorianCalendar(1900, 0, 1, 0, 0, 0)).getTime();

    /**
     * Gives the full pattern down to milliseconds with no zone, in the default time zone. Null
     * input gives null.
     */
    public static String toXmlString(Date inDate) {
        if (null != inDate) {
            SimpleDateFormat xmlDateFormat = new SimpleDateFormat(ISO_FULL_DATE_TIME_PATTERN);
            return xmlDateFormat.format(inDate);
        } else
            return null;
    }

    /**
     * The long is taken as epoch milliseconds and formatted through the Date overload, so it is
     * never null here.
     */
    public static String toXmlString(long inDate) {
        Calendar inCal = Calendar.getInstance();
        inCal.setTimeInMillis(inDate);
        return toXmlString(inCal.getTime());
    }

    /**
     * Same pattern and output as toXmlString(Date), but with no null check before format.
     */
    public static String toDbString(Date inDate) {
        SimpleDateFormat xmlDateFormat = new SimpleDateFormat(
                ISO_FULL_DATE_TIME_PATTERN);

        return xmlDateFormat.format(inDate);
    }

    public static String toDbString(long inDate) {
        Calendar inCal = Calendar.getInstance();
        inCal.setTimeInMillis(inDate);
        return toDbString(inCal.getTime());
    }

    public static String toShortString(Date inDate) {
        SimpleDateFormat xmlDateFormat = new SimpleDateFormat("yyyy-MM-dd");

        return xmlDateFormat.format(inDate);
    }


    public static String uiDateString(Date inDate) {
        DateFormat df = DateFormat.getDateInstance();

        return df.format(inDate);
    }
    public static String uiDateString(Date inDate, Locale locale) {
        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, locale);

        return df.format(inDate);
    }

    public static String uiDateTimeString(Date inDate) {
        DateFormat df = DateFormat.getDateTimeInstance();

        return df.format(inDate);
    }

    /**
     * Day and month are not zero-padded while hour and minute are, so day 5, month 3 at 9:07 gives
     * "5-3 09:07"; the month is shifted by one because Calendar months start at zero.
     */
    public static String uiShortDateTimeString(Date inDate) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(inDate);

        String result = "";
        result += "" + cal.get(Calendar.DAY_OF_MONTH);
        result += "-" + (cal.get(Calendar.MONTH) + 1);
        result += " ";
        result += (cal.get(Calendar.HOUR_OF_DAY) < 10 ? "0" + cal.get(Calendar.HOUR_OF_DAY) : cal.get(Calendar.HOUR_OF_DAY));
        result += ":" + ((cal.get(Calendar.MINUTE) < 10 ? "0" + cal.get(Calendar.MINUTE) : cal.get(Calendar.MINUTE)));

        return result;
    }

    public static String uiDayOfTheWeekShort(Date inDate) {
        SimpleDateFormat df = new SimpleDateFormat("EE");

        return df.format(inDate);
    }

    public static String uiDayOfTheWeekShort(Date inDate, Locale locale) {
        SimpleDateFormat df = new SimpleDateFormat("EE", locale);

        return df.format(inDate);
    }

    /**
     * Delegates to the nested formatter, which needs a string in yyyy-MM-dd HH:mm:ss form, with or
     * without milliseconds.
     */
    public static String uiFormatDateTimeStringWithDayOfWeek(String date) {
        return RegionalSettingsTextFormatter.formatDateWithDayOfWeek(date);
    }

    public static String uiFormatDateWithDayOfWeek(Date inDate) {
        SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy");

        return df.format(inDate);
    }

    public static String uiFormatDateWithDayOfWeekNoYear(Date inDate) {
        SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM");

        return df.format(inDate);
    }

    public static String uiFormatDateWithDayAndMonth(Date inDate) {
        SimpleDateFormat df = new SimpleDateFormat("dd MMM");

        return df.format(inDate);
    }

    public static String uiFormatDateWithDayAndMonth(Date inDate, Locale locale) {
        SimpleDateFormat df = new SimpleDateFormat("dd MMM", locale);

        return df.format(inDate);
    }

    public static String uiFormatTimeString(String reportingTime) {
        return RegionalSettingsTextFormatter.getHoursAndMinutesFromDate(reportingTime) ;
    }


    /**
     * Only the locale's SHORT date-time pattern is taken; the new formatter built from it uses the
     * default locale, so the layout follows the given locale but any text fields use
     * default-locale names.
     */
    public static String formatToUILocaleDateTime(Date date, Locale locale) {
        SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat
                .getDateTimeInstance(SimpleDateFormat.SHORT,SimpleDateFormat.SHORT, locale);

        return new SimpleDateFormat(sdf.toPattern()).format(date);
    }

    /**
     * A blank string or one getDateValue cannot parse gives an empty string instead of null.
     */
    public static String formatToUILocaleDateTime(String date, Locale locale) {
        if (StringUtils.isBlank(date))
            return "";
        SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat
                .getDateTimeInstance(SimpleDateFormat.SHORT,SimpleDateFormat.SHORT, locale);

        Date parsedDate = getDateValue(date);
        if (parsedDate == null)
            return "";
        return new SimpleDateFormat(sdf.toPattern()).format(parsedDate);
    }
    /**
     * The input must carry both the date and the time part in the locale's SHORT form; on a parse
     * failure the error is logged and null is returned.
     */
    public static Date formatFromUILocaleDateTime(String date, Locale locale) {
        Date parsedDate = null;
        SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat
                .getDateTimeInstance(SimpleDateFormat.SHORT,SimpleDateFormat.SHORT, locale);
        try {
            parsedDate = sdf.parse(date);
        } catch (ParseException e) {
            LogHelper.LogError("Error when parsing date search", e);
        }

        return parsedDate;
    }

    public static String formatToUILocaleDate(Date date, Locale locale) {
        return DateFormat.getDateInstance(SimpleDateFormat.SHORT,locale).format(date);
    }

    /**
     * Null or unparsable input gives an empty string, since getDateValue returns null for both.
     */
    public static String formatToUILocaleDate(String date, Locale locale) {
        Date parsedDate = getDateValue(date);
        if (parsedDate == null)
            return "";
        return DateFormat.getDateInstance(SimpleDateFormat.SHORT,locale).format(parsedDate);
    }

    public static String uiTimeString(Date inDate) {
        DateFormat df = DateFormat.getTimeInstance();

        return df.format(inDate);
    }

    public static String ui24HTimeString(Date inDate) {
        SimpleDateFormat df = new SimpleDateFormat("HH:mm");

        return df.format(inDate);
    }

    /**
     * totalMillis is read as milliseconds and cut to whole minutes. Hours are not wrapped, so
     * 5400000 gives "01:30" and 90000000 gives "25:00".
     */
    public static String uiMillisToTimeString(long totalMillis) {
        long totalMinutes = totalMillis / (60 * 1000);

        StringBuilder result = new StringBuilder("");
        result.append((totalMinutes / 60) < 10 ? "0" + totalMinutes / 60 : totalMinutes / 60);
        result.append(":");
        result.append((totalMinutes % 60) < 10 ? "0" + totalMinutes % 60 : (totalMinutes % 60));

        return result.toString();
    }

    /**
     * Midnight at the start of the current day in the default time zone, found by clearing the
     * four time fields of the current instant.
     */
    public static Date getTODAY() {
        Calendar now = Calendar.getInstance();
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);

        return now.getTime();
    }

    /**
     * Keeps the first ten characters, the yyyy-MM-dd part, so any time is dropped. A string
     * shorter than ten characters is logged and gives null; a null string is not caught.
     */
    public static Date getShortDate(String date) {
        Date result = null;
        try {
            result = getDateValue(date.substring(0, 10));
        } catch (IndexOutOfBoundsException e) {
            LogHelper.LogError("DateOp.getShortDate exception.", e);
        }

        return result;
    }
    /**
     * Chooses the pattern from the length: 23 or more characters are read with milliseconds, 19 to
     * 22 with seconds, 16 to 18 with minutes, and 10 to 15 as a date only. Parsing stops where the
     * pattern ends, so extra trailing text is not read. Shorter strings are parsed with the
     * no-argument constructor's default-locale pattern. Failure prints a stack trace and returns
     * null.
     */
    public static Date getDateValue(String dateStr) {
        if (StringUtils.isNotEmpty(dateStr)) {
            SimpleDateFormat sdf = new SimpleDateFormat();
            int len = dateStr.length();
            // The length is taken before this replacement, which is safe because swapping one
            // character keeps the length the same.
            dateStr = dateStr.replace("T", " ");

            if (len >= 23)
                sdf.applyPattern("yyyy-MM-dd HH:mm:ss.SSS");
            else if (len >= 19)
                sdf.applyPattern("yyyy-MM-dd HH:mm:ss");
            else if (len >= 16)
                sdf.applyPattern("yyyy-MM-dd HH:mm");
            else if (len >= 10)
                sdf.applyPattern("yyyy-MM-dd");

            if (StringUtils.isNotEmpty(dateStr))
                try {
                    return sdf.parse(dateStr);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
        }

        return null;
    }

    /**
     * The offset has to follow the seconds directly, with no milliseconds, for example ending in
     * +0100. A parse failure is logged and returns null.
     */
    public static Date getDateValueWithTimeZone(String dateStr) {
        if (!StringUtils.isEmpty(dateStr)) {
            SimpleDateFormat sdf = new SimpleDateFormat();
            dateStr = dateStr.replace("T", " ");

            sdf.applyPattern("yyyy-MM-dd HH:mm:ssZZ");

            if (!StringUtils.isEmpty(dateStr))
                try {
                    return sdf.parse(dateStr);
                } catch (ParseException e) {
                    LogHelper.LogError(
                            "DateOp.getDateValueWithTimeZone exception.", e);
                }
        }

        return null;
    }

    /**
     * A null string gives false, as does any string that does not parse. Only a string that parses
     * exactly to EMPTY_DATE gives true.
     */
    public static boolean isEmpty(String dateStr) {
        Date inDate = null;

        if (dateStr == null) {
            return false;
        }
        inDate = getDateValue(dateStr);

        return inDate != null && inDate.compareTo(EMPTY_DATE) == 0 ? true : false;
    }

    public static boolean isEmpty(Date inDate) {
        if (inDate == null) {
            return false;
        }

        return inDate.compareTo(EMPTY_DATE) == 0 ? true : false;
    }

    /**
     * Splits the milliseconds into days, hours, minutes and seconds: 90061000 gives "1 01:01:01"
     * and 65000 gives "01:05". The seconds check is always true, so any positive value under a
     * minute gives the mm:ss form, for example 500 gives "00:00". Zero or negative input gives an
     * empty string.
     */
    public static String formatTimeSpan(long lDate) {
        if (lDate > 0) {
            int second = (int) ((lDate / 1000) % 60);
            int minute = (int) (lDate / (1000 * 60)) % 60;
            int hour = (int) (lDate / (1000 * 60 * 60)) % 24;
            int day = (int) (lDate / (1000 * 60 * 60 * 24));

            if (day > 0)
                return String.format("%d %02d:%02d:%02d", day, hour, minute,
                        second);
            else if (hour > 0)
                return String.format("%02d:%02d:%02d", hour, minute, second);
            else if (minute > 0 || second >= 0)
                return String.format("%02d:%02d", minute, second);
        }

        return "";
    }

    /**
     * Null elements are skipped, but a null first element is only replaced once a non-null element
     * follows. A null or empty array, or one with all nulls, gives null. On ties the earlier
     * element is kept.
     */
    public static Date max(Date... dates) {
        Date max = null;
        if (dates != null && dates.length > 0) {
            max = dates[0];
            if (dates.length > 1) {
                for (int index = 1; index < dates.length; index++)
                    if (null != dates[index]
                            && (max == null || max.compareTo(dates[index]) < 0))
                        max = dates[index];
            }
        }

        return max;
    }

    /**
     * A matching escaped form is read as epoch milliseconds, with any offset ignored. Any other
     * string falls back to getDateValue, so null comes back for unparsable text.
     */
    public static Date parseJsonDate(String jsonDate) {
        Matcher m = MS_DATE_PATTERN.matcher(jsonDate);

        if (m.matches()) {
            long millis = Long.parseLong(m.group(1));

            return new Date(millis);
        }

        return getDateValue(jsonDate);
    }

    public static Date roundToMinutes(Date inDate, int offset) {
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(inDate);
        int min = 0;

        try {
            // The minute is rounded up to a multiple of offset: minute 37 with offset 15 gives
            // 45. An offset of zero throws ArithmeticException, which the empty catch swallows, so
            // the input comes back with seconds and milliseconds untouched.
            min = (calendar.get(Calendar.MINUTE) + offset - 1) / offset;
            min *= offset;
            // A rounded value of 60 or more, for example minute 50 with offset 15, moves to minute
            // zero of the next hour. The lenient calendar carries hour 24 into the next day.
            if (min < 60)
                calendar.set(Calendar.MINUTE, min);
            else {
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.HOUR_OF_DAY,
                        calendar.get(Calendar.HOUR_OF_DAY) + 1);
            }

            // Seconds are cleared even when the minute is already a multiple, so 10:30:45 with
            // offset 15 becomes 10:30:00.
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

        } catch (Exception e) {
        }

        return calendar.getTime();
    }

    /**
     * Formats ISO-like date strings for display in the default locale.
     */
    public static class RegionalSettingsTextFormatter {

        /**
         * SimpleDateFormat keeps parse state internally, so this shared instance is used only
         * inside the synchronized methods below.
         */
        private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss.SSS");

        /**
         * Groups the number in the default locale. Non-numeric text prints a stack trace and gives
         * an empty string.
         */
        public static String formatNumber(String number) {

            try {
                double dblValue = Double.parseDouble(number);
                NumberFormat numberFormat = NumberFormat.getInstance();
                return numberFormat.format(dblValue);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            return "";
        }

        /**
         * Takes characters 11 to 16, the HH:mm part of an ISO-like string. Shorter strings or null
         * are caught and give an empty string.
         */
        public static String getHoursAndMinutesFromDate(String date) {
            String result = "";

            try {
                result = date.substring(11,16);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }


        /**
         * A string with milliseconds parses on the first try. A string ending at seconds fails at
         * the expected '.', so the second try adds ".000". A date-only string falls through to the
         * third try. The appended offset lies past the pattern and is not read, so times are taken
         * in the default zone. If all three tries fail, the result is an empty string.
         */
        public static synchronized String formatDate(String date) {
            try {
                return simpleDateFormat
                        .parse(date.replace("T", " ") + "-0800")
                        .toLocaleString();
            } catch (ParseException e) {
                try {
                    return simpleDateFormat.parse(
                            date.replace("T", " ") + ".000-0800")
                            .toLocaleString();
                } catch (ParseException e2) {
                    try {
                        SimpleDateFormat inputDateFormat = new SimpleDateFormat(
                                "yyyy-MM-dd", Locale.getDefault());
                        return DateFormat.getDateInstance().format(
                                inputDateFormat.parse(date));
                    } catch (ParseException e3) {
                    }
                    return "";
                }
            }
        }

        /**
         * Strings under 20 characters are taken as ending at seconds and get ".000" added. The
         * output joins the day abbreviation, the default-style date and the HH:mm time. Any
         * exception, including null or too-short input, gives an empty string.
         */
        public static synchronized String formatDateWithDayOfWeek(String date) {
            try {
                Date inputDate;

                if (date.length() < 20)
                    inputDate = simpleDateFormat.parse(date.replace("T", " ") + ".000-0800");
                else
                    inputDate = simpleDateFormat.parse(date.replace("T", " ") + "-0800");

                SimpleDateFormat sdf = new SimpleDateFormat("EEE yyyy-MM-dd HH:mm");
                String formattedDate = sdf.format(inputDate);
                // The fixed layout of sdf puts the day name first and HH:mm last, so these cuts
                // rely on the day name taking three characters in the default locale.
                String dayOfWeek = formattedDate.substring(0, 3);
                String time = formattedDate.substring(formattedDate.length() - 5, formattedDate.length());

                SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

                // Only the first 16 characters are passed in, and the yyyy-MM-dd pattern stops
                // after the date, so the time part there is not read.
                return dayOfWeek + " " + DateFormat.getDateInstance().format(
                        inputDateFormat.parse(date.substring(0, 16))) + " " +  time;
            } catch (Exception e2) {
                return "";
            }
        }
    }
}
