/*
 * Reads XML, either plain or as the first .gpx or .kml entry of a zip archive, and reports start
 * tags, end tags and text to caller-set listeners instead of building a tree. A parse call first
 * picks a charset, either by byte-level detection or by a pre-pass that parses with a temporary
 * start listener to read the encoding attribute of the "?xml" header. It then reopens the source
 * with that charset and runs the main loop. The main loop reads 8192-char blocks, cuts each at its
 * last '>' and carries the rest over, strips comments, gathers CDATA, and splits tags into names
 * and attributes through parseAttributes. Listeners, charset and the stop flag live on the
 * EventBased instance and are shared by all its calls, so the pre-pass swaps the listeners out and
 * restores them afterwards.
 */
package com.velsarel.android.app.gpxviewer.parser;

import android.content.Context;

import com.velsarel.android.app.gpxviewer.util.FileSystem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.mozilla.universalchardet.UniversalDetector;

// XML parsing class
public class XMLParser {

    /**
     * Header tag name as this parser produces it: only the leading '<' is cut off, so "<?xml
     * version=...?>" becomes a node named "?xml".
     */
    private static final String TAG_ROOT_XML = "?xml"; // Root XML tag
    /**
     * Compared case-insensitively against attribute names of the "?xml" node.
     */
    private static final String TAG_XML_ATTR_ENCODING = "encoding"; // XML encoding attribute

    /**
     *
     * Parse attributes out of one XML tag
     * Example input: "trkpt lon="14.378521" lat="49.070791""
     *
     */
    private static ArrayList<Attribute> parseAttributes(String tag) {
        // Input is everything from '<' on, with line breaks already turned into spaces, e.g.
        // "<trkpt lon=\"14.37\" lat=\"49.07\">"; the first space cuts off the tag name.
        ArrayList<Attribute> attributes = new ArrayList<>();

        String tagString = tag;

        // Remove tag name
        tagString = tagString.substring(tagString.indexOf(' ') + 1).trim();

        // Trace: after the name the text is lon="14.37" lat="49.07">, the first pass cuts at the
        // space after the closing quote and yields lon=14.37. The second finds no space and cuts
        // at '>', yielding lat=49.07. The third gets an empty string, finds no delimiter and
        // returns.
        while (true) {

            // Searching for the space only after the value's closing quote keeps spaces inside a
            // quoted value from splitting the attribute.
            int attrDelimiter = tagString.indexOf(" ", secondQuoteIndex(tagString, 0));
            attrDelimiter = attrDelimiter == -1
                    ? tagString.indexOf('>')
                    : attrDelimiter;

            if (attrDelimiter == -1) {
                return attributes; // Invalid format
            }

            String singleAttrString = tagString.substring(0, attrDelimiter);

            int nameDelimiterIndex = singleAttrString.indexOf("=");

            // A tag without attributes also ends here: "<trk>" has no space, so the name is not
            // cut off, and "<trk" contains no '=', giving an empty list.
            if (nameDelimiterIndex == -1) {
                return attributes; // Invalid format
            }

            String name = singleAttrString.substring(0, nameDelimiterIndex).trim();
            String value = singleAttrString.substring(nameDelimiterIndex + 1).trim();

            // Remove value delimiter
            int valueDelimiterIndex = value.indexOf("\"");
            // A double quote is preferred; the single quote is used only when the value holds no
            // double quote.
            valueDelimiterIndex = valueDelimiterIndex == -1
                    ? value.indexOf("'") : valueDelimiterIndex;

            if (valueDelimiterIndex != -1) {
                value = value.substring(valueDelimiterIndex + 1);
            }

            valueDelimiterIndex = value.indexOf("\"");
            valueDelimiterIndex = valueDelimiterIndex == -1
                    ? value.indexOf("'") : valueDelimiterIndex;

            if (valueDelimiterIndex != -1) {
                value = value.substring(0, valueDelimiterIndex);
            }

            // Here the index is the closing quote, so a value without one stops parsing and that
            // attribute is not added.
            if (valueDelimiterIndex == -1) {
                return attributes; // Invalid format
            }

            Attribute attr = new Attribute(name, value.trim());

            attributes.add(attr);

            // Skips past the delimiter; when it was '>', what remains is empty or follows the tag,
            // and the next pass returns.
            tagString = tagString.substring(attrDelimiter + 1).trim();
        }

    }

