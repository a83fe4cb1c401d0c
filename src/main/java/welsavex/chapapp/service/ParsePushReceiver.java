/*
 * Customizes how Parse push messages are shown and handled. Each callback reads the "alert" field
 * from the push's JSON payload into ChapAppParseService.alertMsg, so the notification and the
 * app's screens share one latest message. onPushReceive first tells in-app listeners through a
 * local "PushReceived" broadcast, then lets the base class build the notification through
 * getNotification. Tapping the notification sends the open broadcast that reaches onPushOpen,
 * which launches MainActivity with the push extras.
 */
package welsavex.chapapp.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.parse.ParsePushBroadcastReceiver;

import welsavex.chapapp.MainActivity;
import welsavex.chapapp.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom Push Receiver to perform user defined actions on push notifications
 */
public class ParsePushReceiver extends ParsePushBroadcastReceiver {

    @Override
    protected Notification getNotification(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        String message;
        // The payload arrives as a JSON string extra; when it is absent, the notification shows
        // the alert left over from an earlier push.
        String jSonData = extras.getString("com.parse.Data");
        if (jSonData != null) {
            try {
                JSONObject jSon = new JSONObject(jSonData);
                message = jSon.getString("alert");
                ChapAppParseService.alertMsg = message;
            } catch (JSONException ex) {
                // keep the previous alert text
            }
        }

        // Decoded at full size here, then scaled to 128 by 128 pixels below for the large icon.
        Bitmap oldBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);

        // setPackage limits the open broadcast to receivers in this app, and all the push extras
        // are copied so that onPushOpen reads the same payload.
        Intent open = new Intent("com.parse.push.intent.OPEN").putExtras(extras).setPackage(context.getPackageName());

        // The pending intent's request code is the current time cut to an int, so notifications
        // made at different moments get separate pending intents instead of sharing one.
        Notification notification = new NotificationCompat.Builder(context)
                .setContentTitle("Riverbend Chap App")
                .setContentText(ChapAppParseService.alertMsg)
                .setTicker("Riverbend ChapApp Incoming")
                .setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(Bitmap.createScaledBitmap(oldBitmap, 128, 128, false))
                .setContentIntent(PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), open, 0))
                .build(); //complete the notification

        return notification;
    }

    @Override
    protected void onPushOpen(Context context, Intent intent) {
        Log.e("Push", "Clicked");

        Bundle extras = intent.getExtras();
        String message;
        String jSonData = extras.getString("com.parse.Data");
        if (jSonData != null) {
            try {
                JSONObject jSon = new JSONObject(jSonData);
                message = jSon.getString("alert");
                ChapAppParseService.alertMsg = message;
            } catch (JSONException ex) {
                // keep the previous alert text
            }
        }

        Intent i = new Intent(context, MainActivity.class);
        i.putExtras(intent.getExtras());
        // A receiver's context is not an Activity, so starting an activity from it requires
        // FLAG_ACTIVITY_NEW_TASK.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);


    }

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        Log.e("Push", "Received");

        Bundle extras = intent.getExtras();
        String message;
        String jSonData = extras.getString("com.parse.Data");
        if (jSonData != null) {
            try {
                JSONObject jSon = new JSONObject(jSonData);
                message = jSon.getString("alert");
                ChapAppParseService.alertMsg = message;
            } catch (JSONException ex) {
                // keep the previous alert text
            }
        }


        // alertMsg is already updated at this point, so listeners of this broadcast read the new
        // text.
        Intent pushIntent = new Intent("PushReceived");
        ChapAppParseService.SendMessage(pushIntent);

        // The base class then posts the notification, which it builds by calling getNotification
        // above.
        super.onPushReceive(context, intent);

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v("Push", "onReceive Called");
        // The base class routes the intent by its action to onPushReceive or onPushOpen.
        super.onReceive(context, intent);
    }
}
