/*
 * Reads and writes the player's settings in the private SharedPreferences file LtRadioPrefs, with
 * each key taken from a string resource. Getters that take a Context use it directly, while the
 * others fetch the application context from MyApplication. Setters queue their changes with apply,
 * which updates the in-memory values at once and writes to disk in the background. Each getter
 * supplies its own default for a missing key.
 */
package app.radio.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.crystalmissions.ltradio.R;
import com.crystalmissions.skradio.MyApplication;

import radio.RadioSource;

public class PrefsStore {

    public static short getEqualizerActivePreset(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("LtRadioPrefs", Context.MODE_PRIVATE);
        // Stored as an int and narrowed to short; -1 comes back when no preset was saved.
        return (short) prefs.getInt(ctx.getString(R.string.key_equalizer_active_preset), -1);
    }

    public static short getEqualizerBandLevel(Context ctx, short band) {
        SharedPreferences prefs = ctx.getSharedPreferences("LtRadioPrefs", Context.MODE_PRIVATE);
        // Each band has its own key made by appending the band number to the base key, so band 3
        // uses the base key followed by 3; a band never saved reads as level 0.
        return (short) prefs.getInt(ctx.getString(R.string.key_equalizer_band_level) + band, 0);
    }

    public static int getLastRadioId() {
        Context ctx = MyApplication.getContext();
        // Without an application context the id falls back to 0, the same value as when nothing
        // was stored.
        if (ctx != null) {
            SharedPreferences sh = ctx.getSharedPreferences("LtRadioPrefs", Context.MODE_PRIVATE);
            return sh.getInt(ctx.getString(R.string.key_prefs_last_radio_id), 0);
        } else {
            return 0;
        }
    }

    public static RadioSource getLastRadioStation() {
        // Builds the station from the stored id, so with no saved id it is station 0.
        return new RadioSource(getLastRadioId());
    }

    public static String getLastUsedAlarmTime() {
        Context ctx = MyApplication.getContext();
        SharedPreferences sh = ctx.getSharedPreferences("LtRadioPrefs", Context.MODE_PRIVATE);
        // The value is the two-digit hours and minutes text written by setLastUsedAlarmTime, or
        // null if none was saved.
        return sh.getString(ctx.getString(R.string.key_last_used_alarm_time), null);
    }

    public static int getLastUsedTimerMinutes() {
        Context ctx = MyApplication.getContext();
        SharedPreferences sh = ctx.getSharedPreferences("LtRadioPrefs", Context.MODE_PRIVATE);
        return sh.getInt(ctx.getString(R.string.key_last_used_timer_minutes), 0);
    }

    public static boolean isHqSet(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("LtRadioPrefs", Context.MODE_PRIVATE);
        // High quality counts as on until it is turned off.
        return prefs.getBoolean(ctx.getString(R.string.key_hq_set), true);
    }

    public static long getTimerTime() {
        Context ctx = MyApplication.getContext();
        SharedPreferences sh = ctx.getSharedPreferences("LtRadioPrefs", Context.MODE_PRIVATE);
        // Reads 0 when no timer time has been stored.
        return sh.getLong(ctx.getString(R.string.key_timer_time), 0L);
    }

    public static boolean isEqualizerEnabled(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("LtRadioPrefs", Context.MODE_PRIVATE);
        return prefs.getBoolean(ctx.getString(R.string.key_equalizer_enabled), false);
    }

    public static void setEqualizerActivePreset(Context ctx, short preset) {
        SharedPreferences prefs = ctx.getSharedPreferences("LtRadioPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // The short is widened to int, matching the getInt read and the cast back to short in the
        // getter.
        editor.putInt(ctx.getString(R.string.key_equalizer_active_preset), preset);
        editor.apply();
    }

    public static void setEqualizerBandLevel(Context ctx, short band, short level) {
        SharedPreferences prefs = ctx.getSharedPreferences("LtRadioPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Builds the same base key plus band number as getEqualizerBandLevel, so a level written
        // for a band is read back for that band.
        editor.putInt(ctx.getString(R.string.key_equalizer_band_level) + band, level);
        editor.apply();
    }

    public static void setEqualizerEnabled(Context ctx, boolean isEnabled) {
        SharedPreferences prefs = ctx.getSharedPreferences("LtRadioPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(ctx.getString(R.string.key_equalizer_enabled), isEnabled);
        editor.apply();
    }


    public static void setLastRadioId(Context ctx, int radioId) {
        SharedPreferences sh = ctx.getSharedPreferences("LtRadioPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sh.edit();

        editor.putInt(ctx.getString(R.string.key_prefs_last_radio_id), radioId);
        editor.apply();
    }

    public static void setLastUsedAlarmTime(Context ctx, int hours, int minutes) {
        SharedPreferences sh = ctx.getSharedPreferences("LtRadioPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sh.edit();

        // Each part is zero-padded to two digits, for example 7 and 5 become 07:05.
        editor.putString(ctx.getString(R.string.key_last_used_alarm_time), String.format("%02d:%02d", hours, minutes));
        editor.apply();
    }

    public static void setLastUsedTimerMinutes(Context ctx, int minutes) {
        SharedPreferences sh = ctx.getSharedPreferences("LtRadioPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sh.edit();

        editor.putInt(ctx.getString(R.string.key_last_used_timer_minutes), minutes);
        editor.apply();
    }

    public static void setHqSet(Context ctx, boolean isHighQuality) {
        SharedPreferences prefs = ctx.getSharedPreferences("LtRadioPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(ctx.getString(R.string.key_hq_set), isHighQuality);
        editor.apply();
    }

    public static void setTimerTime(Context ctx, long timerTime) {
        SharedPreferences prefs = ctx.getSharedPreferences("LtRadioPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putLong(ctx.getString(R.string.key_timer_time), timerTime);
        editor.apply();
    }

}
