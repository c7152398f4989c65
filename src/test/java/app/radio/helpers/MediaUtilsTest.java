/*
 * Checks the static helpers of MediaUtils under Robolectric: volume scaling and stepping on the
 * music stream, ringtone and resource URIs, the user-agent string, playlist URL detection and the
 * OkHttp client builder. The last test starts a local StationServer and reads back the log lines
 * the client's interceptor writes. That test therefore covers a real HTTP round trip, not only the
 * client's configuration.
 */
package app.radio.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.crystalmissions.ltradio.R;

import java.util.List;

import network.ClientInterceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class MediaUtilsTest {

    @Test
    public void volumeHelpers() {
        final AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        final int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Expected values are derived from the reported maximum rather than fixed. For a maximum
        // of 15, volume 7 is 700/15 = 46.67, which rounds to 47 percent, and 50 percent is 7.5,
        // which rounds to 8.
        assertEquals(Math.round(7 * 100d / max), MediaUtils.getVolumePercent(audio, 7, AudioManager.STREAM_MUSIC));
        assertEquals(Math.round(max / 2d), MediaUtils.getVolumeForPercent(audio, 50, AudioManager.STREAM_MUSIC));
        assertEquals(max, MediaUtils.getVolumeForPercent(audio, 100, AudioManager.STREAM_MUSIC));

        // Each increase or decrease moves one step: 5 goes to 6, then two decreases give 4. This
        // needs a stream maximum above 6.
        MediaUtils.setVolume(audio, 5, AudioManager.STREAM_MUSIC);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        MediaUtils.increaseVolume(audio, AudioManager.STREAM_MUSIC);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        MediaUtils.decreaseVolume(audio, AudioManager.STREAM_MUSIC);
        MediaUtils.decreaseVolume(audio, AudioManager.STREAM_MUSIC);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void uriUserAgentAndM3u8Helpers() {
        final Context context = RuntimeEnvironment.getApplication();
        assertNotNull(MediaUtils.getDefaultRingtoneUri());
        assertEquals("android.resource://com.crystalmissions.ltradio/drawable/album_art",
                MediaUtils.getResourceUri(context, R.drawable.album_art).toString());
        // Only the platform tokens, the Chrome 73.0.3 prefix and Safari/537.36 are fixed. The
        // WebKit version and the rest of the Chrome build may be any digits.
        assertTrue(MediaUtils.buildUserAgent().matches(
                "Mozilla/5\\.0 \\(X11; Linux x86_64\\) AppleWebKit/\\d+\\.\\d+ \\(KHTML, like Gecko\\) Chrome/73\\.0\\.3\\d{3}\\.\\d+ Safari/537\\.36"));
        assertTrue(MediaUtils.isM3u8Url("http://host/live/playlist.m3u8"));
        // Matching is on the exact lower-case ending, so a query after .m3u8 or an upper-case
        // extension is rejected.
        assertFalse(MediaUtils.isM3u8Url("http://host/live.m3u8?token=1"));
        assertFalse(MediaUtils.isM3u8Url("http://host/LIVE.M3U8"));
        assertFalse(MediaUtils.isM3u8Url("stream"));
    }

    @Test
    public void httpClientLogsOnlyWithInterceptor() throws Exception {
        assertTrue(MediaUtils.createHttpClient(false).interceptors().isEmpty());
        final OkHttpClient client = MediaUtils.createHttpClient(true);
        assertTrue(client.interceptors().get(0) instanceof ClientInterceptor);
        // Resources close in reverse order, so the response is closed before the server shuts
        // down.
        try (StationServer station = new StationServer();
             Response response = client.newCall(new Request.Builder().url(station.getUrl()).build()).execute()) {
            assertEquals(200, response.code());
            // The interceptor logs the request as method and URL, then the response as status code
            // and URL, in that order.
            final List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ClientInterceptor");
            assertEquals("GET " + station.getUrl(), logs.get(0).msg);
            assertEquals("200 " + station.getUrl(), logs.get(1).msg);
        }
    }
}
