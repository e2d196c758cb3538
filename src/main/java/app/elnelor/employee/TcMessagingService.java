/*
 * Handles Firebase Cloud Messaging messages and token refreshes. The data payload's title, body
 * and open path are used first; when the data title is missing, the notification payload supplies
 * them. A titled message is shown through AppNotifier.showPush with its "nid" and a default open
 * path of "/m/notifications", and an untitled one triggers AppNotifier.poll instead.
 */
package app.elnelor.employee;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * FCM receiver. Shows the pushed notification, or polls for notifications when the message has no title.
 */
public class TcMessagingService extends FirebaseMessagingService {

    @Override public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String title = data.get("title");
        String body = data.get("body");
        String open = data.get("open");
        if ((title == null || title.isEmpty()) && message.getNotification() != null) {
            // Body is taken together with the title from the notification payload, which replaces
            // any body found in the data.
            title = message.getNotification().getTitle();
            body = message.getNotification().getBody();
        }
        if (title != null && !title.isEmpty())
            AppNotifier.showPush(this, data.get("nid"), title,
                body == null ? "" : body,
                open == null || open.isEmpty() ? "/m/notifications" : open);
        else AppNotifier.poll(this);
    }

    @Override public void onNewToken(String t) {
        /* Send the new token only once a push token or a session already exists. */
        if (!Push.prefs(this).getString("push_token","").isEmpty()
            || !Api.cookie(this, Api.base(this)).isEmpty())
            Push.send(this, t);
    }
}
