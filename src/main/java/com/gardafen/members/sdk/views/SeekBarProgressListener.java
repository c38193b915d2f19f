package com.gardafen.members.sdk.views;

import android.widget.SeekBar;

/**
 * Told each time a slider's progress changes, by the user or from code.
 */
public interface SeekBarProgressListener {
    /**
     * progress is the slider's new value, within the slider's range.
     */
    void onProgressChanged(SeekBar seekBar, int progress);
}
