/*
 * Checks VideoAdpater rows against a local HTTP server that serves a PNG from the app's resources
 * as a thumbnail. It also checks that Gson maps JSON onto YoutubeModel.
 */
package video.cutter.share.live.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;


import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoAdpaterTest {
    /**
     * Builds one row the way the adapter receives it, a map with the title and thumbnail_120_url
     * keys.
     */
    private static HashMap<String, String> row(String title, String thumbnail) {
        HashMap<String, String> row = new HashMap<>();
        row.put("title", title);
        row.put("thumbnail_120_url", thumbnail);
        return row;
    }

    @Test
    public void rowsShowTitleAndThumbnail() throws Exception {
        final byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/pip.png"));
        // Port 0 lets the system pick a free port, read back later through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/thumb.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            ArrayList<HashMap<String, String>> data = new ArrayList<>();
            data.add(row("First", "http://127.0.0.1:" + server.getAddress().getPort() + "/thumb.png"));
            data.add(row("Second", ""));
            VideoAdpater adapter = new VideoAdpater(context, data);
            LinearLayout parent = new LinearLayout(context);
            View firstRow = adapter.getView(0, null, parent);
            ImageView first = firstRow.findViewById(R.id.iv);
            // The image arrives from a background load, so the test polls up to 100 times, each
            // with 20 ms of real time and 50 ms of looper time, until the drawable is set.
            for (int i = 0; i < 100 && first.getDrawable() == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            assertNotNull(first.getDrawable());
            assertEquals("First", ((TextView) adapter.getView(0, null, parent).findViewById(R.id.tvBayaanTitle)).getText().toString());
            // Passing the first row as the recycled view checks that an empty thumbnail leaves no
            // image. The first row's picture must not carry over to the second.
            View second = adapter.getView(1, firstRow, parent);
            assertEquals("Second", ((TextView) second.findViewById(R.id.tvBayaanTitle)).getText().toString());
            assertNull(((ImageView) second.findViewById(R.id.iv)).getDrawable());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void gsonReadsYoutubeModel() {
        // The JSON field "api" must come back through getApi().
        assertEquals("key", new Gson().fromJson("{\"api\": \"key\"}", YoutubeModel.class).getApi());
    }
}
