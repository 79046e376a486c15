/*
 * Runs an ExoPlayer instance inside a foreground service and takes play, stop and release commands
 * from the bound activity as Messenger messages. onCreate builds the player, onBind captures the
 * stream URL from the binding intent, and onStartCommand posts the ongoing notification. Each
 * command stores the sender's replyTo. A player listener sends every state change or error text
 * back through it, using the shared responseData field. Commands are handled on the thread that
 * built both the handler and the player.
 */
package ve.com.globalhost.platinumfm;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.core.app.NotificationCompat;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

public class StreamService extends Service {
    private SimpleExoPlayer player;
    private String urlStream;
    private MediaSource mediaSource;
    private DataSource.Factory dataSourceFactory;
    /**
     * Replaced by each incoming command's replyTo; while it is null, state updates are dropped.
     */
    Messenger replyMessenger = null;
    /**
     * Last state or error text, written by the listener just before sendMessage reads it.
     */
    public String responseData;



    // Binder for the service
    final Messenger mMessenger = new Messenger(new IncomingActionPlayerHandler());

    // Service methods
    @Override
    public IBinder onBind(Intent intent) {
        // Stored before the binder is returned, so startPlayer, triggered by the first command
        // over this binder, has a URL to parse.
        urlStream = intent.getStringExtra("urlStream");
        return mMessenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //Create and initialize player
        initializePlayer();
    }

    // Every time the service is started create the notification on the Status Bar
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Tapping the notification opens MainActivity.
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Notification notification = new NotificationCompat.Builder(this, "streamingHDChannel")
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText("Streaming HD | En Vivo")
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentIntent(pendingIntent)
                .build();


        // Satisfies the foreground start requested by the activity. The fixed id 1 means repeated
        // starts replace one notification instead of adding more.
        startForeground(1, notification);

        // Indicate that, if the system kills the service after onStartCommand()
        // returns, do not recreate the service unless there are pending intents
        // to deliver.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the player when the activity stops the service.
        releasePlayer();
    }


    // Send message with status of player to the MainActivity Handler
    private void sendMessage() {
        if(replyMessenger!=null){
            try {
                Bundle bundle = new Bundle();
                // The key "value" is what MainActivity's handler reads.
                bundle.putString("value", responseData);
                Message msg = new Message();
                msg.setData(bundle);
                replyMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    // Player methods
    private void initializePlayer(){
        if (player == null) {
            player = new SimpleExoPlayer.Builder(this).build();
            // With playWhenReady already true, prepare alone starts audio once enough is buffered.
            player.setPlayWhenReady(true);
            player.setHandleWakeLock(true);

            player.addListener(new Player.EventListener(){
                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    // States go out as numbers in text; for example, buffering sends "2" and ready
                    // sends "3".
                    responseData = String.valueOf(playbackState);
                    sendMessage();
                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    // Error text uses the same channel; the activity treats any text that is not a
                    // state as an error.
                    responseData = error.getMessage();
                    sendMessage();
                }
            });

            // The second argument is the user-agent string used for the stream's HTTP requests.
            dataSourceFactory = new DefaultDataSourceFactory(getApplicationContext(), "Exoplayer-RadioHD");
        }
    }

    public void startPlayer() {
        if (player != null) {
            // Skipped while READY, so a second play does nothing. After stop the state is IDLE,
            // and a fresh media source is built from urlStream. After release, player is null and
            // the method does nothing.
            if (player.getPlaybackState() != Player.STATE_READY) {
                mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(Uri.parse(urlStream));
                player.prepare(mediaSource);
            }
        }
    }

    public void stopPlayer() {
        // stop returns the player to IDLE, and the listener reports it so the activity shows Play
        // again.
        player.stop();
    }

    public void releasePlayer() {
        if (player != null) {
            player.release();
            // Nulling lets the guards in startPlayer and initializePlayer see the release. Only
            // onCreate calls initializePlayer, so a released player is not rebuilt within this
            // service instance.
            player = null;
        }
    }

    /**
     * Command codes shared with MainActivity as the messages' what values.
     */
    static final int START_PLAYER = 1;
    static final int STOP_PLAYER = 2;
    static final int RELEASE_PLAYER = 3;

    // Handler for incoming messages
    class IncomingActionPlayerHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case START_PLAYER:
                    // Every command refreshes the reply target first, so the newest sender
                    // receives later state updates.
                    replyMessenger = msg.replyTo;
                    startPlayer();
                    break;
                case STOP_PLAYER:
                    replyMessenger = msg.replyTo;
                    stopPlayer();
                    break;
                case RELEASE_PLAYER:
                    replyMessenger = msg.replyTo;
                    releasePlayer();
                    break;
                default:
                    // Unknown codes fall back to the default Handler handling.
                    super.handleMessage(msg);
            }
        }
    }
}
