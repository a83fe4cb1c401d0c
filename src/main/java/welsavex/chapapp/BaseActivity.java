/*
 * Base activity for the app's screens. On creation it registers local receivers for "GetStream"
 * and "GetWebsite" and calls SetupParse on the application's shared ChapAppParseService; onDestroy
 * unregisters them. When a broadcast reports success, the receiver copies the "URL" string from
 * the service's static Stream or Website object into the protected URL or Website field, so
 * subclasses see a value only after that broadcast has arrived.
 */
package welsavex.chapapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import welsavex.chapapp.service.ChapAppParseService;

public class BaseActivity extends Activity {
    /**
     * Stays null until a successful "GetWebsite" broadcast; subclasses check for null before
     * loading it.
     */
    protected String Website = null;
	protected String URL;

	protected ChapAppApplication app() {
		return (ChapAppApplication) getApplication();
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerLocalReceive(this, GetStreamFinished, new IntentFilter("GetStream"));
		registerLocalReceive(this, GetWebsiteFinished, new IntentFilter("GetWebsite"));
		app().getService().SetupParse(this, BaseActivity.class);
	}


	protected void registerLocalReceive(Activity act, BroadcastReceiver bcr, IntentFilter it) {
		LocalBroadcastManager.getInstance(act).registerReceiver(bcr, it);
	}
	protected void unregisterLocalReceive(Activity act, BroadcastReceiver bcr) {
		LocalBroadcastManager.getInstance(act).unregisterReceiver(bcr);
	}

	@Override
	public void onBackPressed() {
		// The activity is not finished, so receivers registered in onCreate stay active while the
		// app is in the background.
		moveTaskToBack(true);
	}

	@Override
	protected void onDestroy() {
		// The receivers must be the same instances that onCreate registered, or they stay
		// registered.
		unregisterLocalReceive(this, GetStreamFinished);
		unregisterLocalReceive(this, GetWebsiteFinished);
		super.onDestroy();
	}

    private BroadcastReceiver GetStreamFinished = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ChapAppParseService.IsSuccess(intent)) {

                // Only set on success; on failure the previous value is kept.
                URL = ChapAppParseService.Stream.getString("URL");
            }
        }
    };

    private BroadcastReceiver GetWebsiteFinished = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ChapAppParseService.IsSuccess(intent)) {
                Website = ChapAppParseService.Website.getString("URL");
            }
        }
    };

}
