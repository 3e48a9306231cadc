/*
 * Orders FeatureInfo entries so that every unnamed OpenGL ES entry sorts before every named one.
 * Named entries compare by name, ignoring case. Unnamed entries compare by their GL ES version
 * string with the flags appended.
 */
package com.teldelio.isa;

import android.content.pm.FeatureInfo;

import java.util.Comparator;

final class FeatureComparator implements Comparator {
    public int compareFeatures(FeatureInfo lhs, FeatureInfo rhs) {
        int result = 0;

        if (lhs.name == null || rhs.name == null) {
            // One or both of the elements is an OpenGL ES <feature> entry without a name.
            if (lhs.name != null) {
                result = 1;
            } else if (rhs.name != null) {
                result = -1;
            } else {
                // String concatenation joins the two values, so version "2.0" with flags 1 becomes
                // "2.01", and those strings are compared.
                result = String.CASE_INSENSITIVE_ORDER.compare(
                    lhs.getGlEsVersion() + lhs.flags,
                    rhs.getGlEsVersion() + rhs.flags);
            }
        } else {
            result = String.CASE_INSENSITIVE_ORDER.compare(lhs.name, rhs.name);
        }

        return result;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        // An argument that is not a FeatureInfo throws ClassCastException.
        return compareFeatures((FeatureInfo) lhs, (FeatureInfo) rhs);
    }
}
