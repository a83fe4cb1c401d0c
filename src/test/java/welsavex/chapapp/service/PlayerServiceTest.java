/*
 * Robolectric tests of PlayerService, driven through MainActivity's play button, the notification
 * panel and the service's binder. Before each test MainActivity is started against the server and
 * the stream URL is registered with ShadowMediaPlayer. Tests that need a running service build it
 * themselves and then inspect its mediaPlayer and wifilock fields. Together they check that a tap
 * toggles play and stop, that a slow stream doesn't block the main thread, that a missing stream
 * starts no player, that quick repeated taps are ignored, and that a bound client can switch the
 * URL.
 */
package welsavex.chapapp.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import welsavex.chapapp.ChapAppTest;
import welsavex.chapapp.MainActivity;
import welsavex.chapapp.R;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    private MainActivity main;

    @Before
    public void startMain() throws Exception {
        // JUnit runs only this class's @Before, so the broadcast-manager reset is called here by
        // hand.
        new ChapAppTest().forgetEarlierActivities();
        main = ChapAppTest.startMain().get();
        // ShadowMediaPlayer must know a data source before a player can use it. This gives the
        // stream 60000 ms of length and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ChapAppParseService.GetStreamURL()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Returns the status text read right after the click, so it shows what the click set
     * synchronously.
     */
    private String tap() {
        main.findViewById(R.id.play_button).performClick();
        return ((TextView) main.findViewById(R.id.status)).getText().toString();
    }

    private int panelIcon() {
        View panel = ChapAppTest.panel().contentView.apply(main, null);
        // Compares resource ids because the inflated panel's drawable can only be matched by the
        // id it was created from.
        return shadowOf(((ImageView) panel.findViewById(R.id.play_button)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aTapPlaysTheServersStreamAndTheNextStopsIt() {
        assertEquals(main.getString(R.string.status_playing), tap());
        assertEquals(R.drawable.littlestop, panelIcon());
        assertEquals(R.drawable.stop_selector, shadowOf(main.findViewById(R.id.play_button).getBackground()).getCreatedFromResId());
        // The click only records the startService request, so the test builds the service from
        // that same intent and runs its start command with startId 1.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class, started).create().startCommand(0, 1);
        assertTrue(service.get().mediaPlayer.isPlaying());
        assertEquals(DataSource.toDataSource(ChapAppParseService.GetStreamURL()), shadowOf(service.get().mediaPlayer).getDataSource());
        // The lock is kept here because destroy clears mediaPlayer, while the lock's release must
        // still be checked afterwards.
        WifiManager.WifiLock lock = service.get().wifilock;
        assertTrue(lock.isHeld());

        // Half a second on, the stop tap is accepted, unlike the 499 ms tap in
        // aTapWithin500msOfTheLastIsIgnored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(main.getString(R.string.status_default), tap());
        assertEquals(R.drawable.littleplay, panelIcon());
        assertEquals(started, shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
        service.destroy();
        assertNull(service.get().mediaPlayer);
        assertFalse(lock.isHeld());
    }

    /** A slow stream prepares off the main thread and plays once ready, as a device's player would. */
    @Test
    public void aSlowStreamDoesNotHoldTheMainThread() {
        // Re-registers the stream with a 5000 ms preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ChapAppParseService.GetStreamURL()), new ShadowMediaPlayer.MediaInfo(60000, 5000));
        long before = SystemClock.elapsedRealtime();
        ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class).create();
        // EMULATE makes calls in a wrong player state act as on a device instead of being ignored
        // silently.
        shadowOf(service.get().mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        service.startCommand(0, 1);
        // Less than 5000 ms passing on the clock shows that startCommand returned without waiting
        // for preparation.
        assertTrue(SystemClock.elapsedRealtime() - before < 5000);
        // Moving the clock past the delay completes preparation, and playback then starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(service.get().mediaPlayer.isPlaying());
    }

    /** The panel's play button can start the service before the stream's query has answered. */
    @Test
    public void playBeforeTheStreamArrivesStartsNoPlayer() {
        // Stream is static, so clearing it makes GetStreamURL yield nothing for the service to
        // play.
        ChapAppParseService.Stream = null;
        ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class).create().startCommand(0, 1);
        assertNull(service.get().mediaPlayer);
        service.destroy();
    }

    /** Drawing during a tap moves Robolectric's clock on, so times are set from the first tap. */
    @Test
    public void aTapWithin500msOfTheLastIsIgnored() {
        long first = SystemClock.elapsedRealtime();
        assertEquals(main.getString(R.string.status_playing), tap());
        // Idle lengths are computed from the first tap's time because drawing has already moved
        // the clock. For example, the first tap at t is followed by a tap at t+499 that is ignored
        // and one at t+1000 that stops playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(first + 499 - SystemClock.elapsedRealtime()));
        assertEquals(main.getString(R.string.status_playing), tap());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(first + 1000 - SystemClock.elapsedRealtime()));
        assertEquals(main.getString(R.string.status_default), tap());
    }

    @Test
    public void aBoundClientCanStopAndStartAnotherUrl() {
        String other = "http://localhost:8000/chapapp/other.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(other), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ServiceController<PlayerService> controller = Robolectric.buildService(PlayerService.class).create();
        // onBind's PlayerBinder hands back the service object itself, so the test calls it as a
        // bound client would.
        PlayerService player = ((PlayerService.PlayerBinder) controller.get().onBind(new Intent())).getService();
        player.setUrl(other);
        // Stopping when no player exists leaves mediaPlayer null.
        player.stopPlaying();
        assertNull(player.mediaPlayer);
        player.startPlaying();
        // Even with no preparation delay, the prepared callback runs only when the main looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.mediaPlayer.isPlaying());
        assertEquals(DataSource.toDataSource(other), shadowOf(player.mediaPlayer).getDataSource());
        assertTrue(player.wifilock.isHeld());
    }
}
