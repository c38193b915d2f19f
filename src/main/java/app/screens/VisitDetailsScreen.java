/*
 * Handles the visit-details form. Selecting a provider row fills the primary care provider name,
 * phone and fax fields. buildRequest sets the CCR flag and default phone types, then formats both
 * phone entries. validateField requires at least one photo for phone dermatology visits. On the
 * "ConsultationBhContact" screen, when the provider cannot prescribe, the main action is replaced
 * by the action of the screen it points to.
 */
package app.screens;

import android.view.View;

import app.chat.BaseScreen;
import app.network.ServerRequest;
import app.tablerows.TableRowData;
import app.ui.AppUtils;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.PhotoFile;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.FormFieldView;
import com.gardafen.members.sdk.views.PhotoPickerView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class VisitDetailsScreen extends BaseScreen implements ProviderPickerScreen.ValidationListener
{

    private ArrayList<PhotoFile> photos = new ArrayList<PhotoFile>();
    private PhotoPickerView imagesView = null;

    /**
     * The redirect applies only when action is the same object as the screen's own action; the
     * target's type, value, needsValidation and method are copied into a new Action. If the target
     * or its action is missing, the original action runs unchanged.
     */
    @Override
    public void onAction(Action action, Field2 field)
    {
        if ( action == screen.action &&
                screen.name.equals("ConsultationBhContact") &&
                request.params.containsKey("provider_can_prescribe") &&
                ! (Boolean)request.params.get("provider_can_prescribe")
        )
        {
            Screen bhScreen = SdkCore.eventSink.findScreenByName(action.value);
            Action copy = new Action();
            if ( bhScreen != null && bhScreen.action != null)
            {
                copy.type = bhScreen.action.type;
                copy.value = bhScreen.action.value;
                copy.needsValidation = bhScreen.action.needsValidation;
                copy.method = bhScreen.action.method;
                super.onAction(copy, field);
                return;
            }
        }

        super.onAction(action, field);
    }

    @Override
    public void onScreenSet(Screen screen)
    {
        super.onScreenSet(screen);

        // Keeps the photo picker so validateField can read its photos; this stays null if the
        // field is absent or uses another view type.
        Field2 imageField = Field2.getFieldByName(this.screen.fields, "attached_images");
        if (imageField != null)
        {
            View v = imageField.view;
            if (v instanceof PhotoPickerView)
            {
                this.imagesView = (PhotoPickerView)v;
            }
        }
    }

    @Override
    public ServerRequest buildRequest()
    {
        // With a non-empty pcp.provider_id the flag is "Y". Otherwise it is "N", and both phone
        // entries get WORK and WORKFAX types unless entry 0 already has a type.
        ServerRequest request = super.buildRequest();

        if ( request.params.containsKey("pcp.provider_id") && ! request.params.get("pcp.provider_id").toString().isEmpty())
            request.params.put("send_ccr_to_pcp_flg", "Y");
        else
        {
            request.params.put("send_ccr_to_pcp_flg", "N");

            if ( ! request.params.containsKey("pcp.phone_faxes.0.phone_fax_type_cd") )
            {
                request.params.put("pcp.phone_faxes.0.phone_fax_type_cd", "PHONEFAXTYPE_WORK");
                request.params.put("pcp.phone_faxes.1.phone_fax_type_cd", "PHONEFAXTYPE_WORKFAX");
            }
        }

        // Formatting is applied twice: the inner call handles entry 0 and the outer call handles
        // entry 1.
        return AppUtils.formatPhoneNumber(AppUtils.formatPhoneNumber(request, "pcp.phone_faxes.0.", true), "pcp.phone_faxes.1.", true);
    }

    @Override
    public void onRowSelected(TableRowData row)
    {
        // Missing field views come back null and are skipped below.
        FormFieldView fname = (FormFieldView)fieldViews.get("pcp.first_nm");
        FormFieldView lname = (FormFieldView)fieldViews.get("pcp.last_nm");

        FormFieldView wPhone = (FormFieldView)fieldViews.get("pcp.phone_faxes.0.phone_number");
        FormFieldView wPhoneE = (FormFieldView)fieldViews.get("pcp.phone_faxes.0.phone_extension");

        FormFieldView fax = (FormFieldView)fieldViews.get("pcp.phone_faxes.1.phone_number");
        FormFieldView faxE = (FormFieldView)fieldViews.get("pcp.phone_faxes.1.fax_extension");

        // Expects row.rawData to hold a "provider" object.
        if (fname != null)
            fname.setTextValue(row.rawData.optJSONObject("provider").optString("first_nm"));

        if (lname != null)
            lname.setTextValue(row.rawData.optJSONObject("provider").optString("last_nm"));

        // Later entries of the same type overwrite earlier ones, and an empty extension leaves the
        // existing extension text as it was.
        JSONArray phoneFaxes = row.rawData.optJSONObject("provider").optJSONArray("party_phone_faxes");

        if (phoneFaxes != null)
        {
            // for each phone/fax entry of the provider
            for (int i = 0; i < phoneFaxes.length(); i++)
            {
                JSONObject obj = phoneFaxes.optJSONObject(i);
                if (obj != null)
                {
                    String phoneType = obj.optString("phone_fax_type_cd");
                    String pArea = obj.optString("area_code");
                    String pNumber = obj.optString("phone_number");
                    // Example: area "555", number "1234567" gives "(555) 123-4567". A number
                    // shorter than 3 characters is shown without the dash.
                    String phone = pNumber.length() >= 3
                            ? "(" + pArea + ") " + pNumber.substring(0,3) + "-" +pNumber.substring(3)
                            : "(" + pArea + ") " + pNumber;
                    String extension = obj.optString("extension");

                    // Entries of any other phone type are ignored.
                    if (phoneType.equals("PHONEFAXTYPE_WORK"))
                    {
                        if (wPhone != null)
                            wPhone.setTextValue(phone);

                        if (wPhoneE != null && extension != null && ! extension.isEmpty())
                            wPhoneE.setTextValue(extension);
                    }
                    else if (phoneType.equals("PHONEFAXTYPE_WORKFAX"))
                    {
                        if (fax != null)
                            fax.setTextValue(phone);

                        if (faxE != null && extension != null && ! extension.isEmpty())
                            faxE.setTextValue(extension);
                    }
                }
            }
        }
    }

    @Override
    public boolean validateField(Field2 field)
    {
        // The photo list is replaced only when the picker has photos, so an empty picker keeps the
        // previous list.
        if (imagesView != null && ! imagesView.getPhotosArray().isEmpty())
        {
            photos = imagesView.getPhotosArray();
        }

        // The specialty must be exactly "Dermatology", but the method is lowercased, so "Phone"
        // also counts.
        if ( request.params.containsKey("specialty_name") &&
                request.params.get("specialty_name").equals("Dermatology") &&
                request.params.containsKey("communication_method") &&
                ((String)request.params.get("communication_method")).toLowerCase().equals("phone") &&
                photos.size() < 1)
        {
            String error = SdkCore.listener.getLocalizedString("At least 1 image is required for this type of visit");

            // When the voice assistant is active, the message is wrapped in the localized "1 of 1:
            // %s" pattern.
            if (SdkCore.isVoiceAssistantActive())
                error = SdkCore.listener.getLocalizedString("1 of 1: %s", error);

            showError(error);

            return false;
        }

        // Any case other than the blocked one falls through to the base validation.
        return super.validateField(field);
    }

}
