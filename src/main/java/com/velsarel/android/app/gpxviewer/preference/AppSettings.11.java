/*
 * Builds the default list of online tile map sources and resets the default storage directories,
 * on top of the inherited settings base class. setDefaultTMSProviders reads one license text per
 * position from a string-array resource and walks 22 fixed positions. For each position it fills
 * local variables with tile URL templates, license links, a zoom limit, a purchase key and access
 * flags, then appends one TMSProvider to the shared mTMSProviders list. Before that, selected
 * character ranges of the license text are underlined and recolored so they look like links.
 * setDefaultDirs assigns the screenshot and track directories and creates them only when asked.
 */
package com.velsarel.android.app.gpxviewer.preference;

import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.model.TMSProvider;
import java.util.ArrayList;

/**
 * getColor, the two directory setters and createDirs are called without qualification and are not
 * declared here, so they come from the superclass chain.
 */
public class AppSettings extends AppBaseSettings {

    /**
     * setDefaultTMSProviders only appends to this list and never clears it. It must already refer
     * to a list before that method runs, and each extra call adds another 22 entries after the
     * existing ones.
     */
    public ArrayList<TMSProvider> mTMSProviders;

    public void setDefaultDirs(boolean createDirIfNotExist)
    {
        // Both directory values are assigned before the optional createDirs call, so any creation
        // happens only after the new paths are in place.
        setDefaultScreenshotsDir();
        setDefaultTracksDir();

        // With false, only the two setters run and createDirs is skipped.
        if (createDirIfNotExist)
            createDirs();
    }

