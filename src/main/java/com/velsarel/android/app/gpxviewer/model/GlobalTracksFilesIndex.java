/*
 * Identifies one element inside one loaded tracks file by a pair of indices, and converts it to
 * and from text: the two numbers joined by a hyphen, so it can be stored and parsed back. Equality
 * and hashing both depend only on the two indices, so instances can serve as map or set keys.
 */
package com.velsarel.android.app.gpxviewer.model;

import java.io.Serializable;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class GlobalTracksFilesIndex implements Serializable {

    public int mTracksFileIndex;
    public int mElementIndex;

    public GlobalTracksFilesIndex(int tracksFileIndex, int elementIndex) {
        mTracksFileIndex = tracksFileIndex;
        mElementIndex = elementIndex;
    }

    /**
     * Splits on hyphens and needs exactly two parts, so "3-7" gives (3, 7), while "3-7-1" or a
     * null string gives null, and a non-numeric part is caught and also gives null. A negative
     * index written as "-1-2" splits into three parts and so also parses to null.
     */
    public static GlobalTracksFilesIndex fromString(String globalIndexString) {
        if (globalIndexString != null) {
            String[] arr = globalIndexString.split("-");

            if (arr.length == 2) {
                try {
                    int tracksFileIndex = Integer.parseInt(arr[0]);
                    int elementIndex = Integer.parseInt(arr[1]);

                    return new GlobalTracksFilesIndex(tracksFileIndex, elementIndex);
                } catch (Exception e) {
                    return null;
                }
            }
        }

        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GlobalTracksFilesIndex that = (GlobalTracksFilesIndex) o;
        return mTracksFileIndex == that.mTracksFileIndex &&
                mElementIndex == that.mElementIndex;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(307, 59).append(mTracksFileIndex).append(mElementIndex).toHashCode();
    }

    public boolean isValid() {
        // Zero or above in both parts counts as valid; -1 in either part does not.
        return (mTracksFileIndex > -1) && (mElementIndex > -1);
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append(mTracksFileIndex);
        str.append("-");
        str.append(mElementIndex);

        return str.toString();
    }
}
