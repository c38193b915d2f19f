package app;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAdapterView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * A spinner's selection as on a device: the selection listener hears of it after layout, not
 * synchronously with a null view from inside setSelection, as Robolectric's own shadow does.
 */
@Implements(AbsSpinner.class)
public class DeviceAbsSpinner extends ShadowAdapterView {
    @RealObject
    private AbsSpinner realSpinner;

    /**
     * Runs AbsSpinner's own setSelection instead of ShadowAdapterView's, so the listener fires
     * after layout, as on a device.
     */
    @Implementation
    protected void setSelection(int position) {
        reflector(SpinnerReflector.class, realSpinner).setSelection(position);
    }

    @Implementation
    protected void setSelection(int position, boolean animate) {
        reflector(SpinnerReflector.class, realSpinner).setSelection(position, animate);
    }

    @ForType(AbsSpinner.class)
    interface SpinnerReflector {
        @Direct
        void setSelection(int position);

        @Direct
        void setSelection(int position, boolean animate);
    }
}
