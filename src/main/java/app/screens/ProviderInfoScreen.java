/*
 * Edits one provider picked from a doctor list. onScreenSet parses the provider from the screen
 * data's selectedData object and prefills the name, specialty, phone, fax and primary-care fields
 * before the base class handles the screen. That provider is then shared with onEvent and
 * buildRequest, which add its IDs to outgoing parameters. On a response, the first
 * DoctorListScreen on the navigator stack is updated: edit responses pass their JSON to it and
 * navigate back to it, and other responses remove the selected doctor from it.
 */
package app.screens;

import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONObject;

import app.chat.BaseScreen;
import app.events.AppEvent;
import app.events.EventSource;
import app.network.ServerRequest;
import app.network.ServerResponse;

import com.gardafen.members.sdk.data.Doctor;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.Specialty;

public final class ProviderInfoScreen extends BaseScreen {
    /**
     * Null until onScreenSet finds a JSONObject in screen_data; the request hooks then skip the
     * provider IDs.
     */
    private Doctor provider;
    /**
     * Holds the raw JSON the provider was parsed from, so onResponse can ask the list to remove
     * the same entry.
     */
    private JSONObject selectedData;


    @Override
    public void onEvent(AppEvent event, HashMap<EventSource,Object> map) {
        super.onEvent(event, map);
        // Re-added after every event the base class handles, so the provider and relation IDs stay
        // in the request.
        if (provider != null) {
            request.params.put("provider_id", provider.providerId);
            request.params.put("member_provider_relation_id", provider.memberProviderRelationId);
        }
    }

    @Override
    public void onResponse(ServerResponse response) {
        super.onResponse(response);

        BaseScreen doctorListScreen = null;
        // Takes the first match in stack order; with no list screen on the stack, the response
        // changes nothing else.
        for(BaseScreen screen : navigator.screenStack) {
            if (screen instanceof DoctorListScreen) {
                doctorListScreen = screen;
                break;
            }
        }

        if (doctorListScreen != null) {
            DoctorListScreen listScreen = (DoctorListScreen) doctorListScreen;
            // Any URL containing "edit" counts as an edit; the list gets the result at once, and
            // navigation back to it waits 100 ms on the main view.
            if (response.url != null && response.url.contains("edit")) {
                listScreen.onResult(response.json);
                final BaseScreen screen = doctorListScreen;
                activity.getMainView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.navigator.navigateTo(true, false, screen.screen.name);
                    }
                }, 100);
            } else {
                listScreen.removeDoctor(selectedData);
            }
        }
    }

    @Override
    public void onScreenSet(Screen screen) {
        Object data = screen.data.get("screen_data");
        if (data != null && data instanceof JSONObject) {
            selectedData = ((JSONObject)data).optJSONObject("selectedData");
            provider = DoctorListScreen.parseProvider(activity, selectedData);

            Field2 firstNameField = Field2.getFieldByName(screen.fields, "first_nm");
            if (firstNameField != null)
                firstNameField.text = provider.firstName;

            Field2 lastNameField = Field2.getFieldByName(screen.fields, "last_nm");
            if (lastNameField != null)
                lastNameField.text = provider.lastName;


            Field2 specialityField = Field2.getFieldByName(screen.fields, "provider_specialties.0.provider_taxonomy_cd");
            if (specialityField != null) {
                if (provider.specialities.size() > 0) {
                    // Each option is marked selected when its trimmed text matches the last
                    // specialty's name ignoring case, so " Cardiology" matches "cardiology";
                    // options where either text is null keep their previous flag.
                    for(FieldOption option : specialityField.options) {
                        String specialityFromField = option.text;
                        String specialityFromObject = provider.specialities.getLast().getSpecialtyName();
                        if (specialityFromField != null && specialityFromObject != null) {
                            boolean selected = specialityFromField.trim().equalsIgnoreCase(specialityFromObject.trim());
                            if (selected) {
                                option.selected  = true;
                            } else {
                                option.selected  = false;
                            }
                        }
                    }
                }
            }

            Field2 phoneNumberField = Field2.getFieldByName(screen.fields, "phone_faxes.0.phone_number");
            if (phoneNumberField != null) {
                phoneNumberField.text  = provider.formattedPhoneNumber;
            }

            Field2 faxNumberField = Field2.getFieldByName(screen.fields, "phone_faxes.1.phone_number");
            if (faxNumberField != null) {
                faxNumberField.text  = provider.formattedFaxNumber;
            }

            Field2 phoneExtension = Field2.getFieldByName(screen.fields, "phone_faxes.0.extension");
            if (phoneExtension != null)
                phoneExtension.text = provider.extensionPhoneNumber;

            Field2 faxExtension = Field2.getFieldByName(screen.fields, "phone_faxes.1.extension");
            if (faxExtension != null)
                faxExtension.text = provider.extensionFaxNumber;

            Field2 isPCPField = Field2.getFieldByName(screen.fields, "pcp_flg");
            if (isPCPField != null) {
                // The first option carries the provider's primary flag; an empty option list skips
                // this step.
                if (isPCPField.options.size() > 0) {
                    isPCPField.options.get(0).selected = provider.isPrimary;
                }
                // The switch starts from the field's text: the doctor's own flag.
                isPCPField.text = selectedData.optString("pcp_flg");
            }
        }
        // Runs after the prefill, and also when screen_data is missing and nothing was filled.
        super.onScreenSet(screen);
    }

    @Override
    public ServerRequest buildRequest()
    {
        ServerRequest request = super.buildRequest();
        // Without a parsed provider, the base request goes out with no IDs added.
        if (provider == null)
            return request;

        // Providing the ID for the specialty when a specialty is sent
        if (request.params.containsKey("provider_specialties.0.provider_taxonomy_cd")) {
            LinkedList<Specialty> specialities = provider.specialities;
            // The specialty ID is sent only when the form sends a specialty and the provider has
            // at least one.
            if (specialities != null && specialities.size() > 0) {
                request.params.put("provider_specialties.0.provider_specialty_id", provider.primarySpecialityID);
            }
        }

        // For phone number and fax, adding party_phone_fax_id when the provider has one
        if (provider.phoneNumberID != null && !provider.phoneNumberID.isEmpty())
            request.params.put("phone_faxes.0.party_phone_fax_id", provider.phoneNumberID);
        // The fax ID goes out only with a non-empty fax number in the request and a non-empty
        // stored fax ID.
        if (request.params.get("phone_faxes.1.phone_number") != null && !((String)request.params.get("phone_faxes.1.phone_number")).isEmpty()) {
            if (provider.faxNumberID != null && !provider.faxNumberID.isEmpty())
                request.params.put("phone_faxes.1.party_phone_fax_id", provider.faxNumberID);
        }

        return request;
    }
}
