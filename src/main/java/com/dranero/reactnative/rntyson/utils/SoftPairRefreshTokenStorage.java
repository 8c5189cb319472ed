package com.dranero.reactnative.rntyson.utils;

import android.content.Context;

/**
 * Stores a single soft pair code in the "remote" shared preferences.
 */
public class SoftPairRefreshTokenStorage {

        private static final String prefsName = "remote";
        private static final String key = "softPairCode";

        /**
         * Get the stored soft pair code; if none is found in shared preferences return empty String.
         */
        public static String get(Context context) {
            return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, "");
        }

        /**
         * commit writes synchronously and returns false if the write failed.
         */
        public static boolean put(Context context, String code) {
            return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString(key, code).commit();
        }

        /**
         * Remove the stored soft pair code.
         * @return true when the change was committed to shared preferences
         */
        public static boolean remove(Context context) {
            return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().remove(key).commit();
        }
}
