/*
 * Application object that initializes Parse once per process. It picks the debug or release app ID
 * and client key from the package's FLAG_DEBUGGABLE bit, saves the current installation in the
 * background, and then creates the ChapAppParseService that activities reach through getService().
 */
package welsavex.chapapp;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.parse.Parse;
import com.parse.ParseInstallation;

import welsavex.chapapp.service.ChapAppParseService;

public class ChapAppApplication extends Application {
    protected ChapAppParseService service;

    @Override
    public void onCreate() {
        String parseAppID = null;
        String clientKey = null;

        try {
            // If reading the package info throws, the exception is swallowed and Parse.initialize
            // receives null for both keys.
            int appFlags = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).applicationInfo.flags;
            boolean isDebuggable = (0 != (appFlags & ApplicationInfo.FLAG_DEBUGGABLE));
            if (isDebuggable) {
                parseAppID = "YOUR_DEBUG_PARSE_APP_ID";
                clientKey = "YOUR_DEBUG_PARSE_CLIENT_KEY";
            } else {
                parseAppID = "YOUR_PARSE_APP_ID";
                clientKey = "YOUR_PARSE_CLIENT_KEY";
            }
        } catch (Exception e) {
        }
        Parse.initialize(this, parseAppID, clientKey);
        ParseInstallation.getCurrentInstallation().saveInBackground();

        super.onCreate();
        // The service is created only here, so getService() returns null before onCreate has run.
        setService(new ChapAppParseService());
    }

    public ChapAppParseService getService() {
        return service;
    }

    private void setService(ChapAppParseService service) {
        this.service = service;
    }
}
