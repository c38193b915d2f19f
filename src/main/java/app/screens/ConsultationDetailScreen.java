package app.screens;

import org.json.JSONObject;

import app.chat.BaseScreen;
import com.gardafen.members.sdk.data.Consult;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Screen;

//
// Consultation Detail Screen
//
public final class ConsultationDetailScreen extends BaseScreen
{
	/**
	 * Kept across calls: if a later screen has no "selectedData", the previous consultation is
	 * shown again.
	 */
	private JSONObject consultationData;

	@Override
	public void onScreenSet(Screen screen)
	{
		// get consultation data from screen_data
		Object screenDataObj = screen.data.get("screen_data");

		// The instanceof test already fails on null, so a missing or non-object "screen_data"
		// leaves consultationData unchanged.
		if (screenDataObj != null && screenDataObj instanceof JSONObject)
		{
			JSONObject screenData = (JSONObject)screenDataObj;
			consultationData = screenData.optJSONObject("selectedData");
		}

		// make sure we have a data object
		if (consultationData != null)
		{
			// parse consultation from json
			Consult consultation = ConsultationListScreen.parseConsultation(activity, consultationData);

			// insert patient, doctor and speciality
			Field2 patientNameField = Field2.getFieldByName(screen.fields, "consult_patient");
			// Each field is optional in the screen definition; a missing one is skipped rather
			// than failing.
			if (patientNameField != null)
				patientNameField.text = consultation.patientName;

			Field2 doctorNameField = Field2.getFieldByName(screen.fields, "consult_doctor");
			if (doctorNameField != null)
				doctorNameField.text = consultation.doctorsName;
			
			Field2 specialtyNameField = Field2.getFieldByName(screen.fields, "consult_specialty");
			if (specialtyNameField != null)
				specialtyNameField.text = consultation.doctorsSpecialty;						

			// insert date text
			Field2 consultDateField = Field2.getFieldByName(screen.fields, "consult_date");
			if (consultDateField != null)
				consultDateField.text = consultation.formattedDate;				

			// insert diagnosis, or hide field if empty
			Field2 consultDiagnosisField = Field2.getFieldByName(screen.fields, "consult_diagnosis");
			if (consultDiagnosisField != null)
			{
				// Diagnosis is a styled buffer, so emptiness is checked on its text; it stays
				// empty only when there is no diagnosis name and no excuse note.
				if (consultation.diagnosis.toString().isEmpty())
					consultDiagnosisField.params.add("TDFieldOptionIgnore");
				else
					consultDiagnosisField.text = consultation.diagnosis.toString();				
			}

			// insert prescription information, or hide field if empty
			Field2 consultRxXField = Field2.getFieldByName(screen.fields, "consult_rx");
			if (consultRxXField != null)
			{
				if (consultation.rxPrescribed.isEmpty())
					consultRxXField.params.add("TDFieldOptionIgnore");
				else
					consultRxXField.text = consultation.rxPrescribed;
			}

			// hide excuse note button based on whether there is one on account
			Field2 excuseButtonField = Field2.getFieldByName(screen.fields, "excuseNoteButton");
			// The button is hidden only when the field exists and the consultation has no excuse
			// note; otherwise it is left as configured.
			if (excuseButtonField != null && ! consultation.hasExcuse)
				excuseButtonField.params.add("TDFieldOptionIgnore");						
		}
	
		// Runs after the fields are edited so the base screen builds views from the filled text
		// and the ignore flags.
		super.onScreenSet(screen);
	}	


}
