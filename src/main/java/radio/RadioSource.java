/*
 * Models one radio station as a row of the radio_sources table and moves it between the database,
 * Android parcels and media-session metadata. Static loaders pass a filter and sort column to
 * queryRadioSources, which turns each returned string map into an instance through the private
 * all-fields constructor. Writes go the other way: toContentValues maps fields back to the same
 * column names, and setFavourite is the one mutator that saves itself at once. writeToParcel and
 * the Parcel constructor must keep the same field order. toMediaMetadata picks one of the two
 * stream URLs for playback.
 */
package radio;

import android.content.ContentValues;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.media.MediaMetadataCompat;

import com.crystalmissions.ltradio.R;
import com.crystalmissions.skradio.MyApplication;
import com.crystalmissions.skradio.enums.InfoTypeEnum;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import annotation.Column;
import annotation.Key;
import app.radio.helpers.KeyUtil;
import app.radio.helpers.PrefsStore;
import model.Identifiable;

public class RadioSource extends BaseEntry implements Parcelable, Identifiable {
    /**
     * Android's parcel machinery calls this creator to rebuild instances; createFromParcel hands
     * the parcel to the Parcel constructor, which reads the fields in writeToParcel's order.
     */
    public static final Parcelable.Creator<RadioSource> CREATOR = new Parcelable.Creator<RadioSource>() {
        @Override
        public RadioSource createFromParcel(final Parcel in) {
            return new RadioSource(in);
        }

        @Override
        public RadioSource[] newArray(final int size) {
            return new RadioSource[size];
        }
    };

    /**
     * Stays 0 for instances made by the public field constructors and is set through setSourceId
     * or read from the database or a parcel. Unlike most fields here it carries no Column or Key
     * annotation.
     */
    private int radioSourceId;
    @Column @Key("l") private String lowQualityUrl;
    @Column @Key("h") private String highQualityUrl;
    @Column @Key("w") private String website;
    @Column @Key("n") private String name;
    /**
     * Has no Column or Key annotation but is still written under the info column by
     * toContentValues. The four-argument and own-flag constructors copy the name into it.
     */
    private String info;
    @Column @Key("it") private InfoTypeEnum infoType;
    @Column @Key("il") private String infoLink;
    /**
     * Has no annotation either, yet it is stored as 1 or 0 in the favourite column and decides
     * whether loadFavourites picks the row up.
     */
    private boolean favourite;
    @Column @Key("r") private boolean recommended;
    @Column @Key("p") private int recommendedPosition;

    /**
     * True marks a row that loadNonOwn leaves out. It also takes part in equals.
     */
    private boolean own;

    /**
     * Sort key used by loadFavourites and byFavouriteOrder. setFavourite sets it to 0 or 999.
     */
    private int favouriteOrder;

    /**
     * Ascending by recommended position. loadRecommended sorts by name, so callers that want the
     * recommended order re-sort with this.
     */
    public static Comparator<RadioSource> byPosition() {
        return RadioSource::comparePosition;
    }

    public static Comparator<RadioSource> byFavouriteOrder() {
        return RadioSource::compareFavouriteOrder;
    }

    /**
     * Returns the difference of the two positions, so its sign gives the order. For positions 3
     * and 7 it returns -4, which puts the station at 3 first.
     */
    private static int comparePosition(RadioSource i1, RadioSource i2) {
        return i1.getRecommendedPosition() - i2.getRecommendedPosition();
    }

    /**
     * Same subtraction scheme as comparePosition, applied to favouriteOrder. A station left at 999
     * sorts after one with order 2, because 2 - 999 is negative.
     */
    private static int compareFavouriteOrder(RadioSource i1, RadioSource i2) {
        return i1.getFavouriteOrder() - i2.getFavouriteOrder();
    }

    public static List<RadioSource> loadAll() {
        return queryRadioSources(null, null, "name");
    }

