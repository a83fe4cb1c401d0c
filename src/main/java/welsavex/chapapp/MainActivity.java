/*
 * Main screen. Each accepted click on the play button asks ChapAppParseService for the stream URL
 * and toggles a playing flag. That starts or stops PlayerService and updates the button image, the
 * notification panel and the status text. Local broadcasts drive the rest: "PlayOrStop" clicks the
 * play button, "BringToFront" relaunches this activity, "PushReceived" shows pending push text,
 * "GetStream" success reveals the bottom view, and "GetWebsite" success loads the site. Every
 * receiver registered in onCreate is unregistered in onDestroy.
 */
package welsavex.chapapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import welsavex.chapapp.service.ChapAppParseService;
import welsavex.chapapp.service.PlayerService;

public class MainActivity extends BaseActivity {
	Intent serviceIntent;
	private TextView status;
	private RelativeLayout bottomView;
	/**
	 * Holds elapsedRealtime of the last accepted click; starting at 0 lets the first click pass
	 * once the device has been up more than 500 ms.
	 */
	private long lastClickTime = 0;
    /**
     * Flipped on every accepted click, whether it comes from the screen or from the notification's
     * "PlayOrStop" broadcast.
     */
    private boolean playing = false;
    private PlayerService playerService;
    private boolean playerServiceBound = false;
	private NotificationPanel nPanel = null;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        if (Website != null) {
            WebView wb = (WebView) findViewById(R.id.website);   //this gives me the the id or name of the WebView
            wb.loadUrl(Website);     //this uses the wb to connect to the url you want to hit
        }

		// The panel is created once, starting with the stop image, and its constructor posts the
		// notification right away.
		if (nPanel == null) {
			nPanel = new NotificationPanel(this);
			nPanel.SetPanelToStop();
		}

		setContentView(R.layout.activity_main);
		status = (TextView) (findViewById(R.id.status));
		ImageButton playButton = (ImageButton) findViewById(R.id.play_button);
        final Activity activity = this;
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // IsValidClick both checks and records the time, so a second click within 500 ms
                // does nothing.
                if (IsValidClick()) {
					//need to call GetStreamURL which returns the appropriate reply
					ChapAppParseService.GetStreamURL();

					playing = !playing;
                    if (playing) {
                        playButton.setBackgroundResource(R.drawable.stop_selector);
						if (nPanel != null) {
							// The notification is cancelled and then reposted under the same ID
							// with the new button image.
							nPanel.notificationCancel();
							nPanel.SetPanelToPlay();
						}

                        // The intent is kept so that stopService later targets the same service
                        // component.
                        if (serviceIntent == null) {
                            serviceIntent = new Intent(activity, PlayerService.class);
                        }

                        startService(serviceIntent);
                        status.setText(R.string.status_error);
                        status.setText(R.string.status_playing);
                    } else {
                        playButton.setBackgroundResource(R.drawable.play_selector);
						if (nPanel != null) {
							nPanel.notificationCancel();
							nPanel.SetPanelToStop();
						}

                        // serviceIntent is set by this point: playing starts false, so the first
                        // accepted click always takes the start branch, which creates it.
                        stopService(serviceIntent);
                        status.setText(R.string.status_default);
                    }
                }
            }
        });

		registerLocalReceive(this, HandleGetStream, new IntentFilter("GetStream"));
		registerLocalReceive(this, HandlePushReceived, new IntentFilter("PushReceived"));
		registerLocalReceive(this, ButtonOnNotificationPressed, new IntentFilter("PlayOrStop"));
		registerLocalReceive(this, BringUpFromNotificationPressed, new IntentFilter("BringToFront"));
        registerLocalReceive(this, GetWebsiteFinished, new IntentFilter("GetWebsite"));
	}

    private BroadcastReceiver ButtonOnNotificationPressed = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ImageButton playButton = (ImageButton) findViewById(R.id.play_button);
			// performClick runs the same listener, debounce included, so a notification press
			// within 500 ms of a screen click is ignored.
			playButton.performClick();
		}
	};
    private BroadcastReceiver BringUpFromNotificationPressed = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Intent theIntent = new Intent(context, MainActivity.class);
			// SINGLE_TOP reuses the existing instance when it is already on top, instead of
			// stacking a new copy.
			theIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(theIntent);

		}
	};
    private BroadcastReceiver HandleGetStream = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ChapAppParseService.IsSuccess(intent)) {
				// bottomView is looked up in onStart, not in onCreate.
				bottomView.setVisibility(View.VISIBLE);
			}
		}
	};
    private BroadcastReceiver GetWebsiteFinished = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ChapAppParseService.IsSuccess(intent)) {
				// the web address has come in - get the website
                Website = ChapAppParseService.Website.getString("URL");
				WebView wb = (WebView) findViewById(R.id.website);   //this gives me the the id or name of the WebView
				wb.loadUrl(Website);     //this uses the wb to connect to the url you want to hit
            }
        }
    };
    private BroadcastReceiver HandlePushReceived = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showPush();
		}
	};

    /**
     * Debounce: ignores clicks that come within 500 ms of the last accepted one.
     */
    private boolean IsValidClick() {
		boolean valid = false;

		// Example: with lastClickTime at 10000, a click at 10300 gives 300 < 500 and is rejected
		// without moving lastClickTime; a click at 10600 is accepted and sets it to 10600.
		if (SystemClock.elapsedRealtime() - lastClickTime < 500) {
			valid = false;
		} else {
			lastClickTime = SystemClock.elapsedRealtime();
			valid = true;
		}

		return valid;
	}


	@Override
	protected void onStart() {
		super.onStart();
		// Shows any push message that arrived while the activity was not visible.
		showPush();
		bottomView = (RelativeLayout) findViewById(R.id.bottom);
	}

	/**
	 * If there is a push waiting, show it in a dialog.
	 */
	private void showPush() {
		if (ChapAppParseService.alertMsg != null && ChapAppParseService.alertMsg.length() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(
					"Push Received")
					.setMessage(ChapAppParseService.alertMsg)
					.setNeutralButton(
							"OK", null);
			AlertDialog dialog = builder.create();
			dialog.show();

			// Cleared after display, so onStart and the "PushReceived" receiver never show the
			// same message twice.
			ChapAppParseService.alertMsg = null;
		}
	}

	@Override
	protected void onStop() {
		if (playerServiceBound) {
			playerServiceBound = false;
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Removes the notification that the panel posted under ID 2.
		if (nPanel != null) {
			nPanel.notificationCancel();
		}
		unregisterLocalReceive(this, HandleGetStream);
		unregisterLocalReceive(this, HandlePushReceived);
		unregisterLocalReceive(this, ButtonOnNotificationPressed);
		unregisterLocalReceive(this, BringUpFromNotificationPressed);
		unregisterLocalReceive(this, GetWebsiteFinished);
		super.onDestroy();
	}

}
