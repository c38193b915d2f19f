package app.ui;

import android.view.View;
import android.widget.RadioButton;

import com.gardafen.members.sdk.MainActivity;

/**
 * Click handler that forwards two radio buttons, their actions, a third action and the helper to
 * AttachmentHelper.handleSelection together with the clicked view; the selection logic lives there.
 */
public final class RadioClickListener implements View.OnClickListener
{
    public final RadioButton firstRadio;
    public final Runnable firstAction;
    public final RadioButton secondRadio;
    public final Runnable secondAction;
    public final Runnable thirdAction;
    public final MainActivity sdkHelper;

    public RadioClickListener(
            RadioButton firstRadio,
            Runnable firstAction,
            RadioButton secondRadio,
            Runnable secondAction,
            Runnable thirdAction,
            MainActivity sdkHelper
    )
    {
        this.firstRadio = firstRadio;
        this.firstAction = firstAction;
        this.secondRadio = secondRadio;
        this.secondAction = secondAction;
        this.thirdAction = thirdAction;
        this.sdkHelper = sdkHelper;
    }

    @Override
    public final void onClick(View v)
    {
        AttachmentHelper.handleSelection(this.firstRadio, this.firstAction, this.secondRadio, this.secondAction, this.thirdAction, this.sdkHelper, v);
    }
}
