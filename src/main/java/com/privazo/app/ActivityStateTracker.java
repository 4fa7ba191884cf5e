package com.privazo.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * A class that changes state of activity. Impossible to create from other class.
 */
public class ActivityStateTracker {
        /**
         * Single shared instance, created on the first getInstance call and kept for the life of
         * the process.
         */
        private static ActivityStateTracker instance = null;

        /**
         * Maps a key chosen by the caller to an activity. A key counts as running only while it
         * maps to a non-null activity.
         */
        private final Map<String, Activity> mMap = new HashMap<String, Activity>();

        /**
         * Constructor is private, use getInstance() to obtain the shared instance.
         */
        private ActivityStateTracker() {
        }

        /**
         * Get instance of the class.
         */
        public static ActivityStateTracker getInstance() {
                if (ActivityStateTracker.instance == null) {
                        ActivityStateTracker.instance = new ActivityStateTracker();
                }
                return ActivityStateTracker.instance;
        }

        /**
         * Sets a default value to a specific member.
         * 
         * @param key
         * @param value
         */
        private void setDefaultValue(String key, Activity value) {
                this.mMap.put(key, value);
        }

        /**
         * Check on the internal map if the current activity is running or not.
         * 
         * @param key
         */
        public boolean isRunning(String key) {
                // A key that was never set and a key set to null both read as not running.
                return this.mMap.get(key) != null;
        }

        /**
         * Change the state of the current activity.
         * 
         * @param key
         * @param value
         */
        public void setChangeState(String key, Activity value) {
                // Both branches store value under key and replace any previous entry. Passing null
                // marks the key as not running but leaves an entry in the map.
                Activity aux = this.mMap.get(key);

                if (aux == null) {
                        this.setDefaultValue(key, value);
                } else {
                        this.mMap.put(key, value);
                }
        }
}
