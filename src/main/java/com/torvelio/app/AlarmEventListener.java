package com.torvelio.app;

/**
 * Receives alarm events; collision alarms also report tcpa and dcpa values.
 */
interface AlarmEventListener {
    /** Called when an alarm is triggered. */
    void onAlarmTriggered(String title, int color, String route);

    /** Called when a collision alarm is triggered. */
    void onCollisionTriggered(String title, String alarmId,
                              String triggeredBy, double tcpa, double dcpa);
}
