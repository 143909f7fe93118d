/*
 * Holds one WMS server's settings together with its parsed service, capability and layer tree, and
 * turns the user's layer selection into the LAYERS and STYLES request values. Each Layer may nest
 * child layers. getLayersString and getStylesString walk the tree the same way, so the two
 * generated lists have the same number of entries in the same order. generateLayersString and
 * generateStylesString store the joined results in mLayers and mStyles, which WMSTileProvider puts
 * into GetMap URLs along with mFormat, mSize, mCrs and mTransparent. The setters return this so
 * they can be chained, and clear resets everything before new data is parsed.
 */
package com.velsarel.android.app.gpxviewer.model;

import com.velsarel.android.app.gpxviewer.preference.AppSettings;

import java.util.ArrayList;

/**
 * WMS data source with its service, capability and layer information.
 */
public class WMSProvider implements Comparable<WMSProvider>
{
    /**
     * -1 marks a provider with no id assigned; clear restores it.
     */
    public int mId = -1;

    public String mUrl = "";
    public String mCrs = "";
    public String mLayers = "";
    public String mStyles = "";
    /**
     * Kept as the text "true" or "false" because it goes into the request URL as is;
     * transparent(boolean) writes it.
     */
    public String mTransparent = "true";
    public String mFormat = "";
    /**
     * Decimal text used as both tile width and height. WMSTileProvider parses it with
     * Integer.parseInt, so it must be numeric before a tile provider is built.
     */
    public String mSize = "";

    public Service mService = new Service();
    public Capability mCapability = new Capability();
    public ArrayList<Layer> mLayersList = new ArrayList<>();


    public static class Service
    {
        public String mUrl = "";
        public String mName = "";
        public String mTitle = "";
        public String mDescription = "";
        public String mContactPerson = "";
        public String mContactOrganization = "";
        public String mContactAddress = "";
        public String mContactZip = "";
        public String mContactCity = "";
        public String mContactState = "";
        public String mContactCountry = "";
        public String mContactPhone = "";
        public String mContactEmail = "";
        public String mAccessConstraints = "";
        public String mFees = "";
        public String mMaxWidth = "";
        public String mMaxHeight = "";
        public String mUsername = "";
        public String mPassword = "";
    }


    public static class Capability
    {
        /**
         * Base address for GetMap requests. WMSTileProvider appends its query to it, after "&"
         * when this address already contains "?".
         */
        public String mUrl = "";
        public ArrayList<String> mFormats = new ArrayList<>();
    }


    public static class Layer
    {
        public String mName = "";
        public String mTitle = "";
        public String mDescription = "";
        public boolean mTransparent = true;
        /**
         * Selection flag read by getLayersString and getStylesString; an unchecked leaf adds
         * nothing to either list.
         */
        public boolean mChecked = false;

        public ArrayList<String> mProjections = new ArrayList<>();
        public ArrayList<Layer> mLayersList = new ArrayList<>();


        /*
         * A layer can have multiple child layers. If the layer and all its child layers
         * are checked, they are requested by the layer's own name only.
         */
        public String getLayersString()
        {
            // indicates whether all nested layers are checked (can be requested)
            boolean nestedChecked = true;
            String layersString = "";

            // Example: parent "A" has checked leaves "B" and "C". Each leaf returns its own name
            // and the loop builds "B,C", but because both are checked and A is named, A returns
            // "A" alone. If C is unchecked, it returns "", nestedChecked becomes false, and A
            // returns "B".
            for (int i = 0; i < mLayersList.size(); i++)
            {
                if (!mLayersList.get(i).mChecked)
                {
                    nestedChecked = false;
                }

                String s = mLayersList.get(i).getLayersString();

                if (!s.equals(""))
                {
                    if (!layersString.equals(""))
                        layersString += ("," + s);
                    else
                        layersString = s;
                }
            }

            // layers can be requested as a group of layers, only if current and all nested layers are checked
            // and current layer has valid ID
            if (nestedChecked && (mLayersList.size() > 0 || mChecked) && (mName != null && !mName.equals("")))
                layersString = mName;

            // A named parent collapses to its own name when all direct children are checked, even
            // if its own mChecked is false. Only direct children's mChecked is tested, and a
            // childless layer needs its own mChecked.
            return layersString;
        }


