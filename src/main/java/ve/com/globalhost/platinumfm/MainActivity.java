/*
 * Hosts the radio screen: the station's web page in a WebView, plus play and stop buttons that
 * drive a bound background service. On start it binds to StreamService and also starts it in the
 * foreground. Once connected it sends START_PLAYER through a Messenger, and each command carries
 * replyMessenger so the service can post playback state back. HandlerStreamingMsg turns those
 * state strings into button visibility and a status label. mBound and streamService hold the
 * connection state, and every send checks it first.
 */
package ve.com.globalhost.platinumfm;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.Player;

public class MainActivity extends Activity implements View.OnClickListener {
    //Player vars
    private ImageButton btnPlay, btnStop;
    private TextView txtStatus, txtMarquee;
    /**
     * Set in onServiceConnected and cleared on disconnect; sendMessageToService reads it only
     * after checking mBound.
     */
    Messenger streamService = null;
    /**
     * Becomes true in onServiceConnected, not when bindService is called, so commands sent before
     * the connection arrives are dropped.
     */
    boolean mBound = false;

    //Webview
    private WebView myWebView;

    //Check stream URL
    private String urlStream = "https://stream.example:9224/stream";
    /**
     * Page that openBrowser loads into the WebView.
     */
    private String urlEstacion = "https://www.station.example/launchers/radio/index.php";
    private String nombreEstacion = "Radio Example FM";

    /**
     * Binding is asynchronous, so playback is requested here rather than in startStreamService;
     * the Messenger exists only once the system delivers the binder.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            streamService = new Messenger(iBinder);
            mBound = true;
            sendMessageToService(StreamService.START_PLAYER);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName ) {
            sendMessageToService(StreamService.RELEASE_PLAYER);
            streamService = null;
            mBound = false;
        }
    };

    /**
     * Given to the service as replyTo on every command. Its handler is created on the main thread
     * along with the activity, so state replies can update views directly.
     */
    Messenger replyMessenger = new Messenger(new HandlerStreamingMsg());

    // Activity methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        //init components
        btnPlay = findViewById(R.id.btnPlay);
        btnStop = findViewById(R.id.btnStop);

        txtStatus = findViewById(R.id.lblStatus);

        myWebView = findViewById(R.id.webview);

        btnPlay.setOnClickListener(this);
        btnStop.setOnClickListener(this);

        txtMarquee = findViewById(R.id.txtStationName);
        // A MARQUEE ellipsize scrolls only while the view is selected, so this is what makes the
        // single-line station name move.
        txtMarquee.setSelected(true);
        txtMarquee.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        txtMarquee.setSingleLine(true);
        txtMarquee.setText(nombreEstacion);

        // The notification channel has to exist before the service posts its foreground
        // notification, which happens later from onStart.
        openBrowser();
        createNotificationChannel();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every return to the foreground; the mBound check inside prevents a second bind
        // once connected.
        startStreamService();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        if (myWebView.canGoBack()) {
            myWebView.goBack();
        } else {
            // Backgrounds the task instead of finishing it, so onDestroy and stopStreamService are
            // not reached and the stream keeps playing.
            moveTaskToBack(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds and stops the service, whose own onDestroy then releases the player.
        stopStreamService();
    }

    // Bind to the service if not started and start the service
    private void startStreamService() {
        if (!mBound) {
            Intent serviceIntent = new Intent(this, StreamService.class);
            // The service reads this extra in onBind; that is the only place its stream URL is
            // set.
            serviceIntent.putExtra("urlStream", urlStream);
            bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
            // The service is started as well as bound so it can outlive the binding. Starting it
            // as a foreground service obliges it to call startForeground, which its onStartCommand
            // does.
            ContextCompat.startForegroundService(this, serviceIntent);
        }
    }

    // Destroy the service if already started
    private void stopStreamService() {
        if (mBound) {
            unbindService(connection);
            Intent serviceIntent = new Intent(this, StreamService.class);
            stopService(serviceIntent);
        }
    }

    // Send message to service to perform any action
    private void sendMessageToService(int action) {
        if (mBound) {
            // what carries the command code; arg1 and arg2 are unused zeros. When not bound, the
            // command is dropped without notice.
            Message message = Message.obtain(null, action, 0, 0);
            message.replyTo = replyMessenger;

            try {
                streamService.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    // Create Notification channel for android version 8.0 and newer
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = nombreEstacion;
            String description = "Streaming HD";
            // Low importance shows the notification without sound.
            int importance = NotificationManager.IMPORTANCE_LOW;
            // This id must match the one StreamService passes to NotificationCompat.Builder.
            NotificationChannel channel = new NotificationChannel("streamingHDChannel", name, importance);
            channel.setDescription(description);

            // Register the channel with the system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }


    // Called when an view is clicked
    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()){
                case R.id.btnPlay:
                    // Play reuses START_PLAYER; the service does not re-prepare while the player
                    // is already READY.
                    sendMessageToService(StreamService.START_PLAYER);
                    break;
                case R.id.btnStop:
                    sendMessageToService(StreamService.STOP_PLAYER);
                    break;
            }
        } catch (Exception e){
            Toast.makeText(this, "Error: "+ e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }


    // Handler for incoming messages from service
    class HandlerStreamingMsg extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            String returnedValue = msg.getData().getString("value");
            // The service sends playback states as decimal strings. For example, STATE_READY (3)
            // arrives as "3", which hides Play and shows Stop. Any text matching no state, such as
            // an error message from onPlayerError, falls through to the toast.
            if(returnedValue.contentEquals(String.valueOf(Player.STATE_READY))) {
                btnPlay.setVisibility(View.INVISIBLE);
                btnStop.setVisibility(View.VISIBLE);
                txtStatus.setText(R.string.text_playing);
            } else if (returnedValue.contentEquals(String.valueOf(Player.STATE_IDLE))
                    || returnedValue.contentEquals(String.valueOf(Player.STATE_ENDED))) {
                btnPlay.setVisibility(View.VISIBLE);
                btnStop.setVisibility(View.INVISIBLE);
                txtStatus.setText(R.string.text_stopped);
            } else if (returnedValue.contentEquals(String.valueOf(Player.STATE_BUFFERING))) {
                // Buffering only changes the label and leaves the buttons as they were.
                txtStatus.setText(R.string.text_buffering);
            } else {
                Toast.makeText(MainActivity.this, "Error: " + returnedValue, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void openBrowser(){
        myWebView.getSettings().setJavaScriptEnabled(true);

        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links whose URL contains one of four listed site names go to an external
                // ACTION_VIEW activity instead of loading here. Returning true cancels the load
                // inside the WebView, and the WebView then steps back one page.
                if (url.contains("instagram") || url.contains("facebook") || url.contains("twitter") || url.contains("youtube")) {
                    try {
                        Intent browser = new Intent(Intent.ACTION_VIEW);
                        browser.setData(Uri.parse(url));
                        startActivity(browser);
                    } catch (Exception e) {
                        Toast.makeText(MainActivity.this, "No es posible abrir enlace", Toast.LENGTH_SHORT).show();
                    }
                    myWebView.goBack();
                    return true;
                } else {
                    // Any other URL loads inside the WebView as usual.
                    return false;
                }
            }
        });
        myWebView.loadUrl(urlEstacion);
    }
}
