/*
 * Adds nothing to DatabaseBase, so instances behave exactly like their parent.
 */
package com.velsarel.android.app.gpxviewer.util;

public class Database extends DatabaseBase
{
}
