package app.screens;

import java.util.Locale;

/**
 * Text helpers for the pharmacy selection screens.
 */
public final class SelectionChangeListener {

    private SelectionChangeListener() {
    }

    /**
     * A store distance in miles as sent by the server (e.g. "2.347") shown with one decimal, e.g.
     * "2.3 mi". Text that is not a number is shown as sent.
     */
    public static String formatDistance(String distance) {
        if (distance == null) {
            return "";
        }
        try {
            double miles = Double.parseDouble(distance.trim());
            // Uses the device locale, so the decimal separator may be a comma, e.g. "2,3 mi".
            return String.format(Locale.getDefault(), "%.1f mi", miles);
        } catch (NumberFormatException e) {
            return distance;
        }
    }
}