    public static List<RadioSource> loadFavourites() {
        // Returns favourites plus the station whose id PrefsStore keeps as the last one, even when
        // that station is not a favourite. The id is turned into a string for the bound argument,
        // and rows come ordered by favourite_order.
        return queryRadioSources("favourite = ? OR id_radio_source = ?", new String[] { "1", "" + PrefsStore.getLastRadioId() }, "favourite_order");
    }

    public static List<RadioSource> loadNonOwn() {
        // Keeps only rows whose is_own column is 0, sorted by name.
        return queryRadioSources("is_own = ?", new String[] { "0" }, "name");
    }

    /**
     * Passes the filter, its bound arguments and the sort column straight to the database query
     * and builds one object per row, keeping the order the query returned. No rows gives an empty
     * list. Integer.parseInt throws NumberFormatException on a null or non-numeric value in any
     * numeric column. Flag columns count as true only when they parse to exactly 1.
     */
    private static List<RadioSource> queryRadioSources(String where, String[] whereArgs, String orderBy) {
        List<HashMap<String, String>> rs = MyApplication.getDatabase().query("radio_sources", where, whereArgs, orderBy);
        List<RadioSource> radios = new ArrayList<>();
        for (HashMap<String, String> row : rs) {
            radios.add(new RadioSource(Integer.parseInt(row.get("id_radio_source")),
                    row.get("name"),
                    row.get("url_lq"),
                    row.get("url_hq"),
                    row.get("website"),
                    row.get("info"),
                    InfoTypeEnum.fromInt(Integer.parseInt(row.get("info_type"))),
                    row.get("info_link"),
                    1 == Integer.parseInt(row.get("favourite")),
                    1 == Integer.parseInt(row.get("recommended")),
                    Integer.parseInt(row.get("recommended_position")),
                    1 == Integer.parseInt(row.get("is_own")),
                    Integer.parseInt(row.get("favourite_order"))
            ));
        }
        return radios;
    }

