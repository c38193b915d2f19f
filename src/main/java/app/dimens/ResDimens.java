package app.dimens;

import android.content.Context;

/** Dimension resources read as pixels. */
public final class ResDimens {
    private ResDimens() {
    }

    /** The dimension resource as a pixel offset (truncated to an int). */
    public static int getPixelOffset(Context context, int dimenRes) {
        // Truncates toward zero: 1.5 px gives 1.
        return context.getResources().getDimensionPixelOffset(dimenRes);
    }
}
