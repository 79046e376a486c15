package ve.com.globalhost.platinumfm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaFormat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;

import stream.StreamStub;

/**
 * The part that Android plays for this app, under Robolectric: it launches MainActivity as the launcher
 * would, creates StreamService for the activity's bind and foreground start and hands the activity its
 * binder, destroys the service when it is asked to stop and unbound, gives the device an audio/mpeg decoder, and
 * moves the clock while the player works. Run alone, it is the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidHost {
    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> activity;
    ServiceController<StreamService> service;
    /** Each text the status line took, in turn. */
    final List<String> statuses = new ArrayList<>();
    private String screen = "";

    /** Launches the app as a tap on its launcher icon does. */
    AndroidHost launch() {
        // The player needs an audio/mpeg decoder on the device, and this codec list entry
        // announces one under the name "mp3-decoder".
        MediaFormat mp3 = new MediaFormat();
        mp3.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_MPEG);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("mp3-decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(mp3).build())
                .build());
        // The decoder must be added under the same name as the list entry. It copies each input
        // buffer to output unchanged, with 8192-byte buffers.
        ShadowMediaCodec.addDecoder("mp3-decoder", new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity = Robolectric.buildActivity(MainActivity.class, launcher);
        // The service is created ahead of the activity so its messenger's binder exists. That
        // binder must be registered before activity.start(), where the bind happens.
        service = Robolectric.buildService(StreamService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, StreamService.class), service.get().mMessenger.getBinder());
        // The status view exists only after create, and the watcher has to be attached before
        // start so that the first status is caught.
        activity.create();
        ((TextView) activity.get().findViewById(R.id.lblStatus)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence status, int start, int before, int count) {
                // A text equal to the last one recorded is skipped, so statuses holds each change
                // once and tests can compare whole lists.
                if (statuses.isEmpty() || !statuses.get(statuses.size() - 1).equals(status.toString())) {
                    statuses.add(status.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable text) {
            }
        });
        activity.start();
        // the activity binds the service first, then starts it in the foreground
        service.get().onBind(shadowOf(app).getNextStartedService());
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            service.get().onStartCommand(started, 0, 1);
        }
        activity.postCreate(null).resume().visible();
        return this;
    }

    /** Closes the app: the activity is destroyed, and the service too once the activity asks to stop it and is unbound. */
    void close() {
        // Android keeps a bound service alive, so the service is destroyed only when the next
        // stopped intent names StreamService and no connection is left.
        activity.pause().stop().destroy();
        Intent stopped = shadowOf(app).getNextStoppedService();
        if (stopped != null && stopped.getComponent().getClassName().equals(StreamService.class.getName())
                && shadowOf(app).getBoundServiceConnections().isEmpty()) {
            service.destroy();
        }
    }

    /** Moves the clock in 100 ms steps, 20 s of it at most, until {@code done} holds; prints each new screen. */
    boolean runUntil(BooleanSupplier done) throws InterruptedException {
        // 200 steps of 100 ms give at most 20 s of main-looper time. The 20 ms real sleep lets
        // threads outside the looper, such as the stream server's, run.
        for (int step = 0; step < 200 && !done.getAsBoolean(); step++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            String now = screen();
            if (!now.equals(screen)) {
                System.out.println(screen = now);
            }
        }
        // Checked once more, so a condition first met on the last step still counts.
        return done.getAsBoolean();
    }

    String text(int id) {
        return ((TextView) activity.get().findViewById(id)).getText().toString();
    }

    boolean shows(int id) {
        return activity.get().findViewById(id).getVisibility() == View.VISIBLE;
    }

    String screen() {
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        return String.format("[%s] status: %s |%s%s | page: %s | notification: %s, %s | toast: %s",
                text(R.id.txtStationName), text(R.id.lblStatus), shows(R.id.btnPlay) ? " Play" : "",
                shows(R.id.btnStop) ? " Stop" : "", shadowOf((WebView) activity.get().findViewById(R.id.webview)).getLastLoadedUrl(),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT), ShadowToast.getTextOfLatestToast());
    }

    /** The stream stand-in, serving the silent MP3 on the port of the app's stream URL. */
    static StreamStub serveStation() throws IOException {
        return new StreamStub(Paths.get("stubs/silence.mp3"), 9224);
    }

    /** The start: plays the station from the stream stand-in, prints the screen as it changes, then closes. */
    @Test
    public void start() throws Exception {
        try (StreamStub stub = serveStation()) {
            launch().runUntil(() -> shows(R.id.btnStop) && stub.served.get() > 0);
            // done never holds, so this runs the whole 20 s with the station playing.
            runUntil(() -> false);
            System.out.println("stream stand-in: " + stub.served + " bytes of audio served");
            close();
        }
    }
}
