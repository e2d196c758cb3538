/*
 * Runs once per process start: it begins GPS event handling, creates notification channels and
 * schedules the TrackControl alarm.
 */
package app.elnelor.employee;

import android.app.Application;

/** Process-wide start-up hooks. */
public class ElnelorApp extends Application {
  @Override public void onCreate() {
    super.onCreate();
    GpsEvents.start(this);
    AppNotifier.channels(this);
    TrackControl.scheduleAlarm(this);
  }
}
