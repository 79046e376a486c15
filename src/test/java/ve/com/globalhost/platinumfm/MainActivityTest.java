/*
 * Tests MainActivity and StreamService through AndroidHost, which launches the app, moves the
 * clock with runUntil and reads the screen. Each test checks the visible state, the status texts
 * in order, the foreground notification, and the server's open connections and byte count. Before
 * each test a stream server is opened on the app's stream port, and after each test the app is
 * closed if it is still alive, then the server is closed.
 */
package ve.com.globalhost.platinumfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stream.StreamStub;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit builds a new instance for each test, so each test gets a fresh host and an empty
     * statuses list.
     */
    private final AndroidHost host = new AndroidHost();
    private StreamStub stub;

    @Before
    public void serveStream() throws Exception {
        // Opened before launch so that the app's first connection finds a listening socket, unless
        // a test closes it first.
        stub = AndroidHost.serveStation();
    }

    @After
    public void closeApp() throws Exception {
        // Skips close when a test has already closed the app, so the activity's lifecycle is not
        // driven a second time.
        if (host.activity != null && !host.activity.get().isDestroyed()) {
            host.close();
        }
        stub.close();
    }

    private String string(int id) {
        return host.app.getString(id);
    }

    @Test
    public void opensOnTheStationItsPageAndChannel() {
        // No clock is moved here, so only the state right after launch is checked.
        MainActivity activity = host.launch().activity.get();

        assertEquals(MainActivity.class.getName(), host.activity.getIntent().getComponent().getClassName());
        TextView name = activity.findViewById(R.id.txtStationName);
        assertEquals("Radio Example FM", name.getText().toString());
        // A marquee only scrolls while its TextView is selected, so selection is checked together
        // with single line and MARQUEE.
        assertTrue(name.isSelected());
        assertTrue(name.isSingleLine());
        assertEquals(TextUtils.TruncateAt.MARQUEE, name.getEllipsize());
        WebView page = activity.findViewById(R.id.webview);
        assertTrue(page.getSettings().getJavaScriptEnabled());
        assertEquals("https://www.station.example/launchers/radio/index.php", shadowOf(page).getLastLoadedUrl());
        NotificationChannel channel = activity.getSystemService(NotificationManager.class).getNotificationChannel("streamingHDChannel");
        assertEquals("Radio Example FM", channel.getName().toString());
        assertEquals("Streaming HD", channel.getDescription());
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
    }

    @Test
    public void listensToTheStreamInTheForeground() throws Exception {
        // runUntil gives up after 200 steps of 100 ms, so this fails if Stop has not shown within
        // 20 s of clock.
        assertTrue(host.launch().runUntil(() -> host.shows(R.id.btnStop)));

        // The host's text watcher drops a status equal to the previous one, so this exact list
        // means buffering once, then playing, with nothing in between.
        assertEquals(List.of(string(R.string.text_buffering), string(R.string.text_playing)), host.statuses);
        assertFalse(host.shows(R.id.btnPlay));
        assertEquals(1, stub.listeners.size());
        assertTrue(stub.served.get() > 0);
        Notification notification = shadowOf(host.service.get()).getLastForegroundNotification();
        assertEquals("Radio Example FM", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Streaming HD | En Vivo", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_stat_name, notification.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    private void press(int button) {
        host.activity.get().findViewById(button).performClick();
    }

    @Test
    public void stopStopsThePlayerAndItsStream() throws Exception {
        host.launch().runUntil(() -> host.shows(R.id.btnStop));

        press(R.id.btnStop);

        // An empty listeners list means the server saw the connection close, so the player really
        // let go of the stream and did not just swap the buttons.
        assertTrue(host.runUntil(() -> host.shows(R.id.btnPlay) && stub.listeners.isEmpty()));
        assertFalse(host.shows(R.id.btnStop));
        assertEquals(string(R.string.text_stopped), host.text(R.id.lblStatus));
    }

    @Test
    public void playAgainPreparesTheStreamAgain() throws Exception {
        host.launch().runUntil(() -> host.shows(R.id.btnStop));
        press(R.id.btnStop);
        host.runUntil(() -> host.shows(R.id.btnPlay));

        press(R.id.btnPlay);

        assertTrue(host.runUntil(() -> host.shows(R.id.btnStop)));
        assertFalse(host.shows(R.id.btnPlay));
        // Five entries: the first play, the stop, then a second buffering and playing, with no
        // repeats collapsed between them.
        assertEquals(List.of(string(R.string.text_buffering), string(R.string.text_playing), string(R.string.text_stopped),
                string(R.string.text_buffering), string(R.string.text_playing)), host.statuses);
        // One listener, not two, shows that the first connection closed before the second play
        // opened a new one.
        assertEquals(1, stub.listeners.size());
    }

    @Test
    public void streamFailureShowsTheErrorAndTheStoppedState() throws Exception {
        // Closing the server before launch leaves nothing listening on the port, so the player's
        // connection fails.
        stub.close();

        assertTrue(host.launch().runUntil(() -> host.statuses.contains(string(R.string.text_stopped))));

        assertEquals("Error: Source error", ShadowToast.getTextOfLatestToast());
        assertTrue(host.shows(R.id.btnPlay));
        assertFalse(host.shows(R.id.btnStop));
    }

    @Test
    public void socialLinksOpenOutsideAndOtherLinksStayInThePage() {
        MainActivity activity = host.launch().activity.get();
        WebView page = activity.findViewById(R.id.webview);
        WebViewClient client = shadowOf(page).getWebViewClient();
        shadowOf(page).setCanGoBack(true); // the page has been followed from another

        // An in-site link returns false, so the WebView loads it itself and no activity is
        // started.
        assertFalse(client.shouldOverrideUrlLoading(page, "https://www.station.example/programacion"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(page, "https://www.instagram.com/radioexample"));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://www.instagram.com/radioexample", outside.getDataString());
        // Each link sent outside also calls goBack on the page, which counts only because
        // canGoBack was set.
        assertEquals(1, shadowOf(page).getGoBackInvocations());

        // With activity checking on, startActivity throws when no app resolves the intent; the
        // toast shows that the activity handled that failure.
        shadowOf(host.app).checkActivities(true); // no app on the device opens the link
        assertTrue(client.shouldOverrideUrlLoading(page, "https://www.youtube.com/radioexample"));
        assertEquals("No es posible abrir enlace", ShadowToast.getTextOfLatestToast());
        assertEquals(2, shadowOf(page).getGoBackInvocations());
    }

    @Test
    public void backGoesBackInThePageElseTheTaskGoesBackAndTheMusicGoesOn() throws Exception {
        host.launch().runUntil(() -> host.shows(R.id.btnStop));
        MainActivity activity = host.activity.get();
        WebView page = activity.findViewById(R.id.webview);
        shadowOf(page).setCanGoBack(true);

        // With page history, back only calls goBack and the task stays in front.
        activity.onBackPressed();
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        shadowOf(page).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        // Robolectric does not move the lifecycle on moveTaskToBack, so the test drives pause and
        // stop itself.
        host.activity.pause().stop(); // as Android does to an activity whose task went to the back
        // runUntil must use up its whole 20 s with the connection still open, so playback outlives
        // the stopped activity, and the status list stays unchanged.
        assertFalse(host.runUntil(() -> stub.listeners.isEmpty()));
        assertEquals(List.of(string(R.string.text_buffering), string(R.string.text_playing)), host.statuses);
    }

    @Test
    public void closingStopsTheServiceAndItsStream() throws Exception {
        host.launch().runUntil(() -> host.shows(R.id.btnStop));

        host.close();

        assertTrue(host.runUntil(() -> stub.listeners.isEmpty()));
    }

    @Test
    public void aServiceWhoseActivityReleasedThePlayerIsDestroyedCleanly() throws Exception {
        host.launch().runUntil(() -> host.shows(R.id.btnStop));

        // The activity's own connection callback is called directly, as if the service had been
        // lost.
        shadowOf(host.app).getBoundServiceConnections().get(0)
                .onServiceDisconnected(new ComponentName(host.app, StreamService.class)); // sends RELEASE_PLAYER
        assertTrue(host.runUntil(() -> stub.listeners.isEmpty()));

        // The test passes only if destroying the service after the player was released throws
        // nothing.
        host.service.destroy();
    }
}
