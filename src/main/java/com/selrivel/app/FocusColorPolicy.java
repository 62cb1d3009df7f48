/*
 * Uses the default color when the JSON value is null or empty, otherwise the parsed color.
 */
package com.selrivel.app;

final class FocusColorPolicy {
    static int resolve(String parsedJsonValue, int parsedColor, int defaultColor) {
        return parsedJsonValue == null || parsedJsonValue.isEmpty()
                ? defaultColor : parsedColor;
    }
}
