package com.gardafen.members.sdk.views;

/**
 * Insets on the four sides of a field, read from the screen definitions' "{top,left,bottom,right}"
 * strings (for example "{0,10,10,10}"). Values stay in the unit the definition gives; each caller
 * scales them.
 */
public final class EdgeInsets {
    public float top;
    public float left;
    public float bottom;
    public float right;

    public EdgeInsets() {
    }

    /**
     * Reads the four values in the order top, left, bottom, right, with or without the braces. A
     * string without four numbers leaves every side at 0.
     */
    public EdgeInsets(String insets) {
        // For example, "{0,10,10,10}" gives top 0, left 10, bottom 10 and right 10. The string
        // must not be null.
        String[] parts = insets.replace("{", "").replace("}", "").split(",");

        if (parts.length == 4) {
            try {
                top = Float.parseFloat(parts[0].trim());
                left = Float.parseFloat(parts[1].trim());
                bottom = Float.parseFloat(parts[2].trim());
                right = Float.parseFloat(parts[3].trim());
            } catch (NumberFormatException e) {
                // One bad number zeroes all four sides, so no half-read insets remain.
                top = 0;
                left = 0;
                bottom = 0;
                right = 0;
            }
        }
    }
}