    /**
     *
     * Removes the first CDATA start and end markers, the content is kept
     *
     * Example input: "<![CDATA[Write comment here]]>"
     */
    private static String removeTags(String tagString) {
        String tag = tagString;

        // Example: "<![CDATA[abc]]>" loses the 9-char start marker, giving "abc]]>", then the
        // 3-char end marker found from the same offset, giving "abc". Text before the start marker
        // is kept.
        int offset = tag.indexOf("<![CDATA[");

        // CDATA start
        if (offset > -1) {

            tag = tag.substring(0, offset).concat(tag.substring(offset + 9));

            // CDATA end
            int commentEnd = tag.indexOf("]]>", offset);

            if (commentEnd > -1) {
                tag = tag.substring(0, commentEnd).concat(tag.substring(commentEnd + 3));
            }

        }

        return tag;
    }

    /**
     * Return second quote index
     */
    private static int secondQuoteIndex(String tag, int startIndex) {
        // Finds whichever quote kind comes first from startIndex and returns the next quote of
        // that same kind, i.e. the end of the first quoted value. For a="x y" b='z' the double
        // quote at 2 wins and 6 is returned.
        int doubleQuote = tag.indexOf("\"", startIndex);
        int singleQuote = tag.indexOf("'", startIndex);

        if (doubleQuote > -1 && (doubleQuote < singleQuote || singleQuote == -1)) {
            // Closing double quote
            int firstDoubleQuote = tag.indexOf("\"", doubleQuote + 1);
            // An unmatched quote returns the opening quote's own index.
            return firstDoubleQuote > -1 ? firstDoubleQuote : doubleQuote;

        } else if (singleQuote > -1 && (singleQuote < doubleQuote || doubleQuote == -1)) {
            // Closing single quote
            int firstSingleQuote = tag.indexOf("'", singleQuote + 1);
            return firstSingleQuote > -1 ? firstSingleQuote : singleQuote;
        } else {
            // Not found
            return startIndex;
        }
    }

    /**
     * Holder handed to the listeners: start tags carry name and attributes, end tags carry only
     * the name. This parser fills neither mValue nor mChildren, since text goes to OnTextListener
     * instead.
     */
    public static class Node {
        public String mName;
        public String mValue;
        public ArrayList<Attribute> mAttributes;
        public ArrayList<Node> mChildren;

        public Node(String name) {
            mName = name;
            mValue = "";
            mAttributes = new ArrayList<>();
            mChildren = new ArrayList<>();
        }

        /**
         * The given list is stored as is, so the node and the caller share it.
         */
        public Node(String name, ArrayList<Attribute> attributes) {
            mName = name;
            mValue = "";
            mAttributes = attributes;
            mChildren = new ArrayList<>();
        }

        public Node(String name, ArrayList<Attribute> attributes, ArrayList<Node> children) {
            mName = name;
            mValue = "";
            mAttributes = attributes;
            mChildren = children;
        }
    }

    public static class Attribute {
        public String mName;
        public String mValue;

        public Attribute(String name, String value) {
            mName = name;
            mValue = value;
        }
    }

    /**
     * Push parser: the caller sets listeners and calls parse, and each tag or text run triggers a
     * callback while reading.
     */
    public static class EventBased {

        private OnElementStartListener mOnElementStartListener;
        private OnElementEndListener mOnElementEndListener;
        private OnTextListener mOnTextListener;

        private String mCharset;

        /**
         * Checked only at the top of the outer read loop, so a stop requested inside a listener
         * takes effect after the current block's tags have all been reported.
         */
        private boolean mStopParsing;

        public EventBased() {
            mOnElementStartListener = null;
            mOnElementEndListener = null;
            mOnTextListener = null;
            mCharset = null;
            mStopParsing = false;
        }

