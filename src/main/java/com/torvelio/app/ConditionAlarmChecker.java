/*
 * Checks a list of wind and depth alarm rules against live readings and tells the listener when a
 * rule starts firing. configure swaps in new rules, carrying over firing and snooze state for any
 * rule whose type, condition and value match an old one. check then walks every rule with the
 * latest readings. The rules, the firing flags and the snooze deadlines are parallel and share one
 * index. An alarm that starts firing stays firing until snooze clears it, even after its condition
 * clears.
 */
package com.torvelio.app;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Condition alarm logic.
 * Checks wind and depth conditions against user-defined thresholds.
 * Supports multiple concurrent condition alarms with per-alarm snooze.
 */
class ConditionAlarmChecker {

    private static final String TAG = "AlarmSoundPlugin";

    private final AlarmEventListener listener;
    private JSONArray conditionAlarms;  // [{type, condition, value}]
    boolean[] conditionAlarmsFiring;
    long[] conditionSnoozeUntil;

    ConditionAlarmChecker(AlarmEventListener listener) {
        this.listener = listener;
    }

    void configure(JSONArray alarms) {
        // Preserve firing/snooze state for unchanged alarms
        boolean[] newFiring = new boolean[alarms.length()];
        long[] newSnooze = new long[alarms.length()];
        for (int i = 0; i < alarms.length(); i++) {
            JSONObject newAlarm = alarms.optJSONObject(i);
            // indexOfSame reads the old rules and flags, so the fields must only be replaced after
            // this loop. Two identical new rules both inherit state from the first matching old
            // rule.
            int oldIndex = indexOfSame(newAlarm);
            if (oldIndex >= 0) {
                newFiring[i] = conditionAlarmsFiring[oldIndex];
                newSnooze[i] = conditionSnoozeUntil[oldIndex];
            }
        }
        // Rules with no match keep the array defaults: not firing and no snooze.
        this.conditionAlarms = alarms;
        this.conditionAlarmsFiring = newFiring;
        this.conditionSnoozeUntil = newSnooze;
    }

    /**
     * Check all condition alarms against current readings.
     */
    void check(double windSpeed, double depth) {
        if (conditionAlarms == null || conditionAlarms.length() == 0) {
            return;
        }

        long now = System.currentTimeMillis();

        for (int i = 0; i < conditionAlarms.length(); i++) {
            JSONObject alarm = conditionAlarms.optJSONObject(i);
            if (alarm == null) continue;

            String type = alarm.optString("type", "");
            String condition = alarm.optString("condition", "");
            double value = alarm.optDouble("value", 0);

            boolean triggered = false;
            double actual = 0;
            String unit = "";

            // A reading of zero or below counts as missing, so the rule is not triggered and a
            // firing alarm only logs.
            if ("wind".equals(type) && windSpeed > 0) {
                actual = windSpeed;
                unit = "kn";
                // Any condition other than "above" means below. With value 20, "above" and wind
                // 22, the rule triggers.
                triggered = "above".equals(condition) ? windSpeed > value : windSpeed < value;
            } else if ("depth".equals(type) && depth > 0) {
                actual = depth;
                unit = "m";
                triggered = "above".equals(condition) ? depth > value : depth < value;
            }

            if (triggered && !conditionAlarmsFiring[i]) {
                // A snooze only suppresses a new trigger until its deadline. After that, the same
                // trigger fires again on the next check.
                if (conditionSnoozeUntil[i] > 0 && now < conditionSnoozeUntil[i]) {
                    // Integer division drops the fraction, so 1999 ms left logs as 1s.
                    long remaining = (conditionSnoozeUntil[i] - now) / 1000;
                    Log.d(TAG, "Condition alarm " + i + " (" + type + ") SKIPPED — in snooze, "
                            + remaining + "s remaining");
                } else {
                    if (conditionSnoozeUntil[i] > 0) {
                        Log.d(TAG, "Condition alarm " + i + " (" + type + ") snooze EXPIRED — re-firing");
                        conditionSnoozeUntil[i] = 0;
                    }
                    conditionAlarmsFiring[i] = true;
                    String condLabel = type.toUpperCase() + " " + condition.toUpperCase();
                    // The threshold is rounded to a whole number, giving for example "WIND ABOVE
                    // 20kn! Current: 22.0kn".
                    String msg = String.format("%s %.0f%s! Current: %.1f%s",
                            condLabel, value, unit, actual, unit);
                    // The index passed here is the one snooze expects for this alarm.
                    listener.onAlarmTriggered("condition", i, msg);
                }
            } else if (!triggered && conditionAlarmsFiring[i]) {
                // Condition cleared but STILL FIRING — wait for user ack
                Log.d(TAG, "Condition alarm " + i + " (" + type + ") condition cleared but STILL FIRING — waiting for user ack");
            }
        }
    }

    /**
     * Snooze a specific condition alarm.
     */
    void snooze(int index, long until) {
        // An index out of range, or a call before configure, is silently ignored.
        if (index >= 0 && conditionSnoozeUntil != null &&
                index < conditionSnoozeUntil.length) {
            conditionSnoozeUntil[index] = until;
            conditionAlarmsFiring[index] = false;
        }
    }

    private int indexOfSame(JSONObject alarm) {
        if (alarm == null || conditionAlarms == null || conditionAlarmsFiring == null) return -1;
        // Both lengths bound the loop, so a rule without a matching state slot is never read.
        for (int i = 0; i < conditionAlarms.length() && i < conditionAlarmsFiring.length; i++) {
            JSONObject a = conditionAlarms.optJSONObject(i);
            if (a != null &&
                a.optString("type").equals(alarm.optString("type")) &&
                a.optString("condition").equals(alarm.optString("condition")) &&
                a.optDouble("value", 0) == alarm.optDouble("value", 0)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Get indices of all currently firing condition alarms.
     */
    JSONArray firingIndexes() {
        JSONArray arr = new JSONArray();
        if (conditionAlarmsFiring == null) return arr;
        for (int i = 0; i < conditionAlarmsFiring.length; i++) {
            if (conditionAlarmsFiring[i]) {
                arr.put(i);
            }
        }
        return arr;
    }

    boolean isAnyFiring() {
        if (conditionAlarmsFiring == null) return false;
        for (boolean f : conditionAlarmsFiring) {
            if (f) return true;
        }
        return false;
    }

    int getCount() {
        return conditionAlarms != null ? conditionAlarms.length() : 0;
    }
}