    /**
     * Each position i gets its own branch, and every branch ends in the single add at the bottom.
     * A change to one provider therefore means editing one branch and its license text at the same
     * index in the string array.
     */
    public void setDefaultTMSProviders() {
        // The array is read once before the loop, and entry i is the license text for position i.
        // An array shorter than 22 entries throws ArrayIndexOutOfBoundsException when the loop
        // reaches the first missing index.
        final String[] providersLicenses = MainApplication.getAppContext().getResources().getStringArray(R.array.tms_providers_licenses);

        // The bound 22 is fixed rather than taken from providersLicenses.length, so the resource
        // array, this bound and the branches must stay in step.
        for (int i=0; i<22; i++) {

            // A fresh SpannableString per position keeps spans from one provider off the next. The
            // span offsets below are character positions in this text with an exclusive end, so 2
            // to 15 covers characters 2 through 14, which is 13 characters. setSpan throws
            // IndexOutOfBoundsException if an end passes the text length, so every translation of
            // a license string must be long enough and keep its link words at these positions.
            final SpannableString licenseInfo = new SpannableString(providersLicenses[i]);

            // A branch that does not assign these arrays passes null for them. Entry 0, for
            // example, passes null for both urls and licensesUrls.
            String[] urls = null;
            String[] licensesUrls = null;

            boolean[] printLicensesBox = null;

            // Only entries 5 to 8 and 19 to 21 assign a non-zero iconRes. All the others pass 0.
            int iconRes = 0;
            String iapSkuName = null;

            // Only entries 5 and 9 supply topo and satellite templates. Every other provider gets
            // null for both.
            String[] topoUrls = null;
            String[] satUrls = null;

            // Entry 0 is the only position that keeps this default of 18. Every other branch sets
            // its own limit, from 16 to 20.
            int maxZoomLevel = 18;

            int licensesIconsType = -1;
            // Both flags start false. The HERE entries 9 to 11 never assign them, so they pass
            // false for both, the same as entry 12, which sets them explicitly.
            boolean freeForAdsAndAds = false;
            boolean freeForProUsers = false;

            // This entry has no tile URLs, no license links and no spans, so its license text
            // stays plain. It is the only entry that keeps the default zoom limit.
            if (i == 0) // entry without tiles
            {
                // A three-flag array, like entries 5 and 9, where most entries pass a single flag.
                printLicensesBox = new boolean[]{true,true,false};

                // Marked free for ads users but not for pro users, the reverse of no other entry.
                freeForProUsers = false;
                freeForAdsAndAds = true;

                licensesIconsType = 2;
            }
            else if (i == 1) // OpenStreetMap
            {
                // osm
                licenseInfo.setSpan(new UnderlineSpan(), 2, 15, 0);
                // Two ranges, 2 to 15 and 30 to 41, get an underline here and a color span below.
                // In every entry the number of ranges equals the number of license URLs, so adding
                // a link means adding both a range and a URL.
                licenseInfo.setSpan(new UnderlineSpan(), 30, 41, 0);

                // A new span object is created for every range, because calling setSpan again with
                // an already attached span moves it instead of adding a second one.
                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 2, 15, 0);
                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 30, 41, 0);

                // The three hosts differ only in the a, b and c subdomain and share one template.
                // Here {z} is the zoom and {x}/{y} are the tile column and row, so at z = 3 the
                // world is 8 by 8 tiles and x and y run from 0 to 7.
                urls = new String[]{"https://a.tile.openstreetmap.org/{z}/{x}/{y}.png", "https://b.tile.openstreetmap.org/{z}/{x}/{y}.png", "https://c.tile.openstreetmap.org/{z}/{x}/{y}.png"};
                licensesUrls = new String[]{"https://www.openstreetmap.org/about", "https://www.openstreetmap.org/fixthemap"};
                // A single true flag, as in most single-source entries.
                printLicensesBox = new boolean[]{true};

                // Free for both pro and ads users. Only entries 1 to 4 set both flags true.
                freeForProUsers = true;
                freeForAdsAndAds = true;
                // Set explicitly even though it equals the default of 18.
                maxZoomLevel = 18;
                // Entries 1, 2 and 5 to 8 use 1, entries 3 and 4 use 0, and the rest use 2.
                licensesIconsType = 1;
            }
            else if (i == 2) // TMS Memomaps.de
            {
                // osm, memomaps.de
                licenseInfo.setSpan(new UnderlineSpan(), 4, 15, 0);
                // The first link starts at 4 rather than 2, so these offsets can't be copied from
                // entry 1 even though the OpenStreetMap URLs repeat. There are three ranges for
                // three license URLs.
                licenseInfo.setSpan(new UnderlineSpan(), 33, 46, 0);
                licenseInfo.setSpan(new UnderlineSpan(), 61, 72, 0);

                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 4, 15, 0);
                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 33, 46, 0);
                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 61, 72, 0);

                // Served from a single host with no subdomain mirrors.
                urls = new String[]{"https://tile.memomaps.de/tilegen/{z}/{x}/{y}.png"};
                licensesUrls = new String[]{"https://memomaps.de", "https://www.openstreetmap.org/about", "https://www.openstreetmap.org/fixthemap"};
                printLicensesBox = new boolean[]{true};

                freeForProUsers = true;
                freeForAdsAndAds = true;
                // One zoom level below the plain OpenStreetMap entry.
                maxZoomLevel = 17;
                licensesIconsType = 1;
            }
            else if (i == 3) // TMS Topo
            {
                // osm, opentopomap.org
                licenseInfo.setSpan(new UnderlineSpan(), 2, 15, 0);
                // Three ranges, 2 to 15, 38 to 49 and 51 to 62, matching the three license URLs.
                // The last two ranges are separated by two characters.
                licenseInfo.setSpan(new UnderlineSpan(), 38, 49, 0);
                licenseInfo.setSpan(new UnderlineSpan(), 51, 62, 0);

                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 2, 15, 0);
                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 38, 49, 0);
                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 51, 62, 0);

                // The same a, b and c subdomain pattern as entry 1, with the same {z}/{x}/{y}
                // template.
                urls = new String[]{"https://a.tile.opentopomap.org/{z}/{x}/{y}.png", "https://b.tile.opentopomap.org/{z}/{x}/{y}.png", "https://c.tile.opentopomap.org/{z}/{x}/{y}.png"};
                licensesUrls = new String[]{"https://www.openstreetmap.org/about", "https://opentopomap.org/about", "https://www.openstreetmap.org/fixthemap"};
                printLicensesBox = new boolean[]{true};

                freeForProUsers = true;
                freeForAdsAndAds = true;
                // At 16, this is the lowest zoom limit in the table, two below the default.
                maxZoomLevel = 16;
                licensesIconsType = 0;
            }
            else if (i == 4) // TMS Cycle
            {
                // osm, cyclosm.org
                licenseInfo.setSpan(new UnderlineSpan(), 2, 15, 0);
                // The second and third ranges, 30 to 37 and 39 to 50, leave only characters 37 and
                // 38 between them, so shortening the text between those links shifts both.
                licenseInfo.setSpan(new UnderlineSpan(), 30, 37, 0);
                licenseInfo.setSpan(new UnderlineSpan(), 39, 50, 0);

                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 2, 15, 0);
                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 30, 37, 0);
                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 39, 50, 0);

                // Three subdomain mirrors with an extra cyclosm path segment before the template.
                urls = new String[]{"https://a.tile-cyclosm.openstreetmap.fr/cyclosm/{z}/{x}/{y}.png", "https://b.tile-cyclosm.openstreetmap.fr/cyclosm/{z}/{x}/{y}.png", "https://c.tile-cyclosm.openstreetmap.fr/cyclosm/{z}/{x}/{y}.png"};
                licensesUrls = new String[]{"https://www.openstreetmap.org/about", "https://www.cyclosm.org/legend.html", "https://www.openstreetmap.org/fixthemap"};
                printLicensesBox = new boolean[]{true};

                freeForProUsers = true;
                freeForAdsAndAds = true;
                // Capped at 17, the same as entry 2.
                maxZoomLevel = 17;
                licensesIconsType = 0;
            }
            else if (i == 5) // Mapbox base
            {
                // osm, mapbox
                licenseInfo.setSpan(new UnderlineSpan(), 2, 8, 0);
                // The ranges are 2 to 8, 12 to 25 and 27 to 43. Entries 6 to 8 start the middle
                // range at 10 instead, so their license texts differ in layout and the offsets are
                // not shared.
                licenseInfo.setSpan(new UnderlineSpan(), 12, 25, 0);
                licenseInfo.setSpan(new UnderlineSpan(), 27, 43, 0);

                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 2, 8, 0);
                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 12, 25, 0);
                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 27, 43, 0);

                // One of only two entries that fill all three template sets, base, topo and
                // satellite, each a single URL with no mirrors.
                urls = new String[]{"https://api.mapbox.com/styles/v1/mapbox/streets-v12/tiles/{z}/{x}/{y}?access_token=YOUR_MAPBOX_ACCESS_TOKEN"};
                topoUrls = new String[]{"https://api.mapbox.com/styles/v1/mapbox/outdoors-v12/tiles/{z}/{x}/{y}?access_token=YOUR_MAPBOX_ACCESS_TOKEN"};
                satUrls = new String[]{"https://api.mapbox.com/styles/v1/mapbox/satellite-streets-v12/tiles/{z}/{x}/{y}?access_token=YOUR_MAPBOX_ACCESS_TOKEN"};

                // Three license links, one per underlined range above.
                licensesUrls = new String[]{"https://www.mapbox.com/about/maps", "http://www.openstreetmap.org/about", "https://www.mapbox.com/map-feedback"};
                // Three flags, the same as entries 0 and 9, the two other entries with a
                // three-flag array.
                printLicensesBox = new boolean[]{true,true,false};

                // Entries 5 to 8 all pass this same key.
                iapSkuName = "sku_mapbox_online_maps";

                // Zoom up to 20, the highest limit in the table, shared with entries 6 to 8 and 13
                // to 18.
                maxZoomLevel = 20;

                // Neither free flag is set, unlike the OpenStreetMap-based entries 1 to 4.
                freeForProUsers = false;
                freeForAdsAndAds = false;

                // Entries 6 to 8 pass the same iconRes value, and entries 19 to 21 share another.
                iconRes = 2131230995;
                licensesIconsType = 1;
            }
            else if (i == 6) // Mapbox custom style
            {
                // osm, mapbox
                licenseInfo.setSpan(new UnderlineSpan(), 2, 8, 0);
                // Same link ranges as entries 7 and 8. Only the middle start, 10, differs from
                // entry 5.
                licenseInfo.setSpan(new UnderlineSpan(), 10, 25, 0);
                licenseInfo.setSpan(new UnderlineSpan(), 27, 43, 0);

                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 2, 8, 0);
                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 10, 25, 0);
                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 27, 43, 0);

                // The template carries a 256 tile-size path segment and an @2x suffix before the
                // query string.
                urls = new String[]{"https://api.mapbox.com/styles/v1/example-user/YOUR_MAPBOX_STYLE_ID/tiles/256/{z}/{x}/{y}@2x?access_token=YOUR_MAPBOX_ACCESS_TOKEN"};
                licensesUrls = new String[]{"https://www.mapbox.com/about/maps", "http://www.openstreetmap.org/about", "https://www.mapbox.com/map-feedback"};
                // Unlike entry 5, this entry has only a base template, so one flag is passed.
                printLicensesBox = new boolean[]{true};

                freeForProUsers = false;
                freeForAdsAndAds = false;

                // The same key as the other three entries in this group.
                iapSkuName = "sku_mapbox_online_maps";
                iconRes = 2131230995;
                maxZoomLevel = 20;
                licensesIconsType = 1;
            }
            else if (i == 7) // Mapbox Light
            {
                // osm, mapbox
                licenseInfo.setSpan(new UnderlineSpan(), 2, 8, 0);
                // Offsets identical to entries 6 and 8.
                licenseInfo.setSpan(new UnderlineSpan(), 10, 25, 0);
                licenseInfo.setSpan(new UnderlineSpan(), 27, 43, 0);

                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 2, 8, 0);
                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 10, 25, 0);
                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 27, 43, 0);

                // A single light-style template. Topo and satellite stay null.
                urls = new String[]{"https://api.mapbox.com/styles/v1/mapbox/light-v11/tiles/{z}/{x}/{y}?access_token=YOUR_MAPBOX_ACCESS_TOKEN"};
                licensesUrls = new String[]{"https://www.mapbox.com/about/maps", "http://www.openstreetmap.org/about", "https://www.mapbox.com/map-feedback"};
                printLicensesBox = new boolean[]{true};

                freeForProUsers = false;
                freeForAdsAndAds = false;

                iapSkuName = "sku_mapbox_online_maps";
                iconRes = 2131230995;
                maxZoomLevel = 20;
                licensesIconsType = 1;
            }
            else if (i == 8) // Mapbox Dark
            {
                // osm, mapbox
                licenseInfo.setSpan(new UnderlineSpan(), 2, 8, 0);
                // Offsets identical to entries 6 and 7.
                licenseInfo.setSpan(new UnderlineSpan(), 10, 25, 0);
                licenseInfo.setSpan(new UnderlineSpan(), 27, 43, 0);

                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 2, 8, 0);
                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 10, 25, 0);
                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 27, 43, 0);

                // A single dark-style template, otherwise set up like entry 7.
                urls = new String[]{"https://api.mapbox.com/styles/v1/mapbox/dark-v11/tiles/{z}/{x}/{y}?access_token=YOUR_MAPBOX_ACCESS_TOKEN"};
                licensesUrls = new String[]{"https://www.mapbox.com/about/maps", "http://www.openstreetmap.org/about", "https://www.mapbox.com/map-feedback"};
                // Entries 8 and 12 are the only ones whose single flag is false.
                printLicensesBox = new boolean[]{false};

                freeForProUsers = false;
                freeForAdsAndAds = false;

                iapSkuName = "sku_mapbox_online_maps";
                iconRes = 2131230995;
                maxZoomLevel = 20;
                licensesIconsType = 1;
            }
            else if (i == 9) // HERE Explore Day
            {
                // here, digitalglobe
                licenseInfo.setSpan(new UnderlineSpan(), 2, 6, 0);
                // Two ranges, 2 to 6 and 8 to 20, for the two license URLs.
                licenseInfo.setSpan(new UnderlineSpan(), 8, 20, 0);

                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 2, 6, 0);
                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 8, 20, 0);

                // All three templates ask for size=512 and share one style family, differing only
                // in the style parameter.
                urls = new String[]{"https://maps.hereapi.com/v3/base/mc/{z}/{x}/{y}/png8?style=explore.day&size=512&apiKey=YOUR_HERE_API_KEY"};
                topoUrls = new String[]{"https://maps.hereapi.com/v3/base/mc/{z}/{x}/{y}/png8?style=topo.day&size=512&apiKey=YOUR_HERE_API_KEY"};
                satUrls = new String[]{"https://maps.hereapi.com/v3/base/mc/{z}/{x}/{y}/png8?style=explore.satellite.day&size=512&apiKey=YOUR_HERE_API_KEY"};

                // Two license links, matching the two ranges above.
                licensesUrls = new String[]{"https://developer.here.com", "https://www.digitalglobe.com"};
                // Three flags, as with the other three-template entry, 5.
                printLicensesBox = new boolean[]{true,true,false};

                // Entries 9 to 12 all cap at 19.
                maxZoomLevel = 19;

                // Entries 9 to 12 share this key.
                iapSkuName = "sku_here_online_maps";

                licensesIconsType = 2;
            }
            else if (i == 10) // HERE Logistics Day
            {
                // One range, 2 to 6, the same as the first range of entry 9, with one license URL.
                licenseInfo.setSpan(new UnderlineSpan(), 2, 6, 0);

                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 2, 6, 0);

                // Only a base template. Topo and satellite stay null, so one flag is passed.
                urls = new String[]{"https://maps.hereapi.com/v3/base/mc/{z}/{x}/{y}/png8?style=logistics.day&size=512&apiKey=YOUR_HERE_API_KEY"};

                licensesUrls = new String[]{"https://developer.here.com"};
                printLicensesBox = new boolean[]{true};

                // The free flags are left at their false defaults here.
                maxZoomLevel = 19;
                iapSkuName = "sku_here_online_maps";
                licensesIconsType = 2;
            }
            else if (i == 11) // HERE Lite Day
            {
                // Same single range and link as entry 10.
                licenseInfo.setSpan(new UnderlineSpan(), 2, 6, 0);

                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 2, 6, 0);

                // Differs from entry 10 only in the style parameter.
                urls = new String[]{"https://maps.hereapi.com/v3/base/mc/{z}/{x}/{y}/png8?style=lite.day&size=512&apiKey=YOUR_HERE_API_KEY"};

                licensesUrls = new String[]{"https://developer.here.com"};
                printLicensesBox = new boolean[]{true};

                maxZoomLevel = 19;
                iapSkuName = "sku_here_online_maps";
                licensesIconsType = 2;
            }
            else if (i == 12) // HERE Lite Night
            {
                // Same single range and link as entries 10 and 11.
                licenseInfo.setSpan(new UnderlineSpan(), 2, 6, 0);

                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 2, 6, 0);

                urls = new String[]{"https://maps.hereapi.com/v3/base/mc/{z}/{x}/{y}/png8?style=lite.night&size=512&apiKey=YOUR_HERE_API_KEY"};

                licensesUrls = new String[]{"https://developer.here.com"};
                // Passes false, like entry 8.
                printLicensesBox = new boolean[]{false};

                maxZoomLevel = 19;
                iapSkuName = "sku_here_online_maps";

                // Explicitly false, which matches what entries 9 to 11 get by default.
                freeForProUsers = false;
                freeForAdsAndAds = false;
                licensesIconsType = 2;
            }
            else if (i == 13) // Thunderforest Transport
            {
                // osm, thunderforest.com
                licenseInfo.setSpan(new UnderlineSpan(), 7, 20, 0);
                // Entries 13 to 18 all use the ranges 7 to 20, 29 to 42 and 57 to 68. Changing the
                // shared license wording means updating all six branches.
                licenseInfo.setSpan(new UnderlineSpan(), 29, 42, 0);
                licenseInfo.setSpan(new UnderlineSpan(), 57, 68, 0);

                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 7, 20, 0);
                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 29, 42, 0);
                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 57, 68, 0);

                // Three subdomain mirrors. The @2x sits in the file name before the .png
                // extension.
                urls = new String[]{"https://a.tile.thunderforest.com/transport/{z}/{x}/{y}@2x.png?apikey=YOUR_THUNDERFOREST_API_KEY", "https://b.tile.thunderforest.com/transport/{z}/{x}/{y}@2x.png?apikey=YOUR_THUNDERFOREST_API_KEY", "https://c.tile.thunderforest.com/transport/{z}/{x}/{y}@2x.png?apikey=YOUR_THUNDERFOREST_API_KEY"};
                licensesUrls = new String[]{"https://www.thunderforest.com", "https://www.openstreetmap.org/about", "https://www.openstreetmap.org/fixthemap"};
                printLicensesBox = new boolean[]{true};

                freeForProUsers = false;
                freeForAdsAndAds = false;

                maxZoomLevel = 20;
                // Entries 13 to 18 share this key.
                iapSkuName = "sku_thunderforest_online_maps";
                // None of entries 13 to 18 set iconRes, so they pass 0.
                licensesIconsType = 2;
            }
            else if (i == 14) // Thunderforest Cycle
            {
                // osm, thunderforest.com
                licenseInfo.setSpan(new UnderlineSpan(), 7, 20, 0);
                // Same offsets as entry 13.
                licenseInfo.setSpan(new UnderlineSpan(), 29, 42, 0);
                licenseInfo.setSpan(new UnderlineSpan(), 57, 68, 0);

                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 7, 20, 0);
                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 29, 42, 0);
                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 57, 68, 0);

                // Same mirror layout as entry 13, with the cycle path segment.
                urls = new String[]{"https://a.tile.thunderforest.com/cycle/{z}/{x}/{y}@2x.png?apikey=YOUR_THUNDERFOREST_API_KEY", "https://b.tile.thunderforest.com/cycle/{z}/{x}/{y}@2x.png?apikey=YOUR_THUNDERFOREST_API_KEY", "https://c.tile.thunderforest.com/cycle/{z}/{x}/{y}@2x.png?apikey=YOUR_THUNDERFOREST_API_KEY"};
                licensesUrls = new String[]{"https://www.thunderforest.com", "https://www.openstreetmap.org/about", "https://www.openstreetmap.org/fixthemap"};
                printLicensesBox = new boolean[]{true};

                freeForProUsers = false;
                freeForAdsAndAds = false;

                maxZoomLevel = 20;
                iapSkuName = "sku_thunderforest_online_maps";
                licensesIconsType = 2;
            }
            else if (i == 15) // Thunderforest Landscape
            {
                // osm, thunderforest.com
                licenseInfo.setSpan(new UnderlineSpan(), 7, 20, 0);
                // Same offsets as entry 13.
                licenseInfo.setSpan(new UnderlineSpan(), 29, 42, 0);
                licenseInfo.setSpan(new UnderlineSpan(), 57, 68, 0);

                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 7, 20, 0);
                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 29, 42, 0);
                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 57, 68, 0);

                // Same mirror layout, with the landscape path segment.
                urls = new String[]{"https://a.tile.thunderforest.com/landscape/{z}/{x}/{y}@2x.png?apikey=YOUR_THUNDERFOREST_API_KEY", "https://b.tile.thunderforest.com/landscape/{z}/{x}/{y}@2x.png?apikey=YOUR_THUNDERFOREST_API_KEY", "https://c.tile.thunderforest.com/landscape/{z}/{x}/{y}@2x.png?apikey=YOUR_THUNDERFOREST_API_KEY"};
                licensesUrls = new String[]{"https://www.thunderforest.com", "https://www.openstreetmap.org/about", "https://www.openstreetmap.org/fixthemap"};
                printLicensesBox = new boolean[]{true};

                freeForProUsers = false;
                freeForAdsAndAds = false;

                maxZoomLevel = 20;
                iapSkuName = "sku_thunderforest_online_maps";
                licensesIconsType = 2;
            }
            else if (i == 16) // Thunderforest Outdoors
            {
                // osm, thunderforest.com
                licenseInfo.setSpan(new UnderlineSpan(), 7, 20, 0);
                // Same offsets as entry 13.
                licenseInfo.setSpan(new UnderlineSpan(), 29, 42, 0);
                licenseInfo.setSpan(new UnderlineSpan(), 57, 68, 0);

                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 7, 20, 0);
                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 29, 42, 0);
                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 57, 68, 0);

                // Same mirror layout, with the outdoors path segment.
                urls = new String[]{"https://a.tile.thunderforest.com/outdoors/{z}/{x}/{y}@2x.png?apikey=YOUR_THUNDERFOREST_API_KEY", "https://b.tile.thunderforest.com/outdoors/{z}/{x}/{y}@2x.png?apikey=YOUR_THUNDERFOREST_API_KEY", "https://c.tile.thunderforest.com/outdoors/{z}/{x}/{y}@2x.png?apikey=YOUR_THUNDERFOREST_API_KEY"};
                licensesUrls = new String[]{"https://www.thunderforest.com", "https://www.openstreetmap.org/about", "https://www.openstreetmap.org/fixthemap"};
                printLicensesBox = new boolean[]{true};

                freeForProUsers = false;
                freeForAdsAndAds = false;

                maxZoomLevel = 20;
                iapSkuName = "sku_thunderforest_online_maps";
                licensesIconsType = 2;
            }
            else if (i == 17) // Thunderforest Mobile Atlas
            {
                // osm, thunderforest.com
                licenseInfo.setSpan(new UnderlineSpan(), 7, 20, 0);
                // Same offsets as entry 13.
                licenseInfo.setSpan(new UnderlineSpan(), 29, 42, 0);
                licenseInfo.setSpan(new UnderlineSpan(), 57, 68, 0);

                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 7, 20, 0);
                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 29, 42, 0);
                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 57, 68, 0);

                // Same mirror layout, with the mobile-atlas path segment.
                urls = new String[]{"https://a.tile.thunderforest.com/mobile-atlas/{z}/{x}/{y}@2x.png?apikey=YOUR_THUNDERFOREST_API_KEY", "https://b.tile.thunderforest.com/mobile-atlas/{z}/{x}/{y}@2x.png?apikey=YOUR_THUNDERFOREST_API_KEY", "https://c.tile.thunderforest.com/mobile-atlas/{z}/{x}/{y}@2x.png?apikey=YOUR_THUNDERFOREST_API_KEY"};
                licensesUrls = new String[]{"https://www.thunderforest.com", "https://www.openstreetmap.org/about", "https://www.openstreetmap.org/fixthemap"};
                printLicensesBox = new boolean[]{true};

                freeForProUsers = false;
                freeForAdsAndAds = false;

                maxZoomLevel = 20;
                iapSkuName = "sku_thunderforest_online_maps";
                licensesIconsType = 2;
            }
            else if (i == 18) // Thunderforest Neighbourhood
            {
                // osm, thunderforest.com
                licenseInfo.setSpan(new UnderlineSpan(), 7, 20, 0);
                // Same offsets as entry 13.
                licenseInfo.setSpan(new UnderlineSpan(), 29, 42, 0);
                licenseInfo.setSpan(new UnderlineSpan(), 57, 68, 0);

                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 7, 20, 0);
                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 29, 42, 0);
                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 57, 68, 0);

                // Same mirror layout, with the neighbourhood path segment.
                urls = new String[]{"https://a.tile.thunderforest.com/neighbourhood/{z}/{x}/{y}@2x.png?apikey=YOUR_THUNDERFOREST_API_KEY", "https://b.tile.thunderforest.com/neighbourhood/{z}/{x}/{y}@2x.png?apikey=YOUR_THUNDERFOREST_API_KEY", "https://c.tile.thunderforest.com/neighbourhood/{z}/{x}/{y}@2x.png?apikey=YOUR_THUNDERFOREST_API_KEY"};
                licensesUrls = new String[]{"https://www.thunderforest.com", "https://www.openstreetmap.org/about", "https://www.openstreetmap.org/fixthemap"};
                printLicensesBox = new boolean[]{true};

                maxZoomLevel = 20;

                freeForProUsers = false;
                freeForAdsAndAds = false;

                iapSkuName = "sku_thunderforest_online_maps";
                licensesIconsType = 2;
            }
            else if (i == 19) // Mapy.com Basic
            {
                // mapy.com
                licenseInfo.setSpan(new UnderlineSpan(), 2, 11, 0);

                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 2, 11, 0);

                // Requests 256@2x tiles from one host.
                urls = new String[]{"https://api.mapy.com/v1/maptiles/basic/256@2x/{z}/{x}/{y}?apikey=YOUR_MAPY_API_KEY"};
                licensesUrls = new String[]{"https://api.mapy.com/copyright"};
                printLicensesBox = new boolean[]{true};

                freeForProUsers = false;
                freeForAdsAndAds = false;

                maxZoomLevel = 19;
                // Entries 19 to 21 share this key and the iconRes value below.
                iapSkuName = "sku_mapycz_online_maps";

                iconRes = 2131230996;
                licensesIconsType = 2;
            }
            else if (i == 20) // Mapy.com Outdoor
            {
                // mapy.com
                licenseInfo.setSpan(new UnderlineSpan(), 2, 11, 0);

                // Same range as entry 19.
                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 2, 11, 0);

                // Differs from entry 19 only in the outdoor path segment.
                urls = new String[]{"https://api.mapy.com/v1/maptiles/outdoor/256@2x/{z}/{x}/{y}?apikey=YOUR_MAPY_API_KEY"};
                licensesUrls = new String[]{"https://api.mapy.com/copyright"};
                printLicensesBox = new boolean[]{true};

                freeForProUsers = false;
                freeForAdsAndAds = false;

                maxZoomLevel = 19;
                iapSkuName = "sku_mapycz_online_maps";

                iconRes = 2131230996;
                licensesIconsType = 2;
            }
            else if (i == 21) // Mapy.com Winter
            {
                // mapy.com
                licenseInfo.setSpan(new UnderlineSpan(), 2, 11, 0);

                // Same range as entries 19 and 20.
                licenseInfo.setSpan(new ForegroundColorSpan(getColor(R.attr.link_text_dark)), 2, 11, 0);

                // Requests 256 without the @2x suffix that entries 19 and 20 use.
                urls = new String[]{"https://api.mapy.com/v1/maptiles/winter/256/{z}/{x}/{y}?apikey=YOUR_MAPY_API_KEY"};
                licensesUrls = new String[]{"https://api.mapy.com/copyright"};
                printLicensesBox = new boolean[]{true};

                freeForProUsers = false;
                freeForAdsAndAds = false;

                maxZoomLevel = 19;
                iapSkuName = "sku_mapycz_online_maps";

                iconRes = 2131230996;
                licensesIconsType = 2;
            }
            else
            {
                freeForAdsAndAds = true;
            }

            // Every position adds exactly one provider, including entry 0 with null URLs, so each
            // call grows the list by 22. Position i is passed first, so on a list that started
            // empty each provider's index equals that number. Argument order matters: urls,
            // topoUrls and satUrls are all String[], and freeForAdsAndAds and freeForProUsers are
            // both boolean, so swapping either pair still compiles without error.
            mTMSProviders.add(new TMSProvider(i,
                                                                 urls, // urls
                                                                 topoUrls, // topo urls
                                                                 satUrls,
                                                                 printLicensesBox,
                                                                 freeForAdsAndAds,
                                                                 licenseInfo,
                                                                 iconRes,
        licensesUrls, maxZoomLevel,
        freeForProUsers, "", "", iapSkuName, licensesIconsType));
        }
    }
}
