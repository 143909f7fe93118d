/*
 * Declares no members, so it carries only what Object provides.
 */
package com.velsarel.android.app.gpxviewer.util;

public class DatabaseBase
{
}
