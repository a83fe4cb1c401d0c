package welsavex.chapapp.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the stream URL taken from ChapAppParseService. It holds a wifi lock and a partial wake
 * lock while the player exists.
 */
public class PlayerService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
    private String url = "";
    private final IBinder playerBinder = new PlayerBinder();
    MediaPlayer mediaPlayer = null;
    WifiManager.WifiLock wifilock = null;
    private boolean prepared = false;
    private final static String LOG_TAG = "PlayerService";

    public void setUrl(String value) {
        this.url = value;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Called when the service is created
     * Prepare the MediaPlayer with the stream URL
     * Acquire the wifi lock
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Read once at creation, so GetStream must have succeeded first; without a URL no player is
        // made. Calling setUrl later does not change the current player.
        url = ChapAppParseService.GetStreamURL();
        if(url == null) {
            return;
        }

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
        // The wake lock and wifi lock keep the stream going with the screen off; goAway releases
        // both.
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        wifilock = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
        wifilock.acquire();

        // An IOException is only logged. The player stays unprepared while the wifi lock stays
        // held until goAway.
        try {
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void startPlaying() {
        if (mediaPlayer == null) {
            InitializeMediaPlayer();
        }
    }

    public void stopPlaying() {
        goAway();
    }

    private void InitializeMediaPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        wifilock = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
        wifilock.acquire();

        try {
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called when MediaPlayer is ready
     */
    public void onPrepared(MediaPlayer player) {
        prepared = true;
        player.start();
    }

    /**
     * Returning true marks the error as handled. The player is released, so later start commands
     * do nothing.
     */
    public boolean onError(MediaPlayer player, int what, int extra) {
        /* Release wifi lock and Media Player*/
        goAway();
        Log.i(LOG_TAG, "Async Error");
        return true;
    }

    /**
     * Lets clients in the same process call the service directly.
     */
    public class PlayerBinder extends Binder {
        public PlayerService getService() {
            return PlayerService.this;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
  /* Release mediaplayer and wifilock */
        goAway();
        Log.i(LOG_TAG, "Destroyed");
    }

    /**
     * Fields are nulled so repeated calls from onError, stopPlaying and onDestroy skip the
     * release.
     */
    private void goAway() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            prepared = false;
        }
        if (wifilock != null) {
            wifilock.release();
            wifilock = null;
        }
    }

    /**
     * Resumes playback on every start command, but only while a prepared player exists; one that
     * is still preparing starts in onPrepared.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStart(intent, startId);
        if (mediaPlayer != null && prepared) {
            mediaPlayer.start();
        }
        return 0;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return playerBinder;
    }
}
