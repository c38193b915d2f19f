/*
 * Shows a medical history form where medication and allergy rows can be appended before saving.
 * onScreenSet counts the existing rows to seed each next index and id prefix, wires the two add
 * links, and snapshots the form values. A pick made on a search or form screen reaches
 * medicationListener or allergyListener. The listener writes hidden values into request.params
 * under that index and stages a Field2, which the next onEvent inserts just before its link.
 * canLeave compares current values with the snapshot and asks before discarding, and onResponse
 * stores the saved definition and leaves.
 */
package app.screens;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import app.accessibility.FormTextLabelAccessibility2;
import app.db.Dimens;
import app.db.ViewIds;
import app.chat.BaseScreen;
import app.events.AppEvent;
import app.events.EventSource;
import app.network.ServerResponse;
import app.ui.AppUtils;
import app.ui.FieldExtensionsKt;
import app.ui.FormField;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;

import fields.FieldView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class MedicalHistoryScreen extends BaseScreen{
	// extending row index, id parts
	private int medicationIndex;
	/**
	 * The prefix is the first two dot-separated parts of an existing row's name. New ids are built
	 * as prefix.index.suffix, so "meds.list.0.drug_nm" gives "meds.list", and index 2 then gives
	 * "meds.list.2.drug_nm".
	 */
	private String medicationPrefix = "";

	private int allergyIndex;
	private String allergyPrefix = "";

	private Field2 medicineLinkField;
	private Field2 allergyLinkField;

	/**
	 * A row staged by a listener and the link it goes before; onEvent inserts the row later and
	 * clears pendingField.
	 */
	private Field2 pendingField;
	private Field2 pendingLink;


	/**
	 * Form values captured at the end of onScreenSet; hasUnsavedChanges compares against this
	 * baseline.
	 */
	private HashMap<String, Object> savedValues = new HashMap<>();

	@Override
	public void onScreenSet(Screen a) {
		super.onScreenSet(a);

		// count the rows already present
		for (Map.Entry<String, View> entry : fieldViews.entrySet()) {
			// Only FormField views expose a Field2, so other views are not counted.
			if (!(entry.getValue() instanceof FormField)) continue;

			Field2 f = ((FormField) entry.getValue()).getField();
			if (f.params.contains("TDFieldOptionIsMedicine")) {
				// Each existing medicine row adds one, so with three rows the next new row gets
				// index 3. The prefix comes from whichever matching row the loop visits last.
				medicationIndex++;
				String[] parts = f.name.split("\\.");
				if (parts.length >= 2) {
					medicationPrefix = parts[0] + "." + parts[1];
				} else {
					// A name without a dot falls back to a fixed prefix.
					medicationPrefix = "medication";
				}
			} else if (f.params.contains("TDFieldOptionIsAllergy")) {
				allergyIndex++;
				String[] parts = f.name.split("\\.");
				if (parts.length >= 2) {
					allergyPrefix = parts[0] + "." + parts[1];
				} else {
					allergyPrefix = "allergy";
				}
			}
		}

		for (Field2 f : a.fields) {
			if (f.name.equals("addMedicineLink")) {
				// The link is kept so new rows can be inserted just before it.
				medicineLinkField = f;

				if (f.view != null && f.view instanceof FormField) {
					f.accessibilityLabel = SdkCore.listener.getLocalizedString("Add new medication");
					applyLinkIconMargins(f);
					((FormField) f.view).getField().clickActionListener = new ClickActionListener() {
						@Override
						public void onClick(Field2 field) {
							if (SdkCore.listener != null) SdkCore.listener.trackEvent("Add Medicine", screen.name, "");
							// The search screen gets medicationListener as its delegate and
							// reports the chosen drug through it.
							openMedicationSearch(f.view);
						}
					};
				}
			} else if (f.name.equals("addAllergyLink")) {
				allergyLinkField = f;

				// As with the medicine link, this branch checks that the view is a
				// FormField before casting.
				if (f.view != null && f.view instanceof FormField) {
					f.accessibilityLabel = SdkCore.listener.getLocalizedString("Add new allergy");
					applyLinkIconMargins(f);
					((FormField) f.view).getField().clickActionListener = new ClickActionListener() {
						@Override
						public void onClick(Field2 field) {
							if (SdkCore.listener != null) SdkCore.listener.trackEvent("Add Allergy", screen.name, "");
							// Lets the user choose drug or food/other before the matching allergy
							// screen opens.
							showAddAllergyDialog();
						}
					};
				}
			} else if (f.name.equals("downloadCCR") && FieldExtensionsKt.hasBoldTitleLink(f)) {
				// downloadCCR gets this delegate only when it shows a bold title link and is a
				// FormTextLabelTextView.
				if (f.view instanceof FormTextLabelTextView) {
					ViewCompat.setAccessibilityDelegate(f.view, new FormTextLabelAccessibility2(((FormTextLabelTextView) f.view), f, () -> alwaysTrue()));
				}
			}
		}

		// Taken last, after the links are set up, so an untouched screen compares equal in
		// hasUnsavedChanges.
		collectFormValues(savedValues);
	}

	/**
	 * Called by the medication search with the chosen drug's details.
	 */
	public interface MedicationSelectListener {
		void onMedicationSelected(String name, String code, String type, String quantity, String frequency, String strength, boolean active);
	}

	/**
	 * Called by the allergy screens with the chosen reactant; hcfa selects the drug form of the
	 * params.
	 */
	public interface AllergySelectListener {
		void onAllergySelected(String reactantCd, String reactantCode, String reactionListName, String reaction, boolean hcfa, boolean active);
	}


	/**
	 * Builds a medication row and writes its hidden values into the request params under the same index,
	 * then increments the index so the next row gets a fresh id.
	 */
	private MedicationSelectListener medicationListener = new MedicationSelectListener() {
		@Override
		public void onMedicationSelected(String name, String code, String type, String quantity, String frequency, String strength, boolean active) {
			ArrayList<String> params = new ArrayList<>();
			// Flags are added in a fixed order: inactive, then last, then the row type.
			if (!active) params.add("TDFieldOptionIsInactive");
			// If a row is already shown under the prefix key, its last marker moves to the new
			// row.
			if (!medicationPrefix.isEmpty() && fieldViews.containsKey(medicationPrefix)) {
				unmarkLast(medicationPrefix);
				params.add("TDFieldOptionIsLast");
			}
			params.add("TDFieldOptionIsMedicine");

			// With prefix "meds.list" and index 2 the id is "meds.list.2.actively_taking_flg";
			// every param below uses the same index.
			String id = medicationPrefix + "." + medicationIndex + ".actively_taking_flg";

			Field2 f = new Field2();
			f.params = params;
			f.name = id;
			f.title = name;
			// The subtitle joins quantity and strength, e.g. "30, 10 mg".
			f.text = quantity + ", " + strength;
			f.type = "cellWithSubtitle";

			// The two options mirror active: Y is selected for a drug still taken, and N
			// otherwise.
			FieldOption o1 = new FieldOption();
			o1.text = SdkCore.listener.getLocalizedString("Currently taking");
			o1.name = "Y";
			o1.value = "Y";
			o1.selected = active;
			f.options.add(o1);

			FieldOption o2 = new FieldOption();
			o2.text = SdkCore.listener.getLocalizedString("Not currently taking");
			o2.name = "N";
			o2.value = "N";
			o2.selected = !active;
			f.options.add(o2);

			String drug_nm_id = medicationPrefix + "." + medicationIndex + ".drug_nm";
			String drug_quantity_id = medicationPrefix + "." + medicationIndex + ".drug_quantity";
			String drug_frequency_id = medicationPrefix + "." + medicationIndex + ".drug_frequency";
			String drug_type_id = medicationPrefix + "." + medicationIndex + ".drug_type";
			String drug_cd_id = medicationPrefix + "." + medicationIndex + ".drug_cd";
			String drug_type_cd_id = medicationPrefix + "." + medicationIndex + ".drug_type_cd";

			// These values exist only in the request, not as fields on screen.
			request.params.put(drug_nm_id, name);
			request.params.put(drug_cd_id, code);
			request.params.put(drug_type_cd_id, type);
			request.params.put(drug_quantity_id, quantity);
			request.params.put(drug_frequency_id, frequency);
			// drug_type is always the literal "medication"; the caller's type goes to
			// drug_type_cd.
			request.params.put(drug_type_id, "medication");
			// Incremented only after every id is built, so the row and its params share one index.
			medicationIndex++;

			// The row is only staged here; it is inserted on the next onEvent.
			pendingField = f;
			pendingLink = medicineLinkField;
		}
	};


	private AllergySelectListener allergyListener = new AllergySelectListener() {
		@Override
		public void onAllergySelected(String reactantCd, String reactantCode, String reactionListName, String reaction, boolean hcfa, boolean active) {
			ArrayList<String> params = new ArrayList<>();
			if (!active) params.add("TDFieldOptionIsInactive");
			if (!allergyPrefix.isEmpty() && fieldViews.containsKey(allergyPrefix)) {
				unmarkLast(allergyPrefix);
				params.add("TDFieldOptionIsLast");
			}
			params.add("TDFieldOptionIsAllergy");

			// E.g. prefix "al.list", index 1 gives "al.list.1.current_allergy_flg".
			String id = allergyPrefix + "." + allergyIndex + ".current_allergy_flg";

			Field2 f = new Field2();
			f.params = params;
			f.name = id;
			f.title = reactantCode;
			f.text = reaction;
			f.type = "cellWithSubtitle";

			FieldOption o1 = new FieldOption();
			o1.text = SdkCore.listener.getLocalizedString("Still allergic");
			o1.name = "Y";
			o1.value = "Y";
			o1.selected = active;
			f.options.add(o1);

			FieldOption o2 = new FieldOption();
			o2.text = SdkCore.listener.getLocalizedString("No longer allergic");
			o2.name = "N";
			o2.value = "N";
			o2.selected = !active;
			f.options.add(o2);

			// Only drug allergies (hcfa true) send a type code and the reaction list name as
			// allergy_cd.
			if (hcfa) {
				String allergy_type_cd_id = allergyPrefix + "." + allergyIndex + ".allergy_type_cd";
				String allergy_cd_id = allergyPrefix + "." + allergyIndex + ".allergy_cd";

				request.params.put(allergy_type_cd_id, "ALLERGY_REMEDY");
				request.params.put(allergy_cd_id, reactionListName);
			}

			String reactant_id = allergyPrefix + "." + allergyIndex + ".reactant";
			String reaction_id = allergyPrefix + "." + allergyIndex + ".reaction";
			String type_id = allergyPrefix + "." + allergyIndex + ".allergy_type";
			request.params.put(reactant_id, reactantCd);
			request.params.put(reaction_id, reaction);
			// Chooses between exactly two values, "Drug" when hcfa is true and "Food" otherwise.
			request.params.put(type_id, hcfa ? "Drug" : "Food");
			allergyIndex++;

			pendingField = f;
			pendingLink = allergyLinkField;
		}
	};

	@Override
	public void onEvent(AppEvent msg, HashMap<EventSource, Object> ctx) {
		// The base handling runs first, then any staged row is inserted.
		super.onEvent(msg, ctx);

		if (pendingField != null && pendingLink != null) {
			applyLink(pendingField, pendingLink);
			// Clearing pendingField makes each staged row go in once; pendingLink stays until the
			// next pick overwrites it.
			pendingField = null;
		}
	}

	// dialogs
	private void showAddAllergyDialog() {
		Dialog dialog = activity.createDialog();
		dialog.show();

		// Views are looked up only after show().
		TextView titleView = dialog.findViewById(ViewIds.allergyDialogTitle);
		titleView.setText(SdkCore.listener.getLocalizedString("Add new allergy"));
		ViewCompat.setAccessibilityDelegate(titleView, new AccessibilityDelegateCompat() {
			@Override
			public void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfoCompat accessibilityNodeInfoCompat) {
				super.onInitializeAccessibilityNodeInfo(view, accessibilityNodeInfoCompat);
				// Marks the title as a heading for screen readers.
				accessibilityNodeInfoCompat.setHeading(true);
			}
		});

		TextView cancel = dialog.findViewById(ViewIds.allergyDialogCancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.dismissDialog();
			}
		});

		// Both radio buttons are created in code and added to the dialog's group; medBtn's checked
		// state later picks the drug path.
		RadioGroup group = dialog.findViewById(ViewIds.allergyDialogOptions);
		RadioButton medBtn = AppUtils.createRadioButton(activity);
		medBtn.setText(SdkCore.listener.getLocalizedString("Drug"));
		group.addView(medBtn);

		RadioButton otherBtn = AppUtils.createRadioButton(activity);
		otherBtn.setText(SdkCore.listener.getLocalizedString("Food/Other"));
		group.addView(otherBtn);

		// With a voice assistant on, tapping a button only checks it and a separate confirm acts
		// on the choice. Otherwise a tap acts at once.
		if (SdkCore.isVoiceAssistantActive()) {
			TextView confirm = dialog.findViewById(ViewIds.allergyDialogConfirm);

			// confirm button is shown once an option is checked
			group.setOnCheckedChangeListener((group1, checkedId) -> updateHintVisibility(confirm, group1, checkedId));

			// click events
			confirm.setOnClickListener(v -> onAddDialogConfirm(medBtn, v));
		} else {
			medBtn.setOnClickListener(v -> onAddMedicationClicked(v));
			otherBtn.setOnClickListener(v -> onAddAllergyOtherClicked(v));
		}
	}

	private void openMedicationSearch(View sender) {
		BaseScreen s = Screen.loadScreenByName(context, "SearchMedicationModal");
		// If the modal does not load, nothing happens.
		if (s == null) return;

		// The named modal must load as a SearchMedicationScreen, or this cast throws
		// ClassCastException.
		SearchMedicationScreen m = (SearchMedicationScreen) s;

		hideKeyboard(sender);

		m.screen.delegate = medicationListener;
		navigator.pushScreen(m, true);
	}

	private static void updateHintVisibility(TextView confirm, RadioGroup group, int checkedId) {
		// RadioGroup reports -1 when no button is checked, so confirm hides again.
		if (checkedId != -1) {
			confirm.setVisibility(View.VISIBLE);
		} else {
			confirm.setVisibility(View.GONE);
		}
	}

	private void onAddDialogConfirm(RadioButton v, View v1) {
		// With drug checked, the allergy search opens; any other state opens the food/other form.
		if (v.isChecked()) {
			openAllergySearch();
		} else {
			openOtherAllergyForm();
		}
		context.dismissDialog();
	}

	private void onAddMedicationClicked(View v) {
		openAllergySearch();
	}

	private void onAddAllergyOtherClicked(View v) {
		openOtherAllergyForm();
	}

	/**
	 * Takes the last-row marker off the row shown under key, so the row added next can carry it.
	 */
	private void unmarkLast(String key) {
		View view = fieldViews.get(key);
		if (view instanceof FormField) {
			((FormField) view).getField().params.remove("TDFieldOptionIsLast");
			((FormField) view).update();
		}
	}

	/**
	 * Adds the staged row to the screen just before its link field, and creates its view there.
	 */
	private void applyLink(Field2 field, Field2 link) {
		// With the link at index 5, the row goes in at 5 and the link moves to 6, so new rows
		// stack above the link in the order added. Without the link, the row is appended.
		int listIndex = screen.fields.indexOf(link);
		if (listIndex >= 0) {
			screen.fields.add(listIndex, field);
		} else {
			screen.fields.add(field);
		}
		ViewGroup parent = contentLayout;
		Integer viewIndex = null;
		// The view goes into the link's own parent at the link's position; otherwise it goes into
		// contentLayout with a null index.
		if (link.view != null && link.view.getParent() instanceof ViewGroup) {
			parent = (ViewGroup) link.view.getParent();
			viewIndex = parent.indexOfChild(link.view);
		}
		// Follow-up creation runs only when addField reports success.
		if (addField(parent, viewIndex, field)) {
			ArrayList<Field2> created = new ArrayList<>();
			created.add(field);
			onFieldsCreated(created);
		}
	}

	private void applyLinkIconMargins(Field2 field) {
		if (field.view instanceof FieldView) {
			// adjusting icon alignment
			FieldView fieldView = (FieldView) field.view;
			if (fieldView.getImage() != null) {
				LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) fieldView.getImage().getLayoutParams();
				// Dimension resources are converted to whole pixels for the icon's layout params.
				params1.leftMargin = activity.getResources().getDimensionPixelSize(Dimens.linkIconLeftMargin);
				params1.topMargin = activity.getResources().getDimensionPixelSize(Dimens.linkIconTopMargin);
				fieldView.getImage().setLayoutParams(params1);
			}
		}
	}

	private void collectFormValues(HashMap<String, Object> out) {
		for (String key : fieldViews.keySet()) {
			View view = fieldViews.get(key);
			if (!(view instanceof FormField)) continue;

			Object fieldValue = ((FormField) view).getFieldValue();
			// Null values are left out, so a field that was null in both snapshots is not a
			// change.
			if (fieldValue != null) {
				out.put(key, fieldValue);
			}
		}
	}

	private void openAllergySearch() {
		BaseScreen s = Screen.loadScreenByName(context, "SearchAllergyModal");
		if (s == null) return;

		s.screen.delegate = allergyListener;

		navigator.pushScreen(s, true);
		// Dismissing after the push closes the add-allergy dialog that led here.
		activity.dismissDialog();
	}

	private void openOtherAllergyForm() {
		BaseScreen s = Screen.loadScreenByName(context, "AddAllergyOther");
		if (s == null) return;

		s.screen.delegate = allergyListener;
		navigator.pushScreen(s, true);
		activity.dismissDialog();
	}

	private boolean hasUnsavedChanges() {
		HashMap<String, Object> map = new HashMap<>();
		collectFormValues(map);
		// Any added, removed or altered value counts as unsaved.
		return !(map.size() == savedValues.size() && map.entrySet().equals(savedValues.entrySet()));
	}

	@Override
	public boolean canLeave() {
		if (hasUnsavedChanges()) {
			confirmLeave();
			// Leaving is refused while changes exist; the alert's OK action leaves on its own.
			return false;
		}
		return true;
	}

	public void confirmLeave() {
		ArrayList<Field2> actions = new ArrayList<>();

		Field2 okActionField = new Field2();
		okActionField.title = context.getString(android.R.string.ok);
		okActionField.color = "green";
		okActionField.clickActionListener = new ClickActionListener() {
			@Override
			public void onClick(Field2 field) {
				// Sets the flag before popping to root; onScreenShown resets it to false.
				activity.setExitConfirmed(true);
				navigator.popToRoot(true, false, null);
			}
		};
		actions.add(okActionField);

		// Cancel is passed only as a button title; OK is the sole action with a listener.
		activity.showAlert(SdkCore.listener.getLocalizedString("Are you sure you want to leave?"), null, SdkCore.listener.getLocalizedString("All your changes will be discarded if you don't save"), activity.getResources().getString(android.R.string.cancel), actions, false, null);
	}

	@Override
	public void onResponse(ServerResponse response) {
		// The stored definition becomes the answer's history when it carries one, else the one
		// just saved, so the history opens again with what was saved.
		Screen saved = screen.deepCopy(null);
		// A screen whose name matches case-insensitively replaces the copy, and if several match,
		// the last one wins.
		for (Screen s : response.screens) if (screen.name.equalsIgnoreCase(s.name)) saved = s;
		SdkCore.eventSink.replaceScreen(saved);
		super.onResponse(response);

		// Inside a modal, the response goes to the presenting screen, which reprocesses it only
		// for two named screens, then the modal closes. Outside one, only an ehr update URL
		// returns the user to root.
		if (activity.navigator.isPresentingModal()) {
			BaseScreen presenting = activity.navigator.getPresentingScreen();
			if (presenting != null) {
				presenting.response = response;
				if (presenting.screen.name.equals("ConsultationMembers") || presenting.screen.name.equals("MyGardafen")) {
					presenting.onResponse(response);
				}
			}
			activity.navigator.popScreen();
		} else {
			String url = response.url;
			if (url != null && url.endsWith("screens/ehr/update")) {
				activity.navigator.popToRoot(true, false, null);
			}
		}
	}

	@Override
	public void onScreenShown() {
		// Each showing clears the confirmed-exit flag that confirmLeave sets.
		activity.setExitConfirmed(false);
	}

	/**
	 * Passed to the downloadCCR accessibility delegate as a condition that always holds.
	 */
	private static Boolean alwaysTrue() {
		return true;
	}
}
