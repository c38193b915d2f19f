package app.screens;

import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.StoreInfo;

import app.chat.BaseScreen;
import app.network.ServerRequest;
import app.network.ServerResponse;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Shows a pharmacy from the "selectedData" screen data and submits it as a field map. After
 * selection it removes that pharmacy from the list screen.
 */
public final class PharmacyScreen2 extends BaseScreen {
	
	private JSONObject selectedData;
	
	/**
	 * Builds a HashMap object with pharmacy field names mapped to pharmacy data taken from a JSONObject.
	 * The field names in the map correspond to field names that will be used in a data request.
	 * <ul>
	 *     <li>Address|AddressLine1</li>
	 *     <li>Address|City</li>
	 *     <li>Address|State</li>
	 *     <li>Address|ZipCode</li>
	 *     <li>party_address_id</li>
	 *     <li>PrimaryFax</li>
	 *     <li>PrimaryPhone</li>
	 *     <li>party_phone_fax_id</li>
	 *     <li>StoreName</li>
	 *     <li>member_pharmacy_relation_id</li>
	 *     <li>erx_vendor_id</li>
	 *     <li>erx_vendor_code</li>
	 *     <li>isBranded</li>
	 *     <li>pharmacy_id</li>
	 *     <li>twenty_four_hour_flg</li>
	 *     <li>mail_order_flg</li>
	 *     <li>serviceable_provinces</li>
	 * </ul>
	 * @param pharmacy JSONObject containing pharmacy information.
	 * @return HashMap object with pharmacy data mapped to specific field names.
	 */
	public static HashMap<String, Object> buildPharmacyMap(final JSONObject pharmacy) {
		// A null pharmacy gives an empty map. Missing address or phone groups leave their keys
		// out, and missing top-level keys map to null.
		HashMap<String, Object> map = new HashMap<>();
		if (pharmacy != null) {
			JSONObject addressDict = pharmacy.optJSONObject("address");
			if (addressDict != null) {
				map.put("Address|AddressLine1", addressDict.opt("address_line1"));
				map.put("Address|City", addressDict.opt("city"));
				map.put("Address|State", addressDict.opt("state_province"));
				map.put("Address|ZipCode", addressDict.opt("postal"));
				map.put("party_address_id", addressDict.opt("party_address_id"));
			}
			JSONObject faxDict = pharmacy.optJSONObject("work_fax");
			if (faxDict != null) {
				// Area code and number are joined with no separator, for example "555" + "1234567"
				// gives "5551234567".
				map.put("PrimaryFax", faxDict.optString("area_code")
						+ faxDict.optString("phone_number"));
			}
			JSONObject phoneDict = pharmacy.optJSONObject("work_phone");
			if (phoneDict != null) {
				map.put("PrimaryPhone", phoneDict.optString("area_code")
						+ phoneDict.optString("phone_number"));
				map.put("party_phone_fax_id", phoneDict.opt("party_phone_fax_id"));
			}
			map.put("StoreName", pharmacy.opt("pharmacy_nm"));
			map.put("member_pharmacy_relation_id", pharmacy.opt("member_pharmacy_relation_id"));
			map.put("erx_vendor_id", pharmacy.opt("erx_vendor_id"));
			map.put("erx_vendor_code", pharmacy.opt("erx_vendor_code"));
			map.put("isBranded", pharmacy.opt("isBranded"));
			map.put("pharmacy_id", pharmacy.opt("pharmacy_id"));
			map.put("twenty_four_hour_flg", pharmacy.opt("twenty_four_hour_flg"));
			map.put("mail_order_flg", pharmacy.opt("mail_order_flg"));
			map.put("serviceable_provinces", pharmacy.opt("serviceable_provinces"));
		}
		return map;
	}
	
	@Override
	public void onResponse(final ServerResponse res) {
		super.onResponse(res);
		// Remove pharmacy from source screen
		for (BaseScreen s : navigator.screenStack) {
			// Only the first PharmacyListScreen found is updated.
			if (s instanceof PharmacyListScreen) {
				((PharmacyListScreen) s).removePharmacy(selectedData);
				break;
			}
		}
	}
	
	@Override
	public void onScreenSet(final Screen screen) {
		// Screen data should contain "selectedData", which is submitted as a map
		Object dataObj = screen.data.get("screen_data");
		if (dataObj != null && dataObj instanceof JSONObject) {
			JSONObject dataDict = (JSONObject) dataObj;
			selectedData = dataDict.optJSONObject("selectedData");
			// Also update action data
			if (screen.action != null) screen.action.data = dataDict;
		}
		if (selectedData != null) {
			final StoreInfo info = PharmacyListScreen.parsePharmacy(activity, selectedData);
			// Update fields
			// Pharmacy name
			Field2 f = Field2.getFieldByName(screen.fields, "pharmacy_name");
			if (f != null) {
				f.text = info.storeName;
			}
			// Pharmacy address
			f = Field2.getFieldByName(screen.fields, "pharmacy_details");
			if (f != null) {
				if (info.addressStringRaw.isEmpty()) {
					// The option marks a field with no data so it is not shown.
					f.params.add("TDFieldOptionIgnore");
				}
				else {
					f.text = info.addressStringRaw;
				}
				f.accessibilityLabel = info.addressForAccessibilityString;
			}
			// Pharmacy phone number
			f = Field2.getFieldByName(screen.fields, "pharmacy_phone_button");
			if (f != null) {
				final String formattedPhoneNumber = info.formattedPhoneNumber;
				f.title = formattedPhoneNumber;
				if (f.action != null) {
					f.action.value = formattedPhoneNumber;
				}
			}
			// Pharmacy fax number
			f = Field2.getFieldByName(screen.fields, "pharmacy_fax_button");
			if (f != null) {
				if (info.formattedFaxNumber.isEmpty()) {
					f.params.add("TDFieldOptionIgnore");
				}
				else {
					f.title = info.formattedFaxNumber;
				}
			}
			// Pharmacy hours
			f = Field2.getFieldByName(screen.fields, "pharmacy_twenty_four_hour");
			if (f != null) {
				f.text = info.is24hrLabel;
			}
		}
		// Continue with default behavior
		super.onScreenSet(screen);
	}
	
	@Override
	public ServerRequest buildRequest() {
		ServerRequest request = super.buildRequest();
		Object memberObj = request.params.get("logged_in_member_id");
		Object loggedInObj = request.params.get("member_id");
		// Every param from super is discarded except these two member ids.
		request.params = new HashMap<>();
		// The values are swapped: logged_in_member_id gets the member_id value and the other way
		// round. Check the server contract before changing this.
		request.params.put("logged_in_member_id", memberObj);
		request.params.put("member_id", loggedInObj);
		request.params.put("selectedData", buildPharmacyMap(selectedData));
		return request;
	}
}
