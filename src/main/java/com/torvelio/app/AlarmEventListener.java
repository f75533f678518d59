package com.torvelio.app;

/**
 * Receives alarm events; collision alarms also report the vessel, its CPA and its TCPA.
 */
interface AlarmEventListener {
    /** Called when an alarm is triggered. */
    void onAlarmTriggered(String alarmType, int alarmIndex, String message);

    /** Called when a collision alarm is triggered. */
    void onCollisionTriggered(String message, String vesselName,
                              String mmsi, double cpaNm, double tcpaHours);
}