        public void setOnElementStartListener(OnElementStartListener listener) {
            mOnElementStartListener = listener;
        }

        public void setOnElementEndListener(OnElementEndListener listener) {
            mOnElementEndListener = listener;
        }

        public void setOnTextListener(OnTextListener listener) {
            mOnTextListener = listener;
        }

        public boolean isStopParsing() {
            return mStopParsing;
        }

        public void stopParsing() {
            mStopParsing = true;
        }

        // Detects charset
        private String detectCharset(InputStream inputStream) {
            // Consumes and closes the stream it is given, so callers open a fresh stream for the
            // actual parse.
            mCharset = null;

            try {
                byte[] buffer = new byte[4096];
                int len;
                UniversalDetector detector = new UniversalDetector(null);
                // Reading stops at end of stream or once the detector reports it is done.
                while ((len = inputStream.read(buffer)) > 0 && !detector.isDone()) {
                    detector.handleData(buffer, 0, len);
                }

                // Finish detection after all data was read
                detector.dataEnd();

                mCharset = detector.getDetectedCharset();

            } catch (Exception e) {
                // Charset detect error
            }

            // Covers both an undetected charset and a detection exception, so this method never
            // returns null.
            if (mCharset == null) {
                mCharset = "UTF-8"; // Common charset
            }

            try {
                inputStream.close();
            } catch (Exception e) {}

            return mCharset;
        }

        // Find specified charset in XML header
        private String findSpecifiedCharset(InputStream inputStream) {
            // Reset so a charset from an earlier call is not returned when this source has no
            // encoding attribute.
            mCharset = null;

            // parse reads the listener fields directly, so the caller's listeners are saved here,
            // replaced for the pre-pass and put back after it.
            OnElementStartListener startListener = mOnElementStartListener;
            OnElementEndListener endListener = mOnElementEndListener;
            OnTextListener textListener = mOnTextListener;

            // On the "?xml" node, takes the encoding value and requests a stop so the rest of the
            // file is not parsed just to find the header.
            mOnElementStartListener = new OnElementStartListener() {
                @Override
                public void onElementStart(Node node) {
                    if (node.mName.equalsIgnoreCase(TAG_ROOT_XML)) {
                        // Root XML tag - encoding is stored in attributes
                        for (int ai = 0; ai < node.mAttributes.size(); ++ai) {
                            Attribute attr = node.mAttributes.get(ai);
                            // Find encoding attribute
                            if (attr.mName.equalsIgnoreCase(TAG_XML_ATTR_ENCODING)) {
                                mCharset = attr.mValue;
                                stopParsing();
                            }
                        }
                    }
                }
            };
            mOnElementEndListener = null;
            mOnTextListener = null;

            // Uses the platform default charset, since the real one is not known yet.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            try {
                parse(reader);
            } catch (Exception e) {
                try {
                    reader.close(); // Failed to parse
                } catch (Exception ex) {}
            }

            // Clears the stop set by the header listener; parse also resets it when it starts.
            mStopParsing = false;

            // Restore listeners back
            mOnElementStartListener = startListener;
            mOnElementEndListener = endListener;
            mOnTextListener = textListener;

            try {
                inputStream.close();
            } catch (Exception e) {}
            return mCharset;
        }

