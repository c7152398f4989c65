/*
 * Round-trips every PrefsStore value. The first block asserts what each getter gives on a fresh
 * application; the second writes through the setters and reads everything back. Getters that take
 * no Context still see the values written through ctx.
 */
package app.radio.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.crystalmissions.skradio.MyApplication;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import radio.RadioSource;

@RunWith(RobolectricTestRunner.class)
public class PrefsStoreTest {

    @Test
    public void valuesReadBackWithDefaultsWhenUnset() {
        final Context ctx = RuntimeEnvironment.getApplication();
        assertEquals(-1, PrefsStore.getEqualizerActivePreset(ctx));
        assertEquals(0, PrefsStore.getEqualizerBandLevel(ctx, (short) 3));
        assertFalse(PrefsStore.isEqualizerEnabled(ctx));
        // HQ is on by default, unlike the equalizer flag, which starts false.
        assertTrue(PrefsStore.isHqSet(ctx));
        assertEquals(0, PrefsStore.getLastRadioId());
        assertNull(PrefsStore.getLastUsedAlarmTime());
        assertEquals(0, PrefsStore.getLastUsedTimerMinutes());
        assertEquals(0L, PrefsStore.getTimerTime());

        PrefsStore.setEqualizerActivePreset(ctx, (short) 2);
        PrefsStore.setEqualizerBandLevel(ctx, (short) 3, (short) -300);
        PrefsStore.setEqualizerEnabled(ctx, true);
        PrefsStore.setHqSet(ctx, false);
        // Hour 7 and minute 5 come back zero-padded as 07:05.
        PrefsStore.setLastUsedAlarmTime(ctx, 7, 5);
        PrefsStore.setLastUsedTimerMinutes(ctx, 45);
        PrefsStore.setTimerTime(ctx, 123456789L);
        // getLastRadioStation resolves the saved id against the database. The station is therefore
        // inserted first, and the id it was given, not a fixed number, is what gets saved.
        final RadioSource station = MyApplication.getDatabase()
                .insertAll(List.of(new RadioSource("Own", "lq", "hq", "w", true))).get(0);
        PrefsStore.setLastRadioId(ctx, station.getSourceId());

        assertEquals(2, PrefsStore.getEqualizerActivePreset(ctx));
        assertEquals(-300, PrefsStore.getEqualizerBandLevel(ctx, (short) 3));
        // Band levels are kept per band index, so band 2, which was never set, still reads 0.
        assertEquals(0, PrefsStore.getEqualizerBandLevel(ctx, (short) 2));
        assertTrue(PrefsStore.isEqualizerEnabled(ctx));
        assertFalse(PrefsStore.isHqSet(ctx));
        assertEquals("07:05", PrefsStore.getLastUsedAlarmTime());
        assertEquals(45, PrefsStore.getLastUsedTimerMinutes());
        assertEquals(123456789L, PrefsStore.getTimerTime());
        assertEquals("Own", PrefsStore.getLastRadioStation().getName());
    }
}
