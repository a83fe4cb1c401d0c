package welsavex.chapapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts ChapApp in its host, Robolectric: the app from the manifest, then MainActivity, and prints
 * what the screen shows once the server's replies are in. Run: mvn -q test -Dtest=StartChapApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartChapApp {
    @Test
    public void start() throws InterruptedException {
        MainActivity activity = ChapAppTest.startMain().get();
        View bar = activity.findViewById(R.id.bottom);
        WebView website = activity.findViewById(R.id.website);
        System.out.println("status text:  " + ((TextView) activity.findViewById(R.id.status)).getText());
        System.out.println("play bar:     " + (bar.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        System.out.println("website:      " + shadowOf(website).getLastLoadedUrl());
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            System.out.println("notification: id " + posted.getId() + ", " + posted.getNotification().extras.get(Notification.EXTRA_TITLE));
        }
    }
}
