/*
 * Base class for the format parsers driven by TracksFileParserMultiple: subclasses handle element
 * start, end and text events and record open elements in mNodeStack, which stays null for a
 * subclass that never creates it.
 */
package com.velsarel.android.app.gpxviewer.parser;

import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;

import java.util.Stack;

/**
 * Single tracks file parser interface
 */
public abstract class TracksFileParserSingle
{
    protected Stack<String> mNodeStack = null;

    /**
     * Make name lowercase
     *
     * @param node XML node
     */
    public void normalizeName(XMLParser.Node node) {
        // Subclasses call this first so their switch cases can compare against lowercase tag
        // constants; it changes the passed node in place.
        node.mName = node.mName.toLowerCase(AppSettings.LOCALE);
    }

    /**
     * Pop stack nodes
     *
     * @param tracksFile Tracks file
     */
    public void popStackNodes(TracksFile tracksFile) {
        // Ends every element still on the stack, top first, by passing synthetic end nodes to
        // onElementEnd. The loop only terminates if onElementEnd pops whenever the node name
        // equals the top entry, a rule every subclass must keep.
        if (mNodeStack != null) {
            while (mNodeStack.size() > 0) {
                onElementEnd(tracksFile, new XMLParser.Node(mNodeStack.peek()));
            }
        }
    }

    /**
     * Element end handler
     *
     * @param tracksFile Tracks file
     * @param node XML node
     */
    public abstract void onElementEnd(TracksFile tracksFile, XMLParser.Node node);

    /**
     * Element start handler
     *
     * @param tracksFile Tracks file
     * @param node XML node
     */
    public abstract void onElementStart(TracksFile tracksFile, XMLParser.Node node);

    /**
     * Text handler
     *
     * @param tracksFile Tracks file
     * @param text Text data
     */
    public abstract void onText(TracksFile tracksFile, String text);
}
