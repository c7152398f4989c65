/*
 * Keeps the current theme id in a static field shared by all callers, persists it through
 * PrefEntry and applies the matching style to activities. Ids 1 to 5 select the blue, green, black
 * AMOLED, black LCD and light styles, and getThemeColorId resolves color resources from the same
 * id, so applyTheme should run first to load and check the id.
 */
package app.radio.helpers;

import android.app.Activity;
import android.content.Context;

import com.crystalmissions.ltradio.R;
import com.crystalmissions.skradio.MyApplication;

import radio.PrefEntry;

public class ThemeManager {

    /**
     * Stays 0 until set or loaded, which getThemeColorId treats as blue.
     */
    private static int themeId;

   public static void setThemeId(int newId) {
       themeId = newId;
       // Stored as text, which applyTheme parses back with Integer.parseInt.
       new PrefEntry("key_theme_id", String.valueOf(newId)).save();
   }

    public static int getThemeColorId(String colorName) {
        Context ctx = MyApplication.getContext();
        int id;
        // The color resource name is a theme prefix plus colorName, so id 4 with name X looks up
        // BLACK_LCD_X; getIdentifier returns 0 when no such color exists.
        switch (themeId) {
            case 2:
                id = ctx.getResources().getIdentifier("GREEN_" + colorName, "color", ctx.getPackageName());
                break;
            case 3:
            case 4:
            case 5:
                if (themeId == 5) {
                    id = ctx.getResources().getIdentifier("LIGHT_" + colorName, "color", ctx.getPackageName());
                }
                else if (themeId == 3) {
                    id = ctx.getResources().getIdentifier("BLACK_AMOLED_" + colorName, "color", ctx.getPackageName());
                }
                else {
                    id = ctx.getResources().getIdentifier("BLACK_LCD_" + colorName, "color", ctx.getPackageName());
                }
                break;
            default:
                id = ctx.getResources().getIdentifier("BLUE_" + colorName, "color", ctx.getPackageName());
                break;
        }
        return id;
    }

   public static boolean isLightTheme() {
       return themeId == 5;
    }

    // Loads the stored theme if none is set; falls back to blue when the chosen theme is not unlocked.
    public static void applyTheme(Activity activity) {
        // Only an id outside 1 to 5 triggers a load, so an id already set in memory by setThemeId
        // is kept.
        if (themeId < 1 || themeId > 5) {
            themeId = Integer.parseInt(new PrefEntry("key_theme_id").getValue());
        }
        switch (themeId) {
            case 2:
                // A locked theme resets the shared id to 1, so later color lookups also use blue;
                // for example id 3 with the black flag not equal to 1 becomes 1 and gets
                // MainThemeBlue.
                themeId = Integer.parseInt(new PrefEntry("key_inapp_green_theme").getValue()) == 1 ? themeId : 1;
                activity.setTheme(themeId == 2 ? R.style.MainThemeGreen : R.style.MainThemeBlue);
                break;
            case 3:
            case 4:
                themeId = Integer.parseInt(new PrefEntry("key_inapp_black_theme").getValue()) == 1 ? themeId : 1;
                activity.setTheme(themeId == 3 ? R.style.MainThemeBlackAmoled : (themeId == 4 ? R.style.MainThemeBlackLcd : R.style.MainThemeBlue));
                break;
            case 5:
                themeId = Integer.parseInt(new PrefEntry("key_inapp_light_theme").getValue()) == 1 ? themeId : 1;
                activity.setTheme(themeId == 5 ? R.style.MainThemeLight : R.style.MainThemeBlue);
                break;
            case 1:
            default:
                activity.setTheme(R.style.MainThemeBlue);
        }
    }

}
