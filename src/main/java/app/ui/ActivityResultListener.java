/*
 * Callback that receives an activity result's request code, result code and Intent.
 */
package app.ui;

import android.content.Intent;

public interface ActivityResultListener {
    void onActivityResult(final int requestCode, final int resultCode, final Intent data);
}