        public String getStylesString()
        {
            // indicates whether all nested layers are checked (can be requested)
            boolean nestedChecked = true;
            String stylesString = "";

            // default for the current layer
            String defaultLayerStyle = "default";

            // Mirrors getLayersString step for step, so each layer name there pairs with one entry
            // here: every checked leaf or collapsed group contributes "default". For parent A with
            // checked leaves B and C the result is "default", matching "A".
            for (int i = 0; i < mLayersList.size(); i++)
            {
                if (!mLayersList.get(i).mChecked)
                {
                    nestedChecked = false;
                }

                String s = mLayersList.get(i).getStylesString();

                if (!s.equals(""))
                {
                    if (!stylesString.equals(""))
                        stylesString += ("," + s);
                    else
                        stylesString = s;
                }
            }

            // layers can be requested as a group of layers, only if current and all nested layers are checked
            // and current layer has valid name
            if (nestedChecked && (mLayersList.size() > 0 || mChecked) && (mName != null && !mName.equals("")))
                stylesString = defaultLayerStyle;

            return stylesString;
        }


        /**
         * Returns a list of all nested layers of the current layer that have a name.
         */
        public ArrayList<Layer> getRequestableLayersList()
        {
            // Depth-first: each named child comes before its own named descendants, and unnamed
            // layers are left out but still searched.
            ArrayList<Layer> requestableLayers = new ArrayList<>();

            // add to the resulting list any valid layer and its nested layers
            for (int i = 0; i < mLayersList.size(); i++)
            {
                if (!mLayersList.get(i).mName.equals(""))
                    requestableLayers.add(mLayersList.get(i));

                requestableLayers.addAll(mLayersList.get(i).getRequestableLayersList());
            }

            return requestableLayers;
        }
    }


    /**
     * Clear all values and data to their defaults, so the object is prepared to accept new data.
     */
    public void clear()
    {
        // New Service, Capability and list objects are created rather than emptied, so code still
        // holding the old ones keeps their contents.
        mId = -1;

        mUrl = "";
        mCrs = "";
        mLayers = "";
        mStyles = "";
        mTransparent = "true";
        mFormat = "";
        mSize = "";

        mService = new Service();
        mCapability = new Capability();
        mLayersList = new ArrayList<>();
    }


    /**
     * Compares two providers based on their service titles, ignoring case.
     *
     * @param other Other provider to compare against.
     * @return 0 if titles are equal,
     * positive integer if left object's title is greater and
     * negative integer if left object's title is less.
     */
    @Override
    public int compareTo(WMSProvider other)
    {
        // Lower-casing both titles with AppSettings.LOCALE makes the sort order ignore case under
        // that locale's case rules.
        return this.mService.mTitle.toLowerCase(AppSettings.LOCALE).compareTo(other.mService.mTitle.toLowerCase(AppSettings.LOCALE));
    }


    /**
     * Sets the crs of the data source.
     * 
     * @param crs The name of WMS crs.
     * @return Returns this object.
     */
    public WMSProvider crs(String crs)
    {
        this.mCrs = crs;
        return this;
    }


    /**
     * Sets the data source format to request image from.
     * 
     * @param format The format for WMS data source.
     * @return Returns this object.
     */
    public WMSProvider format(String format)
    {
        this.mFormat = format;
        return this;
    }


