/*
 * Wraps string building and android.util.Log. newBuilder starts a StringBuilder with a prefix, and
 * logError appends the exception message and logs it at error level under the given tag. Most
 * other methods are plain concatenations that return the joined text or log it as a warning.
 */
package app.logging;

import android.util.Log;

import b.j.c.t;

import org.xmlpull.v1.XmlPullParser;

public class LogHelper
{

    public static String appendValue(t value, StringBuilder builder) {
        builder.append(value.k());
        return builder.toString();
    }

    public static String concatInt(String left, int right) {
        return left + right;
    }

    public static String concatLong(String left, long right, String suffix) {
        return left + right + suffix;
    }

    public static String joinStrings(String left, String right) {
        return left + right;
    }

    public static String joinThree(String first, String second, String third) {
        return first + second + third;
    }

    public static String appendParserPosition(XmlPullParser parser, StringBuilder builder, String suffix) {
        builder.append(parser.getPositionDescription());
        builder.append(suffix);
        return builder.toString();
    }

    public static StringBuilder newBuilder(String prefix) {
        return new StringBuilder().append(prefix);
    }

    /**
     * Appends to the caller's builder, so reusing one builder across calls accumulates earlier
     * messages. A null exception message is appended as "null".
     */
    public static void logError(Exception exception, StringBuilder builder, String tag) {
        builder.append(exception.getMessage());
        Log.e(tag, builder.toString());
    }

    public static void logError(Exception exception, String prefix, String tag) {
        logError(exception, newBuilder(prefix), tag);
    }

    public static void logWarningInt(String prefix, int value, String tag) {
        Log.w(tag, prefix + value);
    }

    /**
     * Like logError, it changes the passed builder before logging it.
     */
    public static void logWarningBuilder(StringBuilder builder, String suffix, String tag) {
        builder.append(suffix);
        Log.w(tag, builder.toString());
    }

    public static void logWarningJoined(String left, String right, String tag) {
        Log.w(tag, left + right);
    }
}