    /**
     * Builds the built-in station list with the four-argument constructor, so each entry has id 0,
     * info equal to its name, and is neither favourite, recommended nor own. The result is
     * whatever insertAll returns for that list.
     */
    public static List<RadioSource> populateDefaults() {
        List<RadioSource> defaults = new ArrayList<>();
        defaults.add(new RadioSource("Beveik Radijas", "https://azura.shoutca.st/radio/8420/radio.mp3", "https://azura.shoutca.st/radio/8420/radio.mp3", "http://beveikradijas.com/"));
        defaults.add(new RadioSource("Classic Rock FM", "http://5.20.223.18:80/crf128.mp3", "http://5.20.223.18:80/crf128.mp3", "http://www.rock.lt/"));
        defaults.add(new RadioSource("Easy FM", "https://netradio.ziniur.lt/easyfm.mp3", "https://netradio.ziniur.lt/easyfm.mp3", "https://www.ziniuradijas.lt/easy-fm/"));
        defaults.add(new RadioSource("European Hit Radio", "http://82.135.234.195:8000/ehr.mp3", "http://82.135.234.195:8000/ehr.mp3", "http://www.europeanhitradio.lt/"));
        defaults.add(new RadioSource("ExtraFM", "http://82.135.234.195:8000/extrafm.mp3", "http://82.135.234.195:8000/extrafm.mp3", "http://extrafm.lt"));
        defaults.add(new RadioSource("FM99", "http://82.135.234.195:8000/fm99.mp3", "http://82.135.234.195:8000/fm99.mp3", "http://www.fm99.lt/"));
        defaults.add(new RadioSource("Geras FM", "http://82.135.234.195:8000/gerasfm.mp3", "http://82.135.234.195:8000/gerasfm.mp3", "http://www.gerasfm.lt/"));
        defaults.add(new RadioSource("Gold FM", "http://82.135.234.195:8000/goldfm.mp3", "http://82.135.234.195:8000/goldfm.mp3", "http://goldfm.lt/"));
        defaults.add(new RadioSource("Jazz FM", "http://wowzaott1.penki.lt:1935/jazzfm/jazzfm.stream/playlist.m3u8", "http://wowzaott1.penki.lt:1935/jazzfm/jazzfm.stream/playlist.m3u8", "http://jazzfm.lt/"));
        defaults.add(new RadioSource("Laluna", "http://radio.m-1.fm/laluna/low", "http://radio.m-1.fm:80/laluna/mp3", "http://laluna.lt/"));
        defaults.add(new RadioSource("Lietus", "http://radio.m-1.fm:80/lietus/mp3", "http://radio.m-1.fm:80/lietus/mp3", "http://www.lietus.fm/"));
        defaults.add(new RadioSource("LRT 1", "http://lrt-cast.lrt.lt:8000/lrt_radijas", "http://lrt-cast.lrt.lt:8000/lrt_radijas", "https://www.lrt.lt/"));
        defaults.add(new RadioSource("LRT Klasika", "http://lrt-cast.lrt.lt:8000/lrt_klasika", "http://lrt-cast.lrt.lt:8000/lrt_klasika", "https://www.lrt.lt/"));
        defaults.add(new RadioSource("LRT Opus", "http://lrt-cast.lrt.lt:8000/lrt_opus", "http://lrt-cast.lrt.lt:8000/lrt_opus", "https://www.lrt.lt/"));
        defaults.add(new RadioSource("M-1", "https://stream.m-1.fm/m1/aacp64", "http://radio.m-1.fm:80/m1/mp3", "http://www.m-1.fm/"));
        defaults.add(new RadioSource("M-1 Dance", "https://radio.m-1.fm/m-1dance/aac", "https://radio.m-1.fm/m-1dance/aac", "https://m-1dance.fm/"));
        defaults.add(new RadioSource("M-1 Plius", "http://radio.m-1.fm:80/m1plius/mp3", "http://radio.m-1.fm:80/m1plius/mp3", "http://www.pliusas.fm/"));
        defaults.add(new RadioSource("ManoFM", "http://stream.manofm.lt/listen", "http://stream.manofm.lt/listen", "http://www.manofm.lt/"));
        defaults.add(new RadioSource("Marijos radijas", "http://streamer.marijosradijas.lt:8001/marijosradijas.mp3", "http://streamer.marijosradijas.lt:8001/marijosradijas.mp3", "http://www.marijosradijas.lt/"));
        defaults.add(new RadioSource("Ma\u017eeikiai.FM", "http://saule-aac.vinlita.lt:8000/stream.aac", "http://saule-aac.vinlita.lt:8000/stream.aac", "https://www.facebook.com/Mazeikiai.FM/"));
        defaults.add(new RadioSource("Ma\u017eeiki\u0173 Aidas", "http://maidas.kli.lt:8000/admin.mp3", "http://maidas.kli.lt:8000/admin.mp3", "http://mazeikiuaidas.lt/"));
        defaults.add(new RadioSource("Neringa FM", "http://radio.15min.lt:8000/neringafm", "http://radio.15min.lt:8000/neringafm", "https://neringafm.lt/"));
        defaults.add(new RadioSource("Pasaulio muzikos radijas", "http://pmr.lt/streams/pmr-1", "http://pmr.lt/streams/pmr-1", "http://www.pmr.lt/"));
        defaults.add(new RadioSource("Play Radio", "https://n08.radiojar.com/d9cm273ystzuv", "https://n08.radiojar.com/d9cm273ystzuv", "http://www.playradio.lt/"));
        defaults.add(new RadioSource("Power Hit Radio", "https://powerhit.ls.lv/PHR_AAC", "https://powerhit.ls.lv/PHR_AAC", "http://www.powerhitradio.lt/"));
        defaults.add(new RadioSource("Power Hit Radio - Power Gold", "https://stream.powerhitradio.lt/PHR_GOLD_AAC", "https://stream.powerhitradio.lt/PHR_GOLD_AAC", "http://www.powerhitradio.lt/"));
        defaults.add(new RadioSource("P\u016bkas", "http://82.135.234.195:8000/pukas.mp3", "http://82.135.234.195:8000/pukas.mp3", "http://www.pukas.lt/"));
        defaults.add(new RadioSource("P\u016bkas 2", "http://82.135.234.195:8000/pukas2.mp3", "http://82.135.234.195:8000/pukas2.mp3", "http://www.pukas.lt/"));
        defaults.add(new RadioSource("RA - 8", "http://stream.zeno.fm/aae76827qtzuv", "http://stream.zeno.fm/aae76827qtzuv", "http://ra-8.tk/"));
        defaults.add(new RadioSource("Radijo GAMA", "http://sc.pulsas.lt:8000/radijogama", "http://sc.pulsas.lt:8000/radijogama", "http://www.radijogama.lt/"));
        defaults.add(new RadioSource("Radijo Stotis Kapsai", "http://91.211.246.42:8000/Kapsai", "http://91.211.246.42:8000/Kapsai", "https://www.facebook.com/radijaskapsai/"));
        defaults.add(new RadioSource("Radio Pulsas", "https://sc.pulsas.lt:8443/stream", "https://sc.pulsas.lt:8443/stream", "https://pulsas.lt/"));
        defaults.add(new RadioSource("Radio Spindulys", "http://46.36.72.4:8000/broadwave.mp3", "http://46.36.72.4:8000/broadwave.mp3", "https://spindulys.net/"));
        defaults.add(new RadioSource("Radio Stotis Kelyje - Kaunas", "http://82.135.234.195:8000/kelyje_kaunas.mp3", "http://82.135.234.195:8000/kelyje_kaunas.mp3", "http://www.radijaskelyje.lt/"));
        defaults.add(new RadioSource("Radio Stotis Kelyje - Klaipeda", "http://82.135.234.195:8000/kelyje_klaipeda.mp3", "http://82.135.234.195:8000/kelyje_klaipeda.mp3", "http://www.radijaskelyje.lt/"));
        defaults.add(new RadioSource("Radio Stotis Kelyje - Vilnius", "http://82.135.234.195:8000/kelyje_vilnius.mp3", "http://82.135.234.195:8000/kelyje_vilnius.mp3", "http://www.radijaskelyje.lt/"));
        defaults.add(new RadioSource("radio.audiomastering.lt", "http://radio.audiomastering.lt:8000/hq", "http://radio.audiomastering.lt:8000/hq", "http://radio.audiomastering.lt/"));
        defaults.add(new RadioSource("Radiocentras", "https://transliacija.rc.lt/rc64a.mp3", "https://transliacija.rc.lt/rc64a.mp3", "http://rc.lt/"));
        defaults.add(new RadioSource("RADUGA", "https://radio.m-1.fm/raduga/high", "https://radio.m-1.fm/raduga/high", "https://www.raduga.lt/"));
        defaults.add(new RadioSource("Relax FM", "https://transliacija.relaxfm.lt/relaxfm64a.mp3", "https://transliacija.relaxfm.lt/relaxfm64a.mp3", "https://relaxfm.lt/"));
        defaults.add(new RadioSource("Remix RA", "http://stream.zeno.fm/46tdskm12tzuv", "http://stream.zeno.fm/46tdskm12tzuv", "http://remix-fm.ga/"));
        defaults.add(new RadioSource("Rock FM", "https://transliacija.rockfm.lt/crf64a.mp3", "https://transliacija.rockfm.lt/crf64a.mp3", "https://rockfm.lt/"));
        defaults.add(new RadioSource("Rock Radio", "https://cast2.my-control-panel.com/proxy/vladas/stream", "https://cast2.my-control-panel.com/proxy/vladas/stream", "https://www.rockradio.lt/"));
        defaults.add(new RadioSource("RS2", "https://rs2online.eu:8000/gyvai", "https://rs2online.eu:8000/gyvai", "http://rs2.lt/"));
        defaults.add(new RadioSource("RUSRADIO LT", "https://transliacija.rusradio.lt/rrb64a.mp3", "https://transliacija.rusradio.lt/rrb64a.mp3", "http://rusradio.lt/"));
        defaults.add(new RadioSource("Saul\u0117s radijas", "http://saule-mp3.vinlita.lt:8008/stream.mp3", "http://saule-mp3.vinlita.lt:8008/stream.mp3", "http://saulesradijas.lt/"));
        defaults.add(new RadioSource("Start FM", "https://eteris.startfm.lt/startfm.mp3", "https://eteris.startfm.lt/startfm.mp3", "http://www.startfm.lt/"));
        defaults.add(new RadioSource("Super FM", "https://stream.ehr.lt:8443/superfm", "https://stream.ehr.lt:8443/superfm", "http://www.superfmradio.lt/"));
        defaults.add(new RadioSource("Sveikatos radijas", "http://193.219.87.11:8080/stream", "http://193.219.87.11:8080/stream", "http://www.sveikatosradijas.lt/"));
        defaults.add(new RadioSource("Svetur", "http://svetur.intellmedia.lt:8282/tiesiogiai.mp3", "http://svetur.intellmedia.lt:8282/tiesiogiai.mp3", "https://www.svetur.co.uk/"));
        defaults.add(new RadioSource("Tau", "http://radijas.tau.lt:8000/stream", "http://radijas.tau.lt:8000/stream", "http://www.tau.lt/"));
        defaults.add(new RadioSource("Taurag\u0117s radijas", "http://stream.tauragesradijas.lt:8000/tr1", "http://stream.tauragesradijas.lt:8000/tr1", "http://tauragesradijas.lt/"));
        defaults.add(new RadioSource("TG FM", "http://radijas.tgfm.lt:8000/;", "http://radijas.tgfm.lt:8000/;", "http://tgfm.lt/"));
        defaults.add(new RadioSource("Vaik\u0173 radijas", "http://88.119.151.74:8001/vaikuradijas", "http://88.119.151.74:8001/vaikuradijas", "http://www.vaikuradijas.lt"));
        defaults.add(new RadioSource("Vilnius Lounge", "https://vilniuslounge.radioca.st/stream", "https://vilniuslounge.radioca.st/stream", "https://vilniuslounge.com/"));
        defaults.add(new RadioSource("VIZIJA LIVE", "http://stream.zeno.fm/h9unubeaqtzuv", "http://stream.zeno.fm/h9unubeaqtzuv", "http://vizija.ga/"));
        defaults.add(new RadioSource("XFM Radijas", "http://88.119.151.74:8001/xfm", "http://88.119.151.74:8001/xfm", "http://xfm.lt/"));
        defaults.add(new RadioSource("XXL FM", "http://91.211.246.42:8000/XXL-FM", "http://91.211.246.42:8000/XXL-FM", "https://www.facebook.com/xxlfm"));
        defaults.add(new RadioSource("\u017dini\u0173 Radijas", "http://netradio.ziniur.lt/ziniur_64.mp3", "http://netradio.ziniur.lt:8000/ziniur.mp3", "http://www.ziniuradijas.lt"));
        defaults.add(new RadioSource("ZIP FM", "https://transliacija.zipfm.lt/zipfm64a.mp3", "https://transliacija.zipfm.lt/zipfm64a.mp3", "http://www.zipfm.lt"));
        defaults.add(new RadioSource("Znad Willii", "https://plays.zw.lt/zw128", "https://plays.zw.lt/zw128", "https://zw.lt/"));
        return MyApplication.getDatabase().insertAll(defaults);
    }

