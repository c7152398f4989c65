/*
 * Checks RadioSource's database queries and favourite handling against the 61 defaults plus two
 * inserted stations. It then checks the comparators, the Parcel round trip, the cache key and the
 * MediaMetadata conversion on unsaved instances.
 */
package radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;
import android.support.v4.media.MediaMetadataCompat;

import app.radio.helpers.PrefsStore;

import com.crystalmissions.skradio.MyApplication;
import com.crystalmissions.skradio.enums.InfoTypeEnum;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RadioSourceTest {

    private static List<String> names(List<RadioSource> sources) {
        final List<String> names = new ArrayList<>();
        sources.forEach(s -> names.add(s.getName()));
        return names;
    }

    @Test
    public void catalogueQueriesAndFavourites() {
        final Context context = RuntimeEnvironment.getApplication();
        final List<RadioSource> defaults = RadioSource.populateDefaults();
        assertEquals(61, defaults.size());
        // Defaults get ascending ids in list order.
        assertTrue(defaults.get(1).getSourceId() > defaults.get(0).getSourceId());
        // The five-argument constructor's last flag marks an own station. The seven-argument one
        // adds info, a recommended flag and recommended position 2.
        MyApplication.getDatabase().insertAll(List.of(new RadioSource("Aa Own", "lq", "hq", "w", true),
                new RadioSource("Ab Recommended", "lq", "hq", "w", "info", true, 2)));

        final List<RadioSource> all = RadioSource.loadAll();
        // Both added names sort ahead of every default name, so they fill the first two places.
        assertEquals(List.of("Aa Own", "Ab Recommended", "Beveik Radijas"), names(all).subList(0, 3));
        assertTrue(all.get(0).isOwn());
        // The non-own count is 62: the 61 defaults and the recommended station, which was not
        // marked own.
        assertEquals(62, RadioSource.loadNonOwn().size());
        assertEquals(List.of("Ab Recommended"), names(RadioSource.loadRecommended()));
        assertEquals(2, RadioSource.loadRecommended().get(0).getRecommendedPosition());

        // Index 4 lands on Easy FM only because the two added stations shift the defaults down by
        // two.
        final RadioSource easy = all.get(4);
        assertEquals("Easy FM", easy.getName());
        easy.setFavourite(true);
        PrefsStore.setLastRadioId(context, all.get(0).getSourceId());
        // The last station comes first with order 0, the new favourite after it with 999.
        assertEquals(List.of("Aa Own", "Easy FM"), names(RadioSource.loadFavourites()));
        // Loading by id reads the saved row, which shows that setFavourite writes to the database
        // and not only to the instance.
        final RadioSource loaded = new RadioSource(easy.getSourceId());
        assertTrue(loaded.isFavourite());
        assertEquals(999, loaded.getFavouriteOrder());
        assertEquals(InfoTypeEnum.NONE, loaded.getInfoType());
        assertEquals("https://netradio.ziniur.lt/easyfm.mp3", loaded.getHighQualityUrl());

        easy.setFavourite(false);
        assertFalse(new RadioSource(easy.getSourceId()).isFavourite());
        // Aa Own stays in the favourites although it was never marked, because it is the last
        // station.
        assertEquals(List.of("Aa Own"), names(RadioSource.loadFavourites()));
    }

    @Test
    public void sortOrdersParcelCacheKeyAndMetadata() {
        final RadioSource first = new RadioSource("Žinių Radijas", "lq", "hq", "w", "info", true, 2);
        final RadioSource second = new RadioSource("B", "lq", "hq", "w", "info", true, 5);
        final List<RadioSource> list = new ArrayList<>(List.of(second, first));
        list.sort(RadioSource.byPosition());
        // byPosition orders by recommended position, so 2 comes before 5.
        assertEquals(List.of(first, second), list);
        second.setFavouriteOrder(-1);
        list.sort(RadioSource.byFavouriteOrder());
        // The favourite order of -1 puts second ahead of first, whose order was never set.
        assertEquals(List.of(second, first), list);

        first.setSourceId(7);
        first.setFavouriteOrder(3);
        final Parcel parcel = Parcel.obtain();
        first.writeToParcel(parcel, 0);
        // The parcel is rewound to 0 before reading; without that the read would start after the
        // written data.
        parcel.setDataPosition(0);
        final RadioSource copy = RadioSource.CREATOR.createFromParcel(parcel);
        assertEquals(7, copy.getSourceId());
        assertEquals(first.getName(), copy.getName());
        assertEquals("hq", copy.getHighQualityUrl());
        assertEquals(2, copy.getRecommendedPosition());
        assertEquals(3, copy.getFavouriteOrder());
        assertTrue(copy.isRecommended());
        assertEquals(InfoTypeEnum.NONE, copy.getInfoType());

        // The key is the name lower-cased with spaces turned into underscores, and Lithuanian
        // letters are kept. The next check shows that case and a trailing ! or ? do not change the
        // key.
        assertEquals("žinių_radijas", first.getCacheKey());
        assertEquals(new RadioSource("LRT Klasika!", "", "", "").getCacheKey(),
                new RadioSource("lrt klasika?", "", "", "").getCacheKey());

        final Context context = RuntimeEnvironment.getApplication();
        final MediaMetadataCompat hq = first.toMediaMetadata(context, true);
        // The media id is the source id as text. The boolean picks the high-quality URL when true
        // and the low-quality one when false.
        assertEquals("7", hq.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));
        assertEquals("hq", hq.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));
        assertEquals("lq", first.toMediaMetadata(context, false).getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));
        assertEquals("android.resource://com.crystalmissions.ltradio/drawable/album_art",
                hq.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI));
    }
}
