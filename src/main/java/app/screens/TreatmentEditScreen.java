/*
 * Lets the user pick a treatment from a searchable option list and pass it to a
 * TreatmentFormScreen. A non-empty editParams switches the screen to edit mode: it changes the
 * title and prefills the search field with the value stored under the form's first field name.
 * Changing the query cancels a running lookup before the base class filters. submit validates,
 * copies the next screen named by this screen's action, fills it with the search text and the
 * selected option, and pushes it.
 */
package app.screens;

import app.chat.FilterableFieldScreen;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;

import app.ui.AppUtils;
import app.ui.JsonConverter;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.ClickActionListener;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TreatmentEditScreen extends FilterableFieldScreen
{
	/**
	 * Field-name-to-value pairs of the treatment being edited; null or empty means add mode, and
	 * it has to be set before onScreenSet runs.
	 */
	public HashMap<String, String> editParams;

	/** The running option lookup, if any; a new query cancels it. */
	private AsyncTask<?, ?, ?> loadTask;

	/**
	 * Returns the option's "name", or "" when that key is missing.
	 */
	@Override public String getOptionText(int rowIdx)
	{
		try
		{
			return options.get(rowIdx).getString("name");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return "";
	}

	@Override public void onQueryChanged(String formaction)
	{
		// A pending or running lookup is cancelled and its spinner hidden before the base class
		// handles the new query.
		if (loadTask != null && (loadTask.getStatus() == AsyncTask.Status.RUNNING || loadTask.getStatus() == AsyncTask.Status.PENDING))
		{
			loadTask.cancel(true);
			searchField.hideLoading();
		}

		super.onQueryChanged(formaction);
	}

	@Override public void onScreenSet(Screen screen)
	{
		// The title is chosen before the base setup runs.
		if (editParams != null && editParams.size() > 0)
		{
			screen.title = SdkCore.listener.getLocalizedString("Edit treatment");
		}
		else
		{
			screen.title = SdkCore.listener.getLocalizedString("Add new treatment");
		}

		super.onScreenSet(screen);

		Field2 f = Field2.getFieldByName(screen.footerFields, "nextButton");

		if (f != null)
		{
			// The footer's next button runs submit instead of a plain action.
			f.setOnActionListener(new ClickActionListener()
			{
				@Override
				public void onClick(Field2 field)
				{
					submit();
				}
			});
		}

		if (searchField != null && searchField.getEditText() != null)
		{
			/**
			 * Hide the keyboard when the user releases enter while editing
			 **/
			searchField.getEditText().setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event)
				{
					// Enter is consumed only on key release and only when the screen has an
					// action; otherwise false lets the default key handling run.
					if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP && TreatmentEditScreen.this.screen.action != null)
					{
						AppUtils.hideKeyboard(activity); //hide keyboard
						return true;
					}
					return false;
				}
			});
		}

		if (editParams != null && editParams.size() > 0)
		{
			TreatmentFormScreen screen2 = null;

			try
			{
				// The form screen is loaded only to learn its first field's name; if the params
				// fail to convert, it is loaded without them. With a first field named "drug", the
				// search field gets editParams.get("drug").
				JSONObject params = (JSONObject)JsonConverter.wrap(editParams);
				screen2 = (TreatmentFormScreen) Screen.loadScreenByIdentifier(context, this.screen.action.value, buildRequest(), response, params);
			}
			catch (JSONException e)
			{
				e.printStackTrace();

				screen2 = (TreatmentFormScreen) Screen.loadScreenByIdentifier(context, this.screen.action.value, buildRequest(), response, null);
			}

			if (screen2 != null)
			{
				Field2 field = screen2.screen.fields.get(0);
				searchField.setTextValue(editParams.get(field.name));
			}
		}
	}

	public void submit()
	{
		Field2 nextButton = Field2.getFieldByName(screen.footerFields, "nextButton");

		// Submitting stops silently on failed validation or when the named next screen is not
		// found.
		if (!validateField(nextButton))
			return;

		JSONObject data = selectedOption;
		Screen nextScreen = SdkCore.eventSink.findScreenByName(this.screen.action.value);

		if (nextScreen == null)
			return;

		// Only the first field of the next screen receives the search text.
		Field2 field = nextScreen.fields.get(0);

		if (field != null)
			field.text = searchField.getFieldValue();

		TreatmentFormScreen tempFormScreen = new TreatmentFormScreen();

		if (editParams != null && editParams.size() > 0)
		{
			// This is the same map as editParams, so the put also updates editParams.
			HashMap<String, String> hashMap = editParams;

			if (field != null)
				hashMap.put(field.name, field.text);

			tempFormScreen.prefilledValues = hashMap;
		}

		// The copy is taken after field.text is set, so the pushed form carries the search value.
		tempFormScreen.screen = nextScreen.deepCopy(null);
		try
		{
			// If the selected option cannot be converted, formValues stays unset and the push
			// still goes ahead.
			tempFormScreen.formValues = JsonConverter.toMap(data);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// The modal delegate is handed on so the pushed form reports to the same delegate.
		tempFormScreen.screen.modalDelegate = this.screen.modalDelegate;
		navigator.pushScreen(tempFormScreen, true);
	}
}