    public static List<RadioSource> loadRecommended() {
        // Filters on recommended = 1 but orders by name, not by recommended_position.
        return queryRadioSources("recommended = ?", new String[] { "1" }, "name");
    }

    public String getInfoLink() {
        return infoLink;
    }

    public InfoTypeEnum getInfoType() {
        return infoType;
    }

    public String getName() {
        return name;
    }

    public int getRecommendedPosition() {
        return recommendedPosition;
    }

    public String getHighQualityUrl() {
        return highQualityUrl;
    }

    public String getLowQualityUrl() {
        return lowQualityUrl;
    }

    @Override
    public String getCacheKey() {
        // The key comes from the lower-cased name, so two stations whose names differ only in
        // letter case map to the same key. A null name throws here.
        return KeyUtil.toKey(getName().toLowerCase());
    }

    public String getWebsite() {
        return website;
    }

    @Override
    public int getSourceId() {
        return radioSourceId;
    }

    @Override
    public String getTableName() {
        return "radio_sources";
    }

    @Override
    public String getIdColumn() {
        return "id_radio_source";
    }

    public boolean isFavourite() {
        return favourite;
    }

    public boolean isOwn() {
        return own;
    }

    public boolean isRecommended() {
        return recommended;
    }

    @Override
    public boolean equals(Object o) {
        RadioSource other = (RadioSource) o;
        // Equality depends only on the own flag and the name. Two rows with different ids or URLs
        // still compare equal when both match, so a user-owned station never equals a built-in one
        // of the same name.
        return other.isOwn() == isOwn() && other.getName().equals(getName());
    }

