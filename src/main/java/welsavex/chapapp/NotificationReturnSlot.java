package welsavex.chapapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import welsavex.chapapp.service.ChapAppParseService;

/**
 * Handles clicks on the notification: either asks the player to stop
 * or brings the app back to the front, then finishes.
 */
public class NotificationReturnSlot extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// DO is "stop" from the button or "openapp" from the body, and any other value is treated
		// as openapp. The extras must be present.
		String action = (String)getIntent().getExtras().get("DO");
		if (action.equals("stop")) {	//Music must stop
			Intent intent = new Intent("PlayOrStop");
			ChapAppParseService.SendMessage(intent);
			Log.i("NotificationReturnSlot", "stopNotification");
		} else {	//bring Activity to front
			Intent intent = new Intent("BringToFront");
			ChapAppParseService.SendMessage(intent);
		}
		// Finishes at once, because it only relays the click to MainActivity as a local broadcast.
		finish();
	}
}
