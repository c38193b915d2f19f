/*
 * Turns the "consultations" array inside the screen's "screen_data" JSON into table rows.
 * getListData pulls that array out, and buildRows hands rowsData to loadConsultations.
 * loadConsultations parses each object entry with parseConsultation and keeps the results in
 * consultations, then builds one row per entry: specialty as title, styled diagnosis, and the date
 * on the right. parseConsultation is static so the detail screen can parse the same JSON the same
 * way. The add button opens the "ConsultationMembers" screen.
 */
package app.screens;

import android.content.Context;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import app.db.ColorIds;
import app.tablerows.TableRowData;
import app.ui.AppUtils;
import app.ui.CustomTypefaceSpan;
import app.ui.FontFactory;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Consult;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

//
// Consultation List Screen
//
public final class ConsultationListScreen extends RowListScreen
{
	/**
	 * Rebuilt from scratch on each buildRows call, in array order, with non-object elements left
	 * out.
	 */
	private ArrayList<Consult> consultations = new ArrayList<Consult>();

	/**
	 * Builds a Consult from one JSON entry using opt getters, so a missing key yields an empty
	 * string or false instead of throwing; context is only needed to resolve the highlight color.
	 */
	public static Consult parseConsultation(Context context, JSONObject json)
	{
		Consult obj = new Consult();
		obj.rawData = json;

		// The localized specialty becomes the row title, while doctorsSpecialty below keeps the
		// raw server value.
		obj.specialtyName = SdkCore.listener.getLocalizedString(json.optString("specialty_name"));
		obj.hasExcuse = json.optBoolean("excuse_note_present");
		// construct diagnosis, adding excuse note text
		String diagnosis = json.optString("diagnosis_name");
		obj.diagnosis.append(diagnosis);

		// The excuse notice goes on its own line, and start marks where it begins so both spans
		// style only the notice; for example, diagnosis "Flu" gives "Flu\n" plus the notice, with
		// start = 4, while an empty diagnosis gets no leading newline.
		if (obj.hasExcuse)
		{
			if (!diagnosis.isEmpty())
				obj.diagnosis.append("\n");

			int start = obj.diagnosis.length();
			String excuseStr = SdkCore.listener.getLocalizedString("Authorized Excuse Note Available");

			obj.diagnosis.append(excuseStr);

			// SPAN_EXCLUSIVE_EXCLUSIVE keeps any text appended after the notice out of the color
			// and bold ranges.
			obj.diagnosis.setSpan(new ForegroundColorSpan(context.getResources().getColor(ColorIds.highlightText)), start,
					obj.diagnosis.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			obj.diagnosis.setSpan(new CustomTypefaceSpan(FontFactory.regularFont().inBold().getTypeface()),
					start, obj.diagnosis.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		// Names are joined with one space, so an entry with neither name yields " ".
		obj.patientName = json.optString("member_first_name") + " " + json.optString("member_last_name");
		obj.doctorsName = json.optString("provider_first_name") + " " + json.optString("provider_last_name");

		obj.doctorsSpecialty = json.optString("specialty_name");
		// The date is formatted in the entry's own time_zone, not the device's.
		obj.formattedDate = AppUtils.formatDate(json.optString("time_zone"), json.optString("request_date"));

		// format prescriptions
		JSONArray rxArray = json.optJSONArray("prescriptions");
		// Prescriptions become one "- " line each, with empty strings skipped and a newline placed
		// only between kept items; ["A", "", "B"] gives "- A\n- B".
		if (rxArray != null && rxArray.length() > 0)
		{
			for (int i = 0; i < rxArray.length(); ++i)
			{
				String rxString = rxArray.optString(i);

				// add next line
				if (!rxString.isEmpty())
				{
					if (!obj.rxPrescribed.isEmpty())
						obj.rxPrescribed += "\n";

					obj.rxPrescribed += "- " + rxString;
				}
			}
		}

		return obj;
	}

	//////////////////////////////////////////////////////////////////////////
	private void loadConsultations(JSONArray consultArray)
	{
		// Clearing before the null check means a null array leaves the list empty, so buildRows
		// then produces no rows.
		consultations.clear();

		// validate consultations array
		if (consultArray == null)
			return;

		// parse json array elements into consultation list
		for (int i = 0; i < consultArray.length(); ++i)
		{
			JSONObject json = consultArray.optJSONObject(i);
			if (json == null)
				continue;

			Consult obj = parseConsultation(activity, json);

			// and store it
			consultations.add(obj);
		}
	}

	//////////////////////////////////////////////////////////////////////////
	@Override
	public JSONArray getListData()
	{
		// Stays null when screen_data is absent, is not a JSONObject, or has no "consultations"
		// array.
		JSONArray consultArray = null;

		// get consultations array
		if (screen.data.containsKey("screen_data"))
		{
			Object dataObj = screen.data.get("screen_data");
			if (dataObj instanceof JSONObject)
			{
				JSONObject json = (JSONObject)dataObj;
				consultArray = json.optJSONArray("consultations");
			}
		}

		// return it
		return consultArray;
	}

	//////////////////////////////////////////////////////////////////////////
	@Override
	public String getEmptyTitle(boolean isOfficeMember)
	{
		// name sanity check
		if (screen.name.equals("ConsultationList"))
			return screen.title;
		else
			return super.getEmptyTitle(isOfficeMember);
	}

	/**
	 * The add button pushes the ConsultationMembers screen through the normal action path, with no
	 * originating field.
	 */
	@Override
	public void onAddClicked()
	{
		Action action = new Action();
		action.type = "screen";
		action.value = "ConsultationMembers";

		onAction(action, null);
	}

	@Override
	public void buildRows()
	{
		// convert rowsData to consultation info
		loadConsultations(rowsData);

		// ensure we start with a clean slate
		rows.clear();

		// populate rows
		for (Consult obj : consultations)
		{
			// The full JSON entry travels with the row as its raw data, so selecting a row can
			// pass the whole consultation on.
			TableRowData row = new TableRowData(obj.specialtyName, obj.diagnosis, obj.rawData, this);
			row.rightLabel = obj.formattedDate;

			rows.add(row);
		}
	}

	@Override
	public String getAddTitle()
	{
		return SdkCore.listener.getLocalizedString("Speak to a Doctor");
	}
}
