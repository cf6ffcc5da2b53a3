/*
 * Static helpers for null-tolerant string handling: parsing numbers and booleans with a fallback,
 * treating null, empty and "N/A" as absent, quote escaping, URL encoding, joining values with a
 * delimiter, and adding a scheme to URLs. The methods share no state; concatAndIgnoreNull,
 * equalsButNonNull and isValidURL delegate to concat, equals and isNullOrEmptyOrNA.
 */
package com.jalvetix.bespoke.base;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;

/**
 * Common String operations such as string comparisons, converting inputstream to string, etc.
 * 
 */
public class StringUtils {

    public static String emptyStringIfNA(String value) {
        return "N/A".equals(value) || value == null ? "" : value;
    }

    public static String is2s(InputStream inputStream) throws IOException {

        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));

        StringBuilder result = new StringBuilder();
        String line = "";
        // readLine drops the line terminators, so "a\r\nb" comes back as "a\nb\n", always with a
        // trailing newline when any line was read.
        while ((line = in.readLine()) != null)
            result.append(line).append("\n"); // append new line character for
                                              // formatted display
        return result.toString();
    }

    public static int parseInt(String i, int defaultIfFails) {
        int result = defaultIfFails;

        try {
            // Any exception, including the one for null or text like "12a", keeps the fallback, so
            // parseInt("x", -1) returns -1.
            result = Integer.parseInt(i);
        } catch (Exception e) {
        }

        return result;
    }

    public static boolean parseBoolean(String input, boolean defaultIfFails) {
        if (input == null)
            return defaultIfFails;
        // Only null uses the fallback; any other text except "true" in any case or padding gives
        // false, so parseBoolean("yes", true) is false.
        return input.trim().toUpperCase().equals("TRUE");
    }

    public static String nullIfEmptyString(String value) {
        if (value != null && value.length() == 0)
            return null;
        else
            return value;
    }

    public static float parseFloat(String f, int defaultIfFails) {
        float result = defaultIfFails;

        try {
            // A null input throws and is caught here too, leaving the int fallback widened to
            // float.
            result = Float.parseFloat(f);
        } catch (Exception e) {
        }

        return result;
    }

    public static String escapeForSQL(String string) {
        // Doubling single quotes keeps the value inside a single-quoted SQL literal, so O'Hara
        // becomes O''Hara.
        return (string != null ? string.replace("'", "''") : null);
    }

    public static boolean isValidURL(String url) {
        // Any string other than null, empty or "N/A" passes; its format is not checked.
        return !isNullOrEmptyOrNA(url);
    }

    public static String toUpperCase(String str) {

        return (str != null ? str.toUpperCase() : null);
    }

    public static boolean equals(String str1, String str2) {
        // Two nulls count as equal, while one null against a value does not.
        if (str1 != null)
            return str1.equals(str2);
        else if (str2 != null)
            return str2.equals(str1);
        else
            return true;
    }

    public static boolean isNullOrEmptyOrNA(String str) {
        return "N/A".equals(str) || str == null || str.length() == 0;
    }

    public static String URLEncode(String str) {
        if (str != null) {
            // The one-argument encode uses the platform default charset and turns spaces into "+".
            return URLEncoder.encode(str);
        }
        else {
            return null;
        }

    }

    public static String stripQuotes(String str, String[] quotes) {
        // Only leading characters are removed and each quote is matched on its first character, so
        // "\"abc\"" with {"\""} gives abc" with the trailing quote kept.
        for (int i = 0; i < str.length(); i++) {
            boolean isQuote = false;
            for (String quote : quotes) {
                if (quote.charAt(0) == str.charAt(i)) {
                    isQuote = true;
                    break;
                }
            }
            if (isQuote == false) {
                // we reached a non-quote letter
                return str.substring(i);
            }
        }
        return ""; // returning empty string because the word was only filled
                   // with quotes!
    }

    public static String concatAndIgnoreNull(String delim, Object... strings) {
        return StringUtils.concat(delim, null, strings);
    }

    public static String concat(String delim, String replaceNull, Object... strings) {
        StringBuilder sb = new StringBuilder();
        for (Object string : strings) {
            Object literal = string;
            if (literal == null)
                literal = replaceNull;
            // A null with no replacement is skipped entirely, so concat(",", null, "a", null, "b")
            // gives "a,b".
            if (literal == null)
                continue;

            // The delimiter depends on the builder being non-empty, so a leading "" adds none:
            // concat(",", null, "", "b") gives "b".
            if (sb.length() > 0)
                sb.append(delim);
            sb.append(literal);
        }
        return sb.toString();
    }

    public static boolean equalsButNonNull(String str1, String str2) {
        // Unlike equals, two nulls give false here.
        if (str1 == null || str2 == null)
            return false;
        else
            return equals(str1, str2);

    }

    public static String repeat(String item, int count, String delimiter) {
        StringBuilder sb = new StringBuilder();
        // A zero or negative count gives ""; repeat("?", 3, ",") gives "?,?,?".
        for (int i = 0; i < count; i++) {
            if (sb.length() > 0)
                sb.append(delimiter);
            sb.append(item);
        }
        return sb.toString();
    }

    /**
     * If the url does not start with http:// or https://, prefixes it with http://
     * 
     * @param url a url, this method will not validate it
     * @return the url with a scheme
     */
    public static String fixURL(String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return "http://" + url;
        }

        return url;
    }
}
