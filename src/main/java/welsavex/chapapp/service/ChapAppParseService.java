/*
 * Holds the app's shared Parse state in static fields and reports the results of background
 * queries through local broadcasts. SetupParse must run first: it stores the context that
 * SendMessage needs, then starts the stream and website queries. Each query callback stores the
 * fetched object and broadcasts an intent named after the query. That intent's "message" extra
 * holds either the success string or the ParseException, and receivers decode it with IsSuccess
 * and GetError.
 */
package welsavex.chapapp.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

public class ChapAppParseService {
    /**
     * Set only by SetupParse; while it is null, SendMessage drops every broadcast without sending
     * it.
     */
    private static Context mainContext;
    private static Activity mainActivity;
    private static Class mainClass;
    /**
     * Latest push alert text, written by the push receiver and read when it builds notifications;
     * stays empty until a push with an alert arrives.
     */
    public static String alertMsg = "";

    /**
     * Filled by the GetStream and GetWebsite callbacks; each stays null until its query succeeds.
     */
    public static ParseObject Stream;
    public static ParseObject Website;

    /**
     * Returns null until GetStream has succeeded, so callers must wait for its success broadcast
     * before reading the URL.
     */
    public static String GetStreamURL()
    {
        if(Stream != null) {
            return Stream.getString("URL");
        }
        return null;
    }

    public static void SendMessage(Intent inMsg) {
        if(mainContext != null) {
            LocalBroadcastManager.getInstance(mainContext).sendBroadcast(inMsg);
        }
    }

    /**
     * True only when the extra is exactly the success string; an extra holding a ParseException
     * gives false.
     */
    public static Boolean IsSuccess(Intent inMsg)
    {
        Object value = inMsg.getExtras().get("message");
        if(value instanceof String && value.equals(SuccessStr)) {
            return true;
        }
        return false;
    }

    /**
     * Counterpart of IsSuccess: returns the exception that a failed query put in the extra, and
     * null otherwise.
     */
    public static ParseException GetError(Intent inMsg)
    {
        Object result = inMsg.getExtras().get("message");
        if (result instanceof ParseException) {
            return (ParseException)result;
        }
        return null;
    }

    private static final String SuccessStr = "Success";

    /**
     * The context is cast to Activity, so it must be one. Always returns true, because both
     * queries finish later and report only by broadcast.
     */
    public Boolean SetupParse(Context inMainContext, Class inMainClass)
    {
        // Save state
        mainActivity =  (Activity)inMainContext;
        mainContext = inMainContext;
        mainClass = inMainClass;
        GetStream();
        GetWebsite();
        return true;
    }


    public static void PushReceived(String InString1, String InString2, String InString3) {
        Intent pushIntent = new Intent("PushReceived");
        ChapAppParseService.SendMessage(pushIntent);
    }

    public void GetStream() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("AndroidStream");
        // Skips the local cache, so each call asks the server again.
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            public void done(ParseObject object, ParseException e) {
                if (e != null) {
                    Intent resultIntent = new Intent("GetStream");
                    // ParseException is serializable, which lets it travel as the intent extra.
                    resultIntent.putExtra("message", e);
                    ChapAppParseService.SendMessage(resultIntent);
                } else {
                    // The find succeeded.
                    ChapAppParseService.Stream = object;
                    Intent resultIntent = new Intent("GetStream");
                    resultIntent.putExtra("message", ChapAppParseService.SuccessStr);
                    ChapAppParseService.SendMessage(resultIntent);
                }
            }
        });
    }

    public void GetWebsite() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Website");
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
        // Only rows whose OSType is Android qualify, and if several match, the first one is taken.
        query.whereEqualTo("OSType", "Android");
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            public void done(ParseObject object, ParseException e) {
                if (e != null) {
                    Intent resultIntent = new Intent("GetWebsite");
                    resultIntent.putExtra("message", e);
                    ChapAppParseService.SendMessage(resultIntent);
                } else {
                    // The find succeeded.
                    ChapAppParseService.Website = object;
                    Intent resultIntent = new Intent("GetWebsite");
                    resultIntent.putExtra("message", ChapAppParseService.SuccessStr);
                    ChapAppParseService.SendMessage(resultIntent);
                }
            }
        });
    }
}