        // Parse stream
        public boolean parse(BufferedReader reader) throws IOException {
            // Clears a stop left from an earlier parse on this instance.
            mStopParsing = false; // Reset if reusing

            // Holds data whose last '<' has no '>' yet, until later data completes the tag.
            StringBuilder tag = new StringBuilder(); // Unfinished tag data
            // Collects CDATA fragments split at '>' characters until a fragment with "]]>"
            // arrives.
            StringBuilder cdata = new StringBuilder();
            char buffer[] = new char[8192];
            StringBuilder nodeBuffer = new StringBuilder();

            boolean xmlComment = false;
            boolean cdataComment = false;

            // Despite its name, carries text after a block's last '>' into the next iteration.
            String cdataParsedLine = "";
            String childAppendedData = "";
            String parsedLine = "";

            int read;

            // Keeps looping while new chars arrive or carried data is left, so a tail without '>'
            // is still prepended to the next read.
            while (((read = reader.read(buffer)) > 0 || cdataParsedLine.length() > 0) && !mStopParsing) {
                // cdataParsedLine is some remaining data from previous while

                // Parse XML
                nodeBuffer.append(cdataParsedLine);
                if (read > 0) {
                    // A short read copies only the chars just read, so stale chars from an
                    // earlier, longer read are not appended.
                    if (read == 8192) {
                        nodeBuffer.append(buffer); // Full read
                    } else {
                        // Last part read
                        nodeBuffer.append(Arrays.copyOf(buffer, read));
                    }
                }
                parsedLine = nodeBuffer.toString();
                nodeBuffer.setLength(0);

                // Read last sign '>' if not, save remaining data for next loop
                int lastElementSignIndex = parsedLine.lastIndexOf('>', parsedLine.length() - 1);

                if (lastElementSignIndex > -1) {
                    cdataParsedLine = lastElementSignIndex + 1 < parsedLine.length()
                            ? parsedLine.substring(lastElementSignIndex + 1) : "";
                    // Now parsedLine is our line to parse
                    parsedLine = parsedLine.substring(0, lastElementSignIndex + 1);
                } else {
                    // With no '>' at all, the whole text is carried. At end of stream the carry is
                    // cleared, and parsedLine, still holding that text, is reported as text after
                    // the loop.
                    cdataParsedLine = read > 0 ? parsedLine : "";
                    continue;
                }

                // childAppendedData is the working text; each pass consumes parsedLine and sets it
                // to nextLine, which is "", so passes continue only while working text is left
                // over.
                while (parsedLine.length() > 0 || childAppendedData.length() > 0) {

                    String nextLine;
                    if (parsedLine.length() > 0) {
                        nextLine = "";
                    } else {
                        // Set to null not to be attached again
                        nextLine = parsedLine;
                        parsedLine = null;
                    }

                    // Attach remaining data
                    if (childAppendedData.length() > 0) {
                        if (parsedLine != null) {
                            // Attach new part
                            childAppendedData = childAppendedData.concat(parsedLine);
                        }
                    } else {
                        childAppendedData = parsedLine;
                    }

                    // Text before comment start
                    String fontToRemoveToCdataComment = "";
                    // Text before a comment start is kept in fontToRemoveToCdataComment, and the
                    // comment itself is cut out below.
                    int start_tag = childAppendedData.indexOf("<!--");

                    if (start_tag > -1) {
                        xmlComment = true;
                        fontToRemoveToCdataComment = childAppendedData.substring(0, start_tag);
                    }

                    // Find end tag of comment
                    if (xmlComment) {
                        // Searches from the comment start, or from 0 when the comment began in an
                        // earlier pass.
                        int cdataEndTagIndex = childAppendedData.indexOf("-->",
                                (start_tag > -1 ? start_tag : 0));

                        if (cdataEndTagIndex > -1) {
                            // Example: "a<!--x-->b" becomes "ab"; the continue re-scans it for
                            // further comments.
                            childAppendedData = fontToRemoveToCdataComment
                                    .concat(childAppendedData.substring(cdataEndTagIndex + 3));
                            parsedLine = nextLine;
                            xmlComment = false;
                            continue;
                        }
                    }

                    // Drop comment data
                    if (xmlComment) {
                        // While the comment is open, the data is dropped and xmlComment stays set,
                        // so later data is scanned for "-->". Text before a comment starting in
                        // this pass is kept like an unfinished tag and parsed once the comment
                        // ends.
                        parsedLine = nextLine;
                        tag.append(fontToRemoveToCdataComment);
                        childAppendedData = "";
                        continue;
                    }

                    // Check for tag in this part, otherwise keep the data for later
                    if (childAppendedData.indexOf('>',
                            childAppendedData.lastIndexOf('<', childAppendedData.length() - 1)) == -1) {
                        tag.append(childAppendedData);
                        childAppendedData = "";
                        parsedLine = nextLine;
                        continue;
                    }

                    // Flush kept data to read full tags
                    if (tag.length() > 0) {
                        // Prepends the kept partial tag so the completed tag is parsed in one
                        // piece.
                        tag.append(childAppendedData);
                        childAppendedData = tag.toString();
                        tag.setLength(0);
                    }

                    // Read all tags from line
                    int tagStartIndex;
                    int tagEndIndex;
                    String tagFragment;
                    Node currentElement;

                    // Each fragment runs up to and including the next '>', e.g. "text<a x='1'>";
                    // text before its '<' is reported separately.
                    while ((tagEndIndex = childAppendedData.indexOf('>')) != -1) {

                        ++tagEndIndex; // Because of substring method which is end index exclusive

                        tagFragment = childAppendedData.substring(0, tagEndIndex);
                        childAppendedData = childAppendedData.substring(tagEndIndex);

                        // Keep CDATA content untrimmed
                        if (!cdataComment) tagFragment = tagFragment.trim();

                        // CDATA start in this fragment of line
                        if (tagFragment.toLowerCase(Locale.ENGLISH).contains("<![cdata[")) {
                            cdataComment = true;
                        }

                        // End of CDATA
                        if (tagFragment.contains("]]>")) {
                            // Append
                            cdata.append(tagFragment);

                            // Parse and reset
                            String cdataLine = cdata.toString();
                            cdata.setLength(0);

                            cdataLine = removeTags(cdataLine);
                            if (cdataLine.length() > 0) {
                                String s = String.copyValueOf(cdataLine.toCharArray());
                                mOnTextListener.onText(s); // New part read
                            }

                            cdataComment = false;
                            continue;
                        }

                        // For multi-line
                        if (cdataComment) {
                            cdata.append(tagFragment);
                            continue;
                        }

                        // A fragment without '<' gets index 0, so no preceding text is reported
                        // for it.
                        tagStartIndex = tagFragment.indexOf("<");
                        tagStartIndex = tagStartIndex == -1 ? 0 : tagStartIndex;

                        // Text before tag - add it to value
                        if (tagStartIndex > 0) {
                            String value = tagFragment.substring(0, tagStartIndex);

                            if (value.length() > 0) {
                                mOnTextListener.onText(String.copyValueOf(value.toCharArray()));
                            }
                        }

                        // This is start tag
                        if (tagFragment.length() >= 2 && tagFragment.substring(tagStartIndex, tagStartIndex + 1)
                                .equals("<")
                                && !(tagFragment.substring(tagStartIndex, tagStartIndex + 2).equals("</")
                                || tagFragment.substring(tagStartIndex, tagStartIndex + 2).equals("<!"))) {

                            // End of tag name
                            tagEndIndex = tagFragment.indexOf(' ', tagStartIndex);

                            if (tagEndIndex == -1) {
                                tagEndIndex = tagFragment.indexOf('\n', tagStartIndex);
                                if (tagEndIndex == -1) {
                                    tagEndIndex = tagFragment.indexOf('\r', tagStartIndex);
                                    if (tagEndIndex == -1) {
                                        tagEndIndex = tagFragment.indexOf('/', tagStartIndex);
                                        int closeIndex = tagFragment.indexOf('>');
                                        if (tagEndIndex <= -1 || tagEndIndex >= closeIndex) {
                                            tagEndIndex = closeIndex;
                                        }
                                    }
                                }
                            } else {
                                // Even with a space present, an earlier line break ends the name,
                                // as in "<trkpt\nlat=\"1\">".
                                int newLineIndex = tagFragment.indexOf('\n', tagStartIndex);
                                if (newLineIndex == -1) {
                                    newLineIndex = tagFragment.indexOf('\r', tagStartIndex);
                                }
                                if (newLineIndex > -1 && newLineIndex < tagEndIndex) {
                                    tagEndIndex = newLineIndex;
                                }
                            }

                            String nodeName = tagFragment.substring(tagStartIndex + 1, tagEndIndex).trim();

                            // Replace line breaks so attributes can be split by spaces
                            ArrayList<Attribute> attributes = parseAttributes(String.copyValueOf(tagFragment.substring(tagStartIndex)
                                    .replace("\n", " ").replace("\r", " ").toCharArray()));

                            Node element = new Node(String.copyValueOf(nodeName.toCharArray()), attributes);

                            currentElement = element;
                            if (mOnElementStartListener != null) {
                                mOnElementStartListener.onElementStart(currentElement);
                            }
                        }

                        // It is END tag
                        if (tagFragment.length() >= 2 && (tagFragment.substring(tagStartIndex,
                                tagStartIndex + 2).equals("</") ||
                                tagFragment.substring(tagFragment.length() - 2).equals("/>"))) {

                            String nodeName = "";

                            // Closing tag
                            if (tagFragment.substring(tagStartIndex,
                                    tagStartIndex + 2).equals("</")) {
                                nodeName =
                                        tagFragment.substring(tagStartIndex + 2, tagFragment.indexOf('>')).trim();

                                // There is no attribute!!!

                            } else if (tagFragment.substring(tagFragment.length() - 2).equals("/>")) {
                                // The self-closing name ends at the first space, else newline,
                                // else carriage return, else '/'; "<a x=\"1\"/>" gives "a" and
                                // "<br/>" gives "br".
                                tagEndIndex = tagFragment.indexOf(' ', tagStartIndex);
                                tagEndIndex = tagEndIndex == -1 ?
                                        tagFragment.indexOf('\n', tagStartIndex) == -1 ?
                                                tagFragment.indexOf('\r', tagStartIndex) == -1 ?
                                                        tagFragment.indexOf('/', tagStartIndex)
                                                        : tagFragment.indexOf('\r', tagStartIndex)
                                                : tagFragment.indexOf('\n', tagStartIndex)
                                        : tagEndIndex;

                                nodeName = tagFragment.substring(tagStartIndex + 1, tagEndIndex).trim();
                            }

                            // End nodes always carry an empty attribute list.
                            Node element = new Node(String.copyValueOf(nodeName.toCharArray()), new ArrayList<Attribute>());

                            currentElement = element;
                            if (mOnElementEndListener != null) {
                                mOnElementEndListener.onElementEnd(currentElement);
                            }
                        }

                    }

                    parsedLine = nextLine;
                }
            }

            // Remaining text
            if (parsedLine.length() > 0) {
                mOnTextListener.onText(parsedLine);
            }

            // Returns true whenever no exception was thrown; read errors propagate to the caller.
            return true; // If not failed
        }

