package app.screens;

import app.chat.BaseScreen;

import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.FormFieldView;

import app.network.ServerRequest;

/**
 * Custom handling for the schedule request form.
 * The request mode param value is determined by comparing
 * the "request_date" date picker text against "As soon as possible" string.
 * If not equal, we set params["mode"] to "SCH", otherwise "OND".
 * The time interval for the date/time picker is read from the hidden field
 * with key "schedule_delay", whose text is parsed as a float.
 */
public final class ScheduleRequestScreen extends BaseScreen
{
    private FormFieldView datePicker;

    @Override
    public void onScreenSet(Screen screen)
    {
        super.onScreenSet(screen);

        // Only a FormFieldView marked as a date picker is used; otherwise datePicker stays null
        // and buildRequest leaves mode unset.
        Field2 field = Field2.getFieldByName(screen.fields, "request_date");
        if (field != null && field.view != null && field.view instanceof FormFieldView &&
                field.params.contains("TDFieldOptionDatePicker"))
            datePicker = (FormFieldView) field.view;
        if (datePicker == null)
        {
            return;
        }

        Field2 delayField = Field2.getFieldByName(screen.hiddenFields, "schedule_delay");
        if (delayField != null)
        {
            String delay = delayField.text;
            // A non-numeric delay text leaves the picker's current interval unchanged, but the
            // interval is still refreshed.
            try
            {
                datePicker.setTimeInterval(Float.parseFloat(delay));
            } catch (Exception ignore)
            {
            }
            datePicker.hideDatePicker();
        }
    }

    @Override
    public ServerRequest buildRequest()
    {
        ServerRequest request = super.buildRequest();

        if (datePicker != null)
        {
            // The comparison is with the literal text; if the picker shows a localized form of it,
            // this branch sends "SCH".
            if (datePicker.getText().equals("As soon as possible"))
                request.params.put("mode", "OND");
            else
                request.params.put("mode", "SCH");
            // The date is copied under "request_dt" and also kept under "request_date".
            if (request.params.containsKey("request_date"))
            {
                request.params.put("request_dt", request.params.get("request_date"));
            }
        }
        return request;
    }
}
