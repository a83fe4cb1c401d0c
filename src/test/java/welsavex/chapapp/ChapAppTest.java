/*
 * Robolectric tests that run the app against the local parse-server at localhost:1337 and check
 * its jobs. They cover saving the installation, showing the stream bar and website, a failed
 * query, the playback panel, pushes and the back key. Each test starts from a fresh
 * LocalBroadcastManager, waits on background server work with await, and reads or changes server
 * rows through rest. The static helpers await, startMain, panel and rest are also used by
 * PlayerServiceTest and StartChapApp. Rows that a test changes on the server are restored in a
 * finally block so that later tests see the original data.
 */
package welsavex.chapapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseInstallation;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import welsavex.chapapp.service.ChapAppParseService;

/** The app's jobs against the parse-server that server/start runs and fills from server/data.json. */
@RunWith(RobolectricTestRunner.class)
public class ChapAppTest {
    /**
     * JUnit makes a new instance for each test, so this holds the application Robolectric built
     * for the current test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Robolectric makes a new app for each test, but LocalBroadcastManager's singleton outlives it. */
    @Before
    public void forgetEarlierActivities() throws ReflectiveOperationException {
        // Nulling the static mInstance makes the next getInstance call build a manager for this
        // test's application, so receivers left from earlier tests don't get this test's
        // broadcasts.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Polls at most 200 times with a 50 ms sleep, about 10 seconds in all. It idles the main
     * looper after each sleep so results posted by background server calls get delivered. On
     * timeout it returns quietly, and the caller's asserts report the failure.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts MainActivity and waits until both server replies are shown. */
    public static ActivityController<MainActivity> startMain() throws InterruptedException {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Both conditions must hold: the bottom bar shown and the Website field filled.
        await(() -> main.get().findViewById(R.id.bottom).getVisibility() == View.VISIBLE && main.get().Website != null);
        return main;
    }

    public static Notification panel() {
        // Reads the notification posted under id 2, or null when none is posted, as the destroy
        // check later relies on.
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
    }

    /** Calls the server's REST API with the master key that server/start gives it. */
    static JSONObject rest(String method, String path, String body) {
        try {
            HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:1337/parse" + path).openConnection();
            http.setRequestMethod(method);
            http.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APP_ID");
            // The PARSE_MASTER_KEY environment variable wins, and the fixed key below is used only
            // when it is unset.
            String masterKey = System.getenv("PARSE_MASTER_KEY");
            http.setRequestProperty("X-Parse-Master-Key", masterKey != null ? masterKey : "chapapp-master-key");
            if (body != null) {
                // setDoOutput must come before getOutputStream, and a body is written only for
                // calls that pass one.
                http.setDoOutput(true);
                http.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            }
            // getInputStream throws on an HTTP error status, and the catch below turns that into
            // an AssertionError so the test fails.
            try (InputStream in = http.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void startSavesTheInstallationAndCreatesTheService() throws Exception {
        assertNotNull(((ChapAppApplication) app).getService());
        // The where clause is URL-encoded JSON that matches only this device's installation id.
        String where = URLEncoder.encode("{\"installationId\":\"" + ParseInstallation.getCurrentInstallation().getInstallationId() + "\"}", "UTF-8");
        // The installation is saved in the background, so this polls until the server lists it.
        await(() -> rest("GET", "/classes/_Installation?where=" + where, null).optJSONArray("results").length() > 0);
        // Exactly one is expected, so a duplicate save would fail here.
        assertEquals(1, rest("GET", "/classes/_Installation?where=" + where, null).getJSONArray("results").length());
    }

    @Test
    public void mainShowsTheStreamBarAndLoadsTheWebsite() throws Exception {
        MainActivity main = startMain().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottom).getVisibility());
        assertEquals("http://localhost:8000/chapapp/stream.mp3", main.URL);
        assertEquals("http://localhost:8000/chapapp/", shadowOf((WebView) main.findViewById(R.id.website)).getLastLoadedUrl());
    }

    @Test
    public void aFailedQueryCarriesItsErrorAndShowsNothing() throws Exception {
        // Takes the first Website row. With its OSType changed to iOS, the app's query gets
        // OBJECT_NOT_FOUND, as asserted below.
        String id = rest("GET", "/classes/Website", null).getJSONArray("results").getJSONObject(0).getString("objectId");
        rest("PUT", "/classes/Website/" + id, "{\"OSType\":\"iOS\"}");
        try {
            List<Intent> replies = new ArrayList<>();
            // The receiver is registered before the activity starts so that the activity's
            // GetWebsite reply is captured.
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    replies.add(intent);
                }
            }, new IntentFilter("GetWebsite"));
            // Built directly rather than through startMain, whose wait for Website would never be
            // met here.
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            await(() -> !replies.isEmpty());
            assertFalse(ChapAppParseService.IsSuccess(replies.get(0)));
            assertEquals(ParseException.OBJECT_NOT_FOUND, ChapAppParseService.GetError(replies.get(0)).getCode());
            assertNull(main.Website);
            assertNull(shadowOf((WebView) main.findViewById(R.id.website)).getLastLoadedUrl());
        } finally {
            // Puts OSType back to Android so that later tests load the website again.
            rest("PUT", "/classes/Website/" + id, "{\"OSType\":\"Android\"}");
        }
    }

    @Test
    public void thePanelTogglesPlaybackOpensTheAppAndGoesWithTheActivity() throws Exception {
        ActivityController<MainActivity> main = startMain();
        // FLAG_ONGOING_EVENT keeps the panel from being swiped away while the activity lives.
        assertNotEquals(0, panel().flags & Notification.FLAG_ONGOING_EVENT);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // contentView is a RemoteViews, and apply inflates it into real views whose buttons can be
        // clicked.
        View panel = panel().contentView.apply(main.get(), null);

        panel.findViewById(R.id.play_button).performClick();
        // The play button starts NotificationReturnSlot, and running it with that intent must
        // finish it at once.
        assertTrue(Robolectric.buildActivity(NotificationReturnSlot.class, shadowOf(app).getNextStartedActivity()).setup().get().isFinishing());
        // The idle lets the playback broadcast reach MainActivity, which then shows the playing
        // status.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.status_playing), ((TextView) main.get().findViewById(R.id.status)).getText().toString());

        panel.performClick();
        Intent openapp = shadowOf(app).getNextStartedActivity();
        // Clearing the queue after reading the open-app intent means the intent read below is the
        // one the slot starts.
        shadowOf(app).clearNextStartedActivities();
        Robolectric.buildActivity(NotificationReturnSlot.class, openapp).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Intent front = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), front.getComponent().getClassName());
        // FLAG_ACTIVITY_SINGLE_TOP brings the existing MainActivity forward instead of stacking a
        // new one.
        assertNotEquals(0, front.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP);

        main.destroy();
        assertNull(panel());
        // URL is cleared so that a live GetStream receiver would show up by filling it again. With
        // BringToFront also sending nothing, the asserts prove that destroy unregisters both
        // receivers.
        main.get().URL = null;
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("BringToFront"));
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("GetStream").putExtra("message", "Success"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(main.get().URL);
    }

    @Test
    public void aPushIsShownOnceAndPostedAndItsNotificationOpensTheApp() throws Exception {
        startMain();
        // setPackage makes the broadcast explicit to this app's receiver, and com.parse.Data
        // carries the push JSON with its alert text.
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", "{\"alert\":\"Storm warning\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Push Received", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("Storm warning", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Once the dialog has shown the text, the stored alertMsg is cleared.
        assertNull(ChapAppParseService.alertMsg);

        Notification pushed = null;
        // Searches all posted notifications for the one whose text is the alert. A later match
        // replaces an earlier one.
        for (Notification posted : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if ("Storm warning".equals(String.valueOf(posted.extras.get(Notification.EXTRA_TEXT)))) {
                pushed = posted;
            }
        }
        shadowOf(app).clearNextStartedActivities();
        pushed.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // A MainActivity started from the notification's intent shows the alert again as the
        // latest dialog.
        Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        assertEquals("Storm warning", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aMalformedPushKeepsTheEarlierText() {
        // Seeded first so that any overwrite by the bad payload would be visible.
        ChapAppParseService.alertMsg = "Earlier";
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", "not json"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Earlier", ChapAppParseService.alertMsg);
    }

    @Test
    public void backSendsTheAppToTheBackground() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onBackPressed();
        assertFalse(main.isFinishing());
        // Back moves the task behind others rather than finishing the activity.
        assertTrue(shadowOf(main).isTaskMovedToBack());
    }
}