        /**
         * Returns false when the file is missing or anything fails; listener callbacks run
         * synchronously during the call.
         */
        public boolean parse(File file, boolean compressed, boolean autoDetectCharset) {
            BufferedReader reader = null;
            ZipFile zipFile = null;

            try {
                if (!file.exists()) return false;

                try {
                    if (!compressed) {
                        if (autoDetectCharset) {
                            // The pre-pass gets its own stream, which the helper closes; a third
                            // stream is then opened for the real parse with mCharset.
                            detectCharset(new FileInputStream(file));
                        } else {
                            findSpecifiedCharset(new FileInputStream(file));
                        }
                        Charset charset = Charset.forName(mCharset);
                        reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset));
                    } else {
                        // Uses the first entry whose extension is .gpx or .kml, ignoring case.
                        // Each pre-pass and parse gets a fresh entry stream from ZipFile. With no
                        // such entry, reader stays null, parse throws and false is returned.
                        zipFile = new ZipFile(file);
                        Enumeration<? extends ZipEntry> enumeration = zipFile.entries();
                        while (enumeration.hasMoreElements()) {
                            ZipEntry entry = null;
                            try {
                                // An entry that cannot be fetched is skipped.
                                entry = enumeration.nextElement();
                            } catch (Exception e) {}
                            if (entry == null) continue;

                            String ext = FileSystem.getFileExtension(entry.getName());
                            if (ext.equalsIgnoreCase(".gpx") ||
                                    ext.equalsIgnoreCase(".kml")) {

                                if (autoDetectCharset) {
                                    detectCharset(zipFile.getInputStream(entry));
                                } else {
                                    findSpecifiedCharset(zipFile.getInputStream(entry));
                                }
                                reader = new BufferedReader(new InputStreamReader(zipFile.getInputStream(entry), mCharset));

                                break; // First gpx or kml file in zip
                            }
                        }
                    }

                    return parse(reader);
                } catch (Exception e) {
                    return false;
                }

            } finally {
                // Both are closed on every exit path, including the early return for a missing
                // file.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception ex) {}
                }
                if (zipFile != null) {
                    try {
                        zipFile.close();
                    } catch (Exception ex) {}
                }
            }
        }

        /**
         * Same contract as the file variant, but a ZipInputStream reads forward only and cannot
         * reopen one entry, so a zipped source is opened twice: once to find the entry and its
         * charset, once to parse.
         */
        public boolean parse(Context context, String uriString, boolean compressed, boolean autoDetectCharset) {
            BufferedReader reader = null;
            ZipInputStream inputStream = null;

            try {
                try {
                    if (!compressed) {
                        if (autoDetectCharset) {
                            detectCharset(FileSystem.getInputStreamFromUriString(context, uriString));
                        } else {
                            findSpecifiedCharset(FileSystem.getInputStreamFromUriString(context, uriString));
                        }
                        Charset charset = Charset.forName(mCharset);
                        reader = new BufferedReader(new InputStreamReader(FileSystem.getInputStreamFromUriString(context, uriString), charset));
                    } else {
                        inputStream = new ZipInputStream(FileSystem.getInputStreamFromUriString(context, uriString));
                        ZipEntry entry;
                        // Index of the first gpx or kml entry, its charset is read on the way
                        int mainFileToParse = 0;
                        while ((entry = inputStream.getNextEntry()) != null) {
                            String ext = FileSystem.getFileExtension(entry.getName());
                            if (!ext.equalsIgnoreCase(".gpx") && !ext.equalsIgnoreCase(".kml")) {
                                ++mainFileToParse;
                                continue;
                            }
                            if (autoDetectCharset) {
                                // The helper reads the current entry and then closes the whole
                                // ZipInputStream, which is why the archive is reopened below.
                                detectCharset(inputStream);
                            } else {
                                findSpecifiedCharset(inputStream);
                            }
                            break;
                        }

                        try {
                            inputStream.close();
                        } catch (Exception ex) {}

                        // Stream can not be rewound, open it again
                        inputStream = new ZipInputStream(FileSystem.getInputStreamFromUriString(context, uriString));
                        int currentEntry = 0;
                        while ((entry = inputStream.getNextEntry()) != null) {
                            String ext = FileSystem.getFileExtension(entry.getName());
                            // Stops at the same position found in the first pass. With no matching
                            // entry, reader stays null and false is returned.
                            if ((ext.equalsIgnoreCase(".gpx") || ext.equalsIgnoreCase(".kml"))
                                    && currentEntry == mainFileToParse) {
                                // Wraps the zip stream positioned at this entry, so reading ends
                                // at the entry's end.
                                reader = new BufferedReader(new InputStreamReader(inputStream, mCharset));
                                break;
                            }
                            ++currentEntry;
                        }
                    }

                    return parse(reader);
                } catch (Exception e) {
                    return false;
                }

            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception ex) {}
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception ex) {}
                }
            }
        }

        // Interface definitions

        public interface OnElementStartListener {
            /**
             * Called for each start tag, including the "?xml" header, with name and parsed
             * attributes.
             */
            void onElementStart(Node element);
        }

        public interface OnElementEndListener {
            /**
             * Called for closing and self-closing tags; the node has the name and an empty
             * attribute list.
             */
            void onElementEnd(Node element);
        }

        public interface OnTextListener {
            /**
             * Called for each text run before a tag, for each completed CDATA section, and for
             * leftover text when the stream ends.
             */
            void onText(String text);
        }

    }

}
