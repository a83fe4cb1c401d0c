/*
 * Builds an ongoing notification with a custom RemoteViews layout and posts it under ID 2. Its
 * play button and body fire PendingIntents to NotificationReturnSlot, with a "DO" extra of "stop"
 * or "openapp". SetPanelToPlay and SetPanelToStop swap the button image on the same RemoteViews
 * and repost under the same ID, replacing the visible notification. notificationCancel removes it.
 */
package welsavex.chapapp;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

public class NotificationPanel {
	private NotificationManager nManager;
	private NotificationCompat.Builder nBuilder;
	private RemoteViews remoteView;
	private Context parent;

	public NotificationPanel(Context parent) {
		this.parent = parent;

        nBuilder = new NotificationCompat.Builder(parent)
                .setContentTitle("Westlake Chap App")
                .setSmallIcon(R.drawable.ic_launcher)
                .setOngoing(true);
		remoteView = new RemoteViews(parent.getPackageName(),
                R.layout.notification_layout);

		setListeners(remoteView);

		nBuilder.setContent(remoteView);

		nManager = (NotificationManager) parent.getSystemService(Context.NOTIFICATION_SERVICE);
		// ID 2 is shared by every notify and cancel call in this class, so each repost replaces
		// the earlier one.
		nManager.notify(2, nBuilder.build());
    }

	public void setListeners(RemoteViews view) {
		Intent stop = new Intent(parent, NotificationReturnSlot.class);
		stop.putExtra("DO", "stop");
 
		// The two PendingIntents use different request codes, 5 and 0. Their intents differ only
		// in extras, which PendingIntent matching ignores, so equal codes would make them collapse
		// into one.
		PendingIntent stopPendingIntent = PendingIntent.getActivity(parent, 5, stop, 0);
        view.setOnClickPendingIntent(R.id.play_button, stopPendingIntent);

		Intent openApp = new Intent(parent, NotificationReturnSlot.class);
		openApp.putExtra("DO", "openapp");

		PendingIntent openAppPendingIntent = PendingIntent.getActivity(parent, 0, openApp, 0);
        view.setOnClickPendingIntent(R.id.notiflayout, openAppPendingIntent);
    }

	public void notificationCancel() {	//remove
		nManager.cancel(2);
	}

	public void SetPanelToPlay() {	//player is playing
		// The RemoteViews is kept in a field, so changing the image keeps the click listeners set
		// in the constructor.
		remoteView.setImageViewResource(R.id.play_button, R.drawable.littlestop);
		nBuilder.setContent(remoteView);
		nManager = (NotificationManager) parent.getSystemService(Context.NOTIFICATION_SERVICE);
		nManager.notify(2, nBuilder.build());
	}

	public void SetPanelToStop() {	//player is stopped
		remoteView.setImageViewResource(R.id.play_button, R.drawable.littleplay);
		nBuilder.setContent(remoteView);
		nManager = (NotificationManager) parent.getSystemService(Context.NOTIFICATION_SERVICE);
		nManager.notify(2, nBuilder.build());
	}
}
