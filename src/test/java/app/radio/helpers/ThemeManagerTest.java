/*
 * Checks which style ThemeManager applies for each theme id and purchase flag. The ids map as 1
 * blue, 2 green, 3 black AMOLED, 4 black LCD and 5 light. A theme whose purchase flag is not saved
 * applies blue instead. Saved flags stay for the rest of the test, so the order of its steps
 * matters.
 */
package app.radio.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.crystalmissions.ltradio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import radio.PrefEntry;

@RunWith(RobolectricTestRunner.class)
public class ThemeManagerTest {

    private static int applied() {
        // The activity is built but never created, so the shadow reports only the theme resource
        // id that applyTheme set on it.
        final Activity activity = Robolectric.buildActivity(Activity.class).get();
        ThemeManager.applyTheme(activity);
        return shadowOf(activity).callGetThemeResId();
    }

    @Test
    public void lockedThemesFallBackToBlueUntilBought() {
        ThemeManager.setThemeId(1);
        assertEquals(R.style.MainThemeBlue, applied());
        assertFalse(ThemeManager.isLightTheme());

        ThemeManager.setThemeId(2);
        assertEquals(R.style.MainThemeBlue, applied());
        // The chosen id is stored under key_theme_id even while that theme is locked.
        assertEquals("2", new PrefEntry("key_theme_id").getValue());
        new PrefEntry("key_inapp_green_theme", "1").save();
        ThemeManager.setThemeId(2);
        assertEquals(R.style.MainThemeGreen, applied());

        ThemeManager.setThemeId(4);
        assertEquals(R.style.MainThemeBlue, applied());
        // One black purchase flag unlocks both id 4 and id 3.
        new PrefEntry("key_inapp_black_theme", "1").save();
        ThemeManager.setThemeId(4);
        assertEquals(R.style.MainThemeBlackLcd, applied());
        ThemeManager.setThemeId(3);
        assertEquals(R.style.MainThemeBlackAmoled, applied());
        assertFalse(ThemeManager.isLightTheme());

        new PrefEntry("key_inapp_light_theme", "1").save();
        ThemeManager.setThemeId(5);
        assertEquals(R.style.MainThemeLight, applied());
        assertTrue(ThemeManager.isLightTheme());
    }

    @Test
    public void themeColourIds() {
        final int[] colours = { R.color.BLUE_primary, R.color.GREEN_primary, R.color.BLACK_AMOLED_primary,
                R.color.BLACK_LCD_primary, R.color.LIGHT_primary };
        for (int theme = 1; theme <= 5; theme++) {
            ThemeManager.setThemeId(theme);
            assertEquals(colours[theme - 1], ThemeManager.getThemeColorId("primary"));
        }
        // A colour name with no match gives 0.
        assertEquals(0, ThemeManager.getThemeColorId("missing"));
    }
}
