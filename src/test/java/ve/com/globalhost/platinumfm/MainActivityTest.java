package ve.com.globalhost.platinumfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.TextView;

import java.nio.file.Paths;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stream.StreamStub;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final AndroidHost host = new AndroidHost();
    private StreamStub stub;

    @Before
    public void serveStream() throws Exception {
        stub = new StreamStub(Paths.get("stubs/silence.mp3"), 9224);
    }

    @After
    public void closeApp() throws Exception {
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
        MainActivity activity = host.launch().activity.get();

        TextView name = activity.findViewById(R.id.txtStationName);
        assertEquals("Radio Example FM", name.getText().toString());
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
        assertTrue(host.launch().runUntil(() -> host.shows(R.id.btnStop)));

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
}
