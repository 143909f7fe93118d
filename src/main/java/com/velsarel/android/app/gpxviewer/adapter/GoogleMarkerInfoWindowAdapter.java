/*
 * Supplies the content view for a map marker's info window. One popup view is inflated in the
 * constructor and refilled for each marker. getInfoContents sets the title with its leading number
 * removed and, when present and different, the snippet rendered from HTML. It returns null when
 * the marker wrapper reports that no window can be shown. getInfoWindow always returns null.
 */
package com.velsarel.android.app.gpxviewer.adapter;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.util.Text;
import com.velsarel.android.app.gpxviewer.wrapper.GoogleMarkerWrapper;

import org.apache.commons.text.StringEscapeUtils;

public class GoogleMarkerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    private View mPopup = null;
    private LinearLayout mLinearLayout = null; //used as the root when inflating mPopup

    public GoogleMarkerInfoWindowAdapter(Activity activity) {
        mLinearLayout = new LinearLayout(activity);

        LayoutInflater inflater = activity.getLayoutInflater();
        // Given a root and no attach flag, inflate attaches the layout to mLinearLayout and
        // returns that root, so mPopup is the LinearLayout that holds the content.
        mPopup = inflater.inflate(R.layout.layout_marker_info_window_content, mLinearLayout);
    }

    public View getInfoContents(Marker marker) {
        if (new GoogleMarkerWrapper(marker).canShowInfoWindow()) {
            String title = marker.getTitle();
            title = Text.removeBeginningNumberFromTitle(title);

            TextView titleTextView = mPopup.findViewById(R.id.title);
            titleTextView.setText(title);
            titleTextView.setVisibility(View.VISIBLE);

            //Adding snippet
            TextView snippetView = mPopup.findViewById(R.id.snippet);
            String snippet = marker.getSnippet();
            // The snippet is compared with the title after the leading number is removed, so a
            // snippet equal to the shown title is hidden. Otherwise image tags are stripped and
            // entities are unescaped twice, so double-encoded text such as &amp;lt; becomes <. The
            // result is then parsed as HTML in legacy mode and trimmed.
            if (snippet != null && !snippet.equals("") && !snippet.equals(title)) {
                //Removing HTML tags
                snippetView.setText(Text.trim(Html.fromHtml(StringEscapeUtils.unescapeHtml4(StringEscapeUtils.unescapeHtml4(Text.removeImgFromHTML(snippet))), Html.FROM_HTML_MODE_LEGACY)));
                snippetView.setVisibility(View.VISIBLE);
            } else {
                snippetView.setVisibility(View.GONE);
            }

            return mPopup;
        } else {
            return null;
        }
    }

    public View getInfoWindow(Marker marker) {
        return null;
    }
}