    @Override
    public ContentValues toContentValues() {
        // The id column is left out, so these values describe the row's contents and not which row
        // it is. Each column name matches the key that queryRadioSources and loadFromDatabase read
        // back. Booleans go in as 1 or 0, and infoType goes through InfoTypeEnum.toInt.
        ContentValues content = new ContentValues();
        content.put("name", name);
        content.put("url_hq", highQualityUrl);
        content.put("url_lq", lowQualityUrl);
        content.put("website", website);
        content.put("favourite", favourite ? 1 : 0);
        content.put("info", info);
        content.put("info_type", InfoTypeEnum.toInt(infoType));
        content.put("info_link", infoLink);
        content.put("recommended", recommended ? 1 : 0);
        content.put("recommended_position", recommendedPosition);
        content.put("is_own", own ? 1 : 0);
        content.put("favourite_order", favouriteOrder);
        return content;
    }

    /**
     * Unlike the other setters, this one writes the whole row to the database straight away, using
     * the values from toContentValues.
     */
    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
        // Any info set earlier is replaced by the name before the update, so the saved info column
        // changes too.
        this.info = name;
        // a new favourite gets a high order so it sorts after the existing ones
        if (!favourite) {
            // An un-favourited station drops back to order 0.
            this.favouriteOrder = 0;
        } else {
            this.favouriteOrder = 999;
        }
        MyApplication.getDatabase().update(this);
    }

    @Override
    public void setSourceId(int sourceId) {
        this.radioSourceId = sourceId;
    }

    /**
     * radioSourceId must already be set, because the row is selected for this object. Every stored
     * field is then overwritten, with the same parsing and 1-means-true flag rule as
     * queryRadioSources.
     */
    protected void loadFromDatabase() {
        HashMap<String, String> values = MyApplication.getDatabase().selectRow(this);
        this.lowQualityUrl = values.get("url_lq");
        this.highQualityUrl = values.get("url_hq");
        this.website = values.get("website");
        this.name = values.get("name");
        this.info = values.get("info");
        this.infoType = InfoTypeEnum.fromInt(Integer.parseInt(values.get("info_type")));
        this.infoLink = values.get("info_link");
        this.favourite = 1 == Integer.parseInt(values.get("favourite"));
        this.recommended = 1 == Integer.parseInt(values.get("recommended"));
        this.recommendedPosition = Integer.parseInt(values.get("recommended_position"));
        this.own = 1 == Integer.parseInt(values.get("is_own"));
        this.favouriteOrder = Integer.parseInt(values.get("favourite_order"));
    }

    /**
     * Changes only the field; nothing is saved until the row is written through the database, for
     * example by a later setFavourite.
     */
    public void setFavouriteOrder(int order) {
        this.favouriteOrder = order;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setInfoLink(String infoLink) {
        this.infoLink = infoLink;
    }

    public MediaMetadataCompat toMediaMetadata(Context c, boolean highQuality) {
        // The media id is the numeric id as a string, for example "12" for id 12. The highQuality
        // flag picks which stored URL becomes the media URI, and the icon URI is read from a
        // string resource through the given Context.
        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "" + radioSourceId)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, name)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, highQuality ? highQualityUrl : lowQualityUrl)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, c.getString(R.string.google_play_image))
                .build();
    }

    public void setInfoType(InfoTypeEnum infoType) {
        this.infoType = infoType;
    }

    public int getFavouriteOrder() {
        return favouriteOrder;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRecommended(boolean recommended) {
        this.recommended = recommended;
    }

    public void setRecommendedPosition(int recommendedPosition) {
        this.recommendedPosition = recommendedPosition;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds only ints and strings, with no file descriptors.
        return 0;
    }

    public void setHighQualityUrl(String highQualityUrl) {
        this.highQualityUrl = highQualityUrl;
    }

    public void setLowQualityUrl(String lowQualityUrl) {
        this.lowQualityUrl = lowQualityUrl;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Order matters: the Parcel constructor reads values back by position, so adding, removing
        // or reordering a write here without the same change there shifts every later field.
        out.writeInt(radioSourceId);

        // Booleans travel as 1 or 0, and the reader turns any non-zero int back into true.
        out.writeInt(favourite ? 1 : 0);
        out.writeInt(recommended ? 1 : 0);
        out.writeInt(recommendedPosition);
        out.writeInt(own ? 1 : 0);

        out.writeString(name);
        out.writeString(lowQualityUrl);
        out.writeString(highQualityUrl);
        out.writeString(website);
        out.writeString(info);
        // infoType is sent as the int from InfoTypeEnum.toInt, and the reader rebuilds it with
        // InfoTypeEnum.fromInt.
        out.writeInt(InfoTypeEnum.toInt(infoType));
        out.writeString(infoLink);

        out.writeInt(favouriteOrder);
    }

    /**
     * Sets every field directly and is the common target of the database loader and the public
     * field constructors.
     */
    private RadioSource(
            final int id,
            final String name,
            final String lq,
            final String hq,
            final String website,
            final String info,
            final InfoTypeEnum infoType,
            final String infoLink,
            final boolean favourite,
            final boolean recommended,
            final int recommendedPosition,
            final boolean own,
            final int favouriteOrder
    ) {
        this.radioSourceId = id;
        this.lowQualityUrl = lq;
        this.highQualityUrl = hq;
        this.website = website;
        this.name = name;
        this.info = info;
        this.infoType = infoType;
        this.infoLink = infoLink;

        this.favourite = favourite;
        this.recommended = recommended;
        this.recommendedPosition = recommendedPosition;
        this.own = own;

        this.favouriteOrder = favouriteOrder;
    }

    public RadioSource(
            final String name,
            final String lq,
            final String hq,
            final String website,
            final String info,
            final boolean recommended,
            final int recommendedPosition
    ) {
        // Takes info and the recommended settings from the caller. The id, infoType, infoLink,
        // favourite order and both favourite and own flags start at 0, null or false.
        this(0, name, lq, hq, website, info, null, null, false, recommended, recommendedPosition, false, 0);
    }

    public RadioSource(final String name, final String lq, final String hq, final String website) {
        // Uses the name as info as well and marks the station as not recommended, not favourite
        // and not own, with position 0 and id 0.
        this(0, name, lq, hq, website, name, null, null, false, false, 0, false, 0);
    }

    public RadioSource(final String name, final String lq, final String hq, final String website, boolean own) {
        // Same defaults as the four-argument constructor, except that the caller sets the own
        // flag.
        this(0, name, lq, hq, website, name, null, null, false, false, 0, own, 0);
    }

    /**
     * The id is assigned before loadFromDatabase because that call selects the row for this
     * object.
     */
    public RadioSource(int id) {
        this.radioSourceId = id;
        loadFromDatabase();
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them. Here any non-zero int becomes
     * true, while the database paths accept only 1.
     */
    public RadioSource(Parcel in) {
        radioSourceId = in.readInt();

        favourite = 0 != in.readInt();
        recommended = 0 != in.readInt();
        recommendedPosition = in.readInt();
        own = 0 != in.readInt();

        name = in.readString();
        lowQualityUrl = in.readString();
        highQualityUrl = in.readString();
        website = in.readString();
        info = in.readString();
        infoType = InfoTypeEnum.fromInt(in.readInt());
        infoLink = in.readString();
        favouriteOrder = in.readInt();
    }
}
