/*
 * Keeps a log of lifecycle events in a private SharedPreferences file, one string entry per log
 * call, keyed by that call's time in milliseconds and tagged with a session id. clear returns
 * every stored message and wipes the file, then starts a new session id for later log calls.
 */
package com.dranero.reactnative.rntyson.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class LifeCycleLogStorage {

        private static final String PREFS_NAME = "lifecycle";
        private static final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
        private static String sessionId = UUID.randomUUID().toString();

        public static List<String> clear(Context context) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            List<Map.Entry<String, ?>> list = new ArrayList<>(prefs.getAll().entrySet());

            // Keys are compared as strings, which matches numeric order only while all timestamps
            // have the same number of digits.
            Collections.sort(list, new Comparator<Map.Entry<String, ?>>() {
                @Override
                public int compare(Map.Entry<String, ?> left, Map.Entry<String, ?> right) {
                    return left.getKey().compareTo(right.getKey());
                }
            });

            LinkedList<String> events = new LinkedList<String>();
            for (Map.Entry<String, ?> e: list) {
                // push adds at the head, so the result comes out reversed: keys 1000 and 2000 sort
                // as 1000 then 2000, and the message for 2000 is returned first.
                events.push(e.getValue().toString());
            }

            prefs.edit().clear().apply();
            sessionId = UUID.randomUUID().toString();

            return events;
        }

        public static void log(Context context, String event, boolean sync) {
            Date now = new Date();

            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String msg = "session_id: " + sessionId + "," +
                    "time: " + dateFormatter.format(now) + "," +
                    "action: " + event;

            // Two calls in the same millisecond share a key, so the later message replaces the
            // earlier one.
            SharedPreferences.Editor editor = prefs.edit().putString(String.valueOf(now.getTime()), msg);

            if (sync) {
                editor.commit();
            } else {
                editor.apply();
            }
        }
    }
