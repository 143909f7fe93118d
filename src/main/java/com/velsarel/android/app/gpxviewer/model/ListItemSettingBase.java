/*
 * Missing base of ListItemSetting (written for the build): it holds the row's name string id and
 * gives the base answers that ListItemSetting.isEnabled and isChecked start from (enabled, not
 * checked); ListItemSetting then narrows or widens them per preference.
 */
package com.velsarel.android.app.gpxviewer.model;

public abstract class ListItemSettingBase {

    protected int mNameResId;

    public boolean isEnabled() {
        return true;
    }

    public boolean isChecked() {
        return false;
    }
}
