/*
 * Shows a member's doctors as a list of rows, each with the doctor's full name and a styled
 * sub-label. getListData pulls the "doctors" array out of the screen's "screen_data". buildRows
 * then passes the inherited rowsData through loadDoctors, which turns each entry into a Doctor
 * with parseProvider and makes one row per doctor. The add button only appears when a "DoctorNew"
 * screen exists, and it pushes a ConfirmScreen for it. removeDoctor drops the doctor with a
 * matching relation id, rebuilds the rows and reloads the screen.
 */
package app.screens;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;

import app.chat.BaseScreen;
import app.tablerows.TableRowData;
import app.ui.AppUtils;
import app.ui.CustomTypefaceSpan;
import app.ui.FontFactory;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Doctor;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.Specialty;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DoctorListScreen extends RowListScreen{
    /**
     * Parsed doctors in the same order as rows; it is rebuilt by each buildRows, and hasMoreRows
     * compares its size with shownCount.
     */
    ArrayList<Doctor> doctors = new ArrayList<>();

    /**
     * Provider details come from the nested "provider" object, but the primary-care flag and the
     * relation id are read from the entry itself. Missing keys fall back to the optString/optInt
     * defaults, "" and 0.
     */
    public static Doctor parseProvider( Context context, JSONObject jobj){
        Doctor tempDoc = new Doctor();
        tempDoc.rawData = jobj;
        JSONObject providerObj = jobj.optJSONObject("provider");
        if(providerObj != null){
            tempDoc.firstName = providerObj.optString("first_nm");
            tempDoc.lastName = providerObj.optString("last_nm");
            tempDoc.fullName = tempDoc.firstName + " " +tempDoc.lastName;
            StringBuilder sbSpecialities = new StringBuilder();
            JSONArray arrSpecialties = providerObj.optJSONArray("provider_specialties");
            if(arrSpecialties != null && arrSpecialties.length() > 0){
                for(int i=0; i<arrSpecialties.length();i++){
                    JSONObject spObj = arrSpecialties.optJSONObject(i);
                    if(spObj!= null){
                        Specialty sp = new Specialty(spObj);
                        sbSpecialities.append(sp.getSpecialtyName());
                        sbSpecialities.append(" ");
                        tempDoc.specialities.add(sp);
                        // While primarySpecialityID is still -1, the current specialty's id is
                        // taken, so later specialties never overwrite the first one found.
                        if(tempDoc.primarySpecialityID == -1){
                            tempDoc.primarySpecialityID = sp.getProviderSpecialtyId();
                        }
                    }
                }
                // Names are joined with a trailing space, e.g. "Cardiology Internal Medicine ".
                tempDoc.speciality = sbSpecialities.toString();
            }

            // The specialty text leads the sub-label, and the phone and primary-care lines are
            // appended after it.
            tempDoc.subLabel.append(tempDoc.speciality);

            JSONArray arrPhones = providerObj.optJSONArray("party_phone_faxes");
            if(arrPhones != null && arrPhones.length() > 0){
                for(int i=0; i<arrPhones.length();i++){
                    JSONObject phoneObj = arrPhones.optJSONObject(i);
                    // Only work phone and work fax entries are used. If several work phone entries
                    // exist, each one appends its number to subLabel, while the stored phone
                    // fields keep the last one.
                    if(phoneObj.optString("phone_fax_type_cd").equals("PHONEFAXTYPE_WORK")){
                        tempDoc.formattedPhoneNumber= phoneObj.optString("formatted_phone_number");
                        tempDoc.extensionPhoneNumber = phoneObj.optString("extension");
                        tempDoc.phoneNumberID = phoneObj.optString("party_phone_fax_id");

                        // A newline is added only when text already comes before the number.
                        if(!tempDoc.subLabel.toString().isEmpty()){
                            tempDoc.subLabel.append("\n");
                        }

                        tempDoc.subLabel.append(tempDoc.formattedPhoneNumber);

                    }else if(phoneObj.optString("phone_fax_type_cd").equals("PHONEFAXTYPE_WORKFAX")){
                        tempDoc.formattedFaxNumber = phoneObj.optString("formatted_phone_number");
                        tempDoc.extensionFaxNumber = phoneObj.optString("extension");
                        tempDoc.faxNumberID = phoneObj.optString("party_phone_fax_id");

                    }
                }
            }
            tempDoc.providerId = providerObj.optInt("provider_id");
        }
        if(jobj.optString("pcp_flg").equals("Y")){
            tempDoc.isPrimary = true;

            // start marks where the primary-care text begins, so the spans cover only it and its
            // newline. With subLabel "Cardiology " (length 11), the spans run from 11 to the end.
            int start = tempDoc.subLabel.length();
            String primaryText = AppUtils.usesProviderTitle(context)?
                    SdkCore.listener.getLocalizedString("Primary Care Provider") : SdkCore.listener.getLocalizedString("Primary Care Physician");
            tempDoc.subLabel.append("\n");
            tempDoc.subLabel.append(primaryText);

            // SPAN_EXCLUSIVE_EXCLUSIVE keeps any text appended later at either edge from taking
            // the black colour or the bold face.
            tempDoc.subLabel.setSpan(new ForegroundColorSpan(0xFF000000), start, tempDoc.subLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tempDoc.subLabel.setSpan(new CustomTypefaceSpan(FontFactory.fieldBodyFont().inBold().getTypeface()), start, tempDoc.subLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        }

        tempDoc.memberProviderRelationId = jobj.optInt("member_provider_relation_id");
        return  tempDoc;
    }

    /**
     * The list is cleared first, so a null array leaves it empty; entries that are not objects are
     * skipped.
     */
    private void loadDoctors(JSONArray arr){
        doctors.clear();
        if(arr == null){
            return;
        }
        for(int i=0; i<arr.length();i++){
            JSONObject docObj = arr.optJSONObject(i);
            if(docObj != null){
                Doctor doctor = parseProvider(this.activity,docObj);
                doctors.add(doctor);
            }
        }
    }

    @Override
    public String getAddTitle() {
        // With no "DoctorNew" screen the add title is "", and the screen's footer_text overrides
        // the localized default only when it is a String.
        if(SdkCore.eventSink.findScreenByName("DoctorNew") != null){
            Object nextStr = AppUtils.getScreenValue(this.screen, "footer_text");
            return nextStr instanceof String ? (String) nextStr : SdkCore.listener.getLocalizedString("Add a Doctor");
        }else {
            return "";
        }
    }

    @Override
    public JSONArray getListData() {
        JSONArray listArray = null;
        // Returns null when screen_data is absent, is not a JSONObject or has no "doctors" key;
        // loadDoctors treats null as an empty list.
        if(this.screen.data.containsKey("screen_data")){
            Object data = this.screen.data.get("screen_data");
            if(data instanceof JSONObject){
                listArray = ((JSONObject) data).optJSONArray("doctors");
            }
        }
        return listArray;
    }

    @Override
    public String getEmptyTitle( boolean showDefault){
        // Only the "DoctorsList" screen uses its own title as the empty-state text.
        if(screen.name.equals("DoctorsList")){
            return this.screen.title;
        }else {
            return super.getEmptyTitle(showDefault);
        }
    }

    @Override
    public void onAddClicked(){

        // The delegate is set on the screen found by name before that screen is deep-copied into
        // the pushed ConfirmScreen, which also reuses this screen's request.
        Screen nextScreen = SdkCore.eventSink.findScreenByName("DoctorNew");
        nextScreen.delegate = this;
        BaseScreen screen = new ConfirmScreen();
        screen.screen = nextScreen.deepCopy(null);
        screen.request = request;
        this.navigator.pushScreen(screen, null);
    }


    @Override
    public void buildRows() {
        // loadDoctors runs first so that doctors and rows hold the same entries in the same order.
        loadDoctors(rowsData);
        rows.clear();
        for(Doctor doc : doctors){
            TableRowData row = new TableRowData(doc.fullName, doc.subLabel, doc.rawData, this);
            rows.add(row);
        }
    }

    /**
     * Reloads rowsData from the screen data, then removes the first doctor whose
     * member_provider_relation_id matches obj's. If none matches, the rows are left untouched.
     */
    public void removeDoctor(JSONObject obj){
        rowsData = getListData();
        int relationid = obj.optInt("member_provider_relation_id");

        for(int i=0; i<doctors.size();i ++){
            if(relationid == doctors.get(i).memberProviderRelationId){
                // break stops the loop right after the removal, because the indexes after i have
                // shifted.
                doctors.remove(i);
                rows.clear();
                for(Doctor doc : doctors){
                    TableRowData row = new TableRowData(doc.fullName, doc.subLabel, doc.rawData, this);
                    rows.add(row);
                }
                refreshRowsThen(() -> refreshScreen());
                break;
            }
        }

        // Runs whether or not a match was found, so an empty list always ends with the empty-state
        // title.
        if(doctors.size() == 0){
            titleView.setText(getEmptyTitle(true));
        }

    }

    private void refreshScreen(){
        this.activity.navigator.navigateTo(true, false, screen.name);
    }


    @Override
    public boolean hasMoreRows() {
        // More rows remain while the number of parsed doctors exceeds shownCount.
        return doctors.size() > shownCount;
    }
}
