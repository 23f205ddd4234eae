/*
 * Holds a planning response and answers per-day queries on it; Config.setupPlanningCalendar fills
 * it with Gson from a body string. getEventsOfDay parses each event's start and end with Joda
 * using Config.dateTimePattern and converts them to local DateTime values. It keeps the events
 * that start on the requested calendar day and turns them into MyDayView.DayEvent objects.
 * Event.getDateIdentifier reduces an event's start to a yyyyMMdd key, which the calendar uses to
 * mark days that have events.
 */
package com.melvonor.appschov2.mObject;

import android.util.Log;

import com.melvonor.appschov2.mCustomView.MyDayView;
import com.melvonor.appschov2.util.Config;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.DateTimeZone;

public class Events{
    /**
     * Gson fills this and planning_available from the JSON keys of the same names. getEventsOfDay
     * reads its length directly, so it must be non-null before that call.
     */
    private Event[] response;
    private boolean planning_available;

    /**
     * Takes the array that Config.colors held when Events was loaded, so both names point to the
     * same int array.
     */
    public static final int[] COLORS = Config.colors;
    public Event[] getEvents() {
        return response;
    }


    /**
     * Scans every event on each call, with no index by day. The result keeps array order, and an
     * empty array gives an empty list.
     */
    public ArrayList<MyDayView.DayEvent> getEventsOfDay(Calendar date) {

        ArrayList<MyDayView.DayEvent> myEvents = new ArrayList<>();
        for (int i = 0; i < response.length; i++) {
            Event event = response[i];
            Log.d("TAG", event.dtstart);

            DateTimeFormatter parser = DateTimeFormat.forPattern(Config.dateTimePattern);
            String start = event.dtstart;
            String end = event.dtend;
            Long startTime = 0L;
            Long endTime = 0L;

            // An event whose start or end does not match the pattern is skipped on its own; the
            // rest of the day is still built.
            try {
                startTime = parser.parseDateTime(start).getMillis();
                endTime = parser.parseDateTime(end).getMillis();
                Log.i("Events here", ""+startTime);
            }catch (IllegalArgumentException e){
                continue;
            }

            org.joda.time.DateTime jodaStart, jodaEnd;

            // With the current pattern, which has no "UTC", the first branch runs. It writes each
            // instant as text with the device offset and reads it back with Joda, so the instant
            // itself is unchanged.
            if(! Config.dateTimePattern.contains("UTC")){
                Date javaStart = new Date(startTime);
                Date javaEnd = new Date(endTime);
                // Convert the java.util.Date time zone into the Joda format through SimpleDateFormat
                // (in Locale.US, whose digits are the ASCII ones the Joda parser reads)
                SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

                DateTimeFormatter isoParser = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

                jodaStart = isoParser.parseDateTime(isoFormat.format(javaStart));

                jodaEnd = isoParser.parseDateTime(isoFormat.format(javaEnd));
            }else{
                // Shifts each millisecond value by the default time zone's offset at that instant
                // before wrapping it in a DateTime.
                jodaStart = new org.joda.time.DateTime(DateTimeZone.forTimeZone(TimeZone.getDefault()).convertUTCToLocal(startTime));
                jodaEnd = new org.joda.time.DateTime(DateTimeZone.forTimeZone(TimeZone.getDefault()).convertUTCToLocal(endTime));
            }



            // Only the start decides the day, so an event that crosses midnight is listed only on
            // its first day. Calendar.MONTH counts from 0 and Joda months from 1, so March is 2 on
            // the left and 3 on the right.
            if (date.get(Calendar.YEAR) == jodaStart.getYear()
                    && date.get(Calendar.MONTH) == (jodaStart.getMonthOfYear() - 1)
                    && date.get(Calendar.DATE) == jodaStart.getDayOfMonth()) {


                // i is the event's position in response, not in the returned list, so skipped
                // events leave gaps in these numbers.
                MyDayView.DayEvent dayEvent = new MyDayView.DayEvent(
                        i,
                        event.uid,
                        event.summary,
                        event.location,
                        jodaStart.toGregorianCalendar(),
                        jodaEnd.toGregorianCalendar(),
                        ""
                );

                dayEvent.setDescription(event.description);//detailed description
                myEvents.add(dayEvent);

            }
        }
        return myEvents;
    }

    public boolean isPlanningAvailable() {
        return planning_available;
    }

    public static class Event{
        public String uid;
        public String summary;
        public String description;
        public String dtstart;
        public String dtend;
        public String timezone;
        public String location;

        /**
         * Parses with SimpleDateFormat rather than Joda, using the same pattern, then reuses the
         * formatter with a yyyyMMdd pattern so the key is written in the default time zone. A
         * start that fails to parse yields "00000000" instead of throwing.
         */
        public String getDateIdentifier() {

            String yyyyMMdd;
            try {
                SimpleDateFormat ISO8601DATEFORMAT = new SimpleDateFormat(Config.dateTimePattern, Locale.getDefault());
                Date date = ISO8601DATEFORMAT.parse(this.dtstart);
                ISO8601DATEFORMAT.applyPattern("yyyyMMdd");
                yyyyMMdd = ISO8601DATEFORMAT.format(date);
            } catch (ParseException e) {
                e.printStackTrace();
                yyyyMMdd = "00000000";
            }
            return yyyyMMdd;
        }

        @Override
        public String toString() {
            return "Event{" +
                    "uid='" + uid + '\'' +
                    ", summary='" + summary + '\'' +
                    ", description='" + description + '\'' +
                    ", dtstart='" + dtstart + '\'' +
                    ", dtend='" + dtend + '\'' +
                    ", timezone='" + timezone + '\'' +
                    ", location='" + location + '\'' +
                    '}';
        }
    }


    @Override
    public String toString() {
        return "Events{" +
                "response=" + Arrays.toString(response) +
                ", planning_available=" + planning_available +
                '}';
    }
}
