/*
 * Static one-call wrappers for notification channel, builder, receiver registration and StrictMode
 * methods from newer platform levels; the caller does the SDK check, as TrackingService does at
 * level 26 before trackingBuilder. Each builder's channel id has to match a channel created under
 * the same id, such as tc_tracking or tc_alerts.
 */
package app.elnelor.employee;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.StrictMode;

public abstract class NotificationHelper {
  public static NotificationChannel createAvailabilityChannel(String name) {
    // High importance under the fixed availability channel id.
    return new NotificationChannel("com.google.android.gms.availability", name, NotificationManager.IMPORTANCE_HIGH);
  }
  public static void setTrackingChannelDescription(NotificationChannel channel) {
    channel.setDescription("Shown while ElneLor tracks your location during work hours");
  }
  public static Notification.Builder clearTimeout(Notification.Builder builder) {
    // Zero sets no automatic cancel timeout.
    return builder.setTimeoutAfter(0);
  }
  public static void hideBadge(NotificationChannel channel) {
    channel.setShowBadge(false);
  }
  public static Notification.Builder setBadgeNone(Notification.Builder builder) {
    return builder.setBadgeIconType(Notification.BADGE_ICON_NONE);
  }
  public static Notification.Builder alertBuilder(Context context) {
    // The id matches createAlertsChannel, so that channel must exist before posting.
    return new Notification.Builder(context, AppNotifier.CH_ALERTS);
  }
  public static Notification.Builder builderForChannel(Context context, String channelId) {
    return new Notification.Builder(context, channelId);
  }
  public static NotificationChannel createAlertsChannel() {
    return new NotificationChannel(AppNotifier.CH_ALERTS, "Tasks, notices and alerts", NotificationManager.IMPORTANCE_HIGH);
  }
  public static NotificationChannel getFallbackChannel(NotificationManager manager) {
    // Returns null when the fallback channel has not been created yet.
    return manager.getNotificationChannel("fcm_fallback_notification_channel");
  }
  public static NotificationChannel createFallbackChannel(String name) {
    return new NotificationChannel("fcm_fallback_notification_channel", name, NotificationManager.IMPORTANCE_DEFAULT);
  }
  public static void registerReceiverOnActivity(Activity activity, BroadcastReceiver receiver, IntentFilter filter) {
    // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of this receiver.
    activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
  }
  public static void resetGroupAlert(Notification.Builder builder) {
    // Every notification in a group makes its own alert.
    builder.setGroupAlertBehavior(Notification.GROUP_ALERT_ALL);
  }
  public static void setAlertsChannelDescription(NotificationChannel channel) {
    channel.setDescription("Task assigned, company notices, messages from your admin");
  }
  public static void registerReceiverCompat(Context context, BroadcastReceiver receiver, IntentFilter filter) {
    context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
  }
  public static void startForegroundCompat(Context context, Intent intent) {
    // The started service must call startForeground soon after; TrackingService does so first
    // thing in onStartCommand.
    context.startForegroundService(intent);
  }
  public static void enableUnbufferedIoCheck(StrictMode.ThreadPolicy.Builder builder) {
    builder.detectUnbufferedIo();
  }
  public static Notification.Builder clearShortcutId(Notification.Builder builder) {
    // Null clears any shortcut link.
    return builder.setShortcutId(null);
  }
  public static Notification.Builder trackingBuilder(Context context) { return new Notification.Builder(context, AppNotifier.CH_TRACK); }
  public static NotificationChannel createTrackingChannel() {
    // Low importance for the ongoing tracking notification; the id matches trackingBuilder.
    return new NotificationChannel(AppNotifier.CH_TRACK, "Location tracking", NotificationManager.IMPORTANCE_LOW);
  }
  public static NotificationChannel getAvailabilityChannel(NotificationManager manager) {
    return manager.getNotificationChannel("com.google.android.gms.availability");
  }
}