    /**
     * Generate a string of comma separated layers names for the current provider, that will be
     * used as the LAYERS parameter when requesting a WMS image.
     */
    public void generateLayersString()
    {
        // Only top-level layers are visited here, and each one's getLayersString covers its
        // subtree. Empty results are skipped so no stray commas appear; for example, top layers
        // giving "A" and "" produce "A".
        mLayers = "";

        for (int i = 0; i < mLayersList.size(); i++)
        {
            String s = mLayersList.get(i).getLayersString();

            if (!s.equals(""))
            {
                if (!mLayers.equals(""))
                    mLayers += (","+ s);
                else
                    mLayers = s;
            }
        }
    }


    /**
     * Generate a string of comma separated styles for the current provider
     * and generated layers that will be used as the STYLES parameter when requesting a WMS image.
     */
    public void generateStylesString()
    {
        // Uses the same traversal as generateLayersString so that mStyles has one entry per
        // mLayers entry; call both after the selection changes.
        mStyles = "";

        for (int i = 0; i < mLayersList.size(); i++)
        {
            String s = mLayersList.get(i).getStylesString();

            if (!s.equals(""))
            {
                if (!mStyles.equals(""))
                    mStyles += (","+ s);
                else
                    mStyles = s;
            }
        }
    }


    /**
     * Returns a list of requestable layers of the current provider.
     */
    public ArrayList<Layer> getRequestableLayersList()
    {
        ArrayList<Layer> requestableLayers = new ArrayList<>();

        for (int i = 0; i < mLayersList.size(); i++)
        {
            // add any layer that has a valid name
            if (!mLayersList.get(i).mName.equals(""))
                requestableLayers.add(mLayersList.get(i));

            // get list of all valid nested layers
            requestableLayers.addAll(mLayersList.get(i).getRequestableLayersList());
        }

        return requestableLayers;
    }


    /**
     * Returns whether a provider has any transparent layers in the requestable layers list.
     */
    public boolean hasRequestableTransparentLayer()
    {
        // Named layers at every depth are checked, but an unnamed transparent group does not
        // count.
        ArrayList<Layer> transparentLayers = getRequestableLayersList();

        for (int i = 0; i < transparentLayers.size(); i++)
        {
            if (transparentLayers.get(i).mTransparent)
                return true;
        }

        return false;
    }


    /**
     * Sets the provider data source URL.
     * 
     * @param url The WMS service URL
     * @return Returns this object.
     */
    public WMSProvider url(String url)
    {
        this.mUrl = url;
        return this;
    }


    /**
     * Set LAYERS parameters to enable request image.
     * 
     * @param layers The name of layers.
     * @return Returns this object.
     */
    public WMSProvider layers(String layers)
    {
        this.mLayers = layers;
        return this;
    }


    /**
     * Set STYLES parameters to enable request image.
     *
     * @param styles The name of styles.
     * @return Returns this object.
     */
    public WMSProvider styles(String styles)
    {
        this.mStyles = styles;
        return this;
    }


    /**
     * Sets the size of image for loading. The app need to receive a square image.
     *
     * @param size The dimension of square image.
     * @return Returns this object.
     */
    public WMSProvider size(int size)
    {
        // One value serves as both width and height; for example, size(256) stores "256".
        this.mSize = Integer.toString(size);
        return this;
    }


    /**
     * Enable transparency in provider image.
     *
     * @param transparent Whether image must be transparent.
     * @return Returns this object.
     */
    public WMSProvider transparent (boolean transparent)
    {
        this.mTransparent = Boolean.toString(transparent);
        return this;
    }


    /**
     * Checks if the provider has been correctly parsed so that the selected layer can be requested.
     * It should have layers, image format and image size set.
     *
     * @return Whether provider has been correctly parsed.
     */
    public boolean isCorrectlySet()
    {
        // mLayers stays empty until generateLayersString or layers() fills it. A non-empty mSize
        // is also what WMSTileProvider's Integer.parseInt needs.
        return (!mLayers.equals("") && !mFormat.equals("") && !mSize.equals(""));
    }
}
