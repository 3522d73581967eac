/*
 * Edits a member's medication and allergy lists on a deep copy of the screen model. prefillFields
 * learns each list's key prefix and entry count from the existing entry widgets, wires the two add
 * links to their modals and snapshots the field values. The selection listeners are handed to the
 * pushed search screens as delegates. Each one writes the entry's extended properties into
 * flowData under "prefix.index.name", advances the index and parks a new field, which onAppEvent
 * inserts above its add link. Saving merges the copy into the SDK and pops the screen, while going
 * back with changes asks for confirmation first.
 */
package app.screens;

import app.api.FieldsUpdateEvent;
import app.base.BaseScreen;
import app.events.AppEvent;
import app.events.EventSource;
import app.res.AssetRes;
import app.res.ColorRes2;
import app.ui.FieldWidget;
import app.ui.FormFieldUtils;

import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.gardafen.members.sdk.AppSdk;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.SdkUtils;
import com.gardafen.members.sdk.views.FormLabelView;
import com.gardafen.members.sdk.views.FormTextLabelTextView;
import com.gardafen.members.sdk.views.OnActionListener;

import accessibility.FormLabelAccessibility2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public final class MedicationAllergyScreen extends BaseScreen
{
	/**
	 * Prefix of medicine entry names, made of their first two dot-separated parts (for "a.b.3.x"
	 * it is "a.b"). Stays empty until a medicine entry is found.
	 */
	private String medicineKey = "";
	private String allergyKey = "";
	/**
	 * Start at the number of existing entries of each kind and serve as the index for the next new
	 * entry; each selection adds one.
	 */
	private int medicineIndex, allergyIndex;
	/**
	 * Set by a selection listener and consumed by onAppEvent; pendingLinkField is the add link the
	 * new field goes above.
	 */
	private Field2 pendingField;
	private Field2 pendingLinkField;
	/**
	 * The add links found in prefillFields; they stay null when the screen has no field of that
	 * name.
	 */
	private Field2 addMedicineField;
	private Field2 addAllergyField;
	
	// This keeps the value of the screen's fields when first shown. Used to detect if the user has changed anything before navigating back
	private HashMap<String, Object> initialValues = new HashMap<>();

	@Override
	public void onBack()
	{
		// Returning here keeps the screen; only the OK action of the confirmation pops it.
		if (hasUnsavedChanges())
		{
			confirmLeaveWithoutSaving();
			return;
		}
		else
		{
			super.onBack();
		}
	}

	@Override
	public void onShown()
	{
		// Clears any busy indicator once this screen is visible, such as the one the discard
		// action sets before popping.
		activity.setBusy(false);
	}

	/**
	 * New entries go into a copy of the screen's model: saving registers it (onFieldsUpdated),
	 * leaving without saving drops it.
	 */
	@Override
	public void bindScreen(Screen sc)
	{
		// Binding the copy means entries added here reach the SDK's data only through mergeItems
		// in onFieldsUpdated.
		super.bindScreen(sc.deepCopy(sc.parentScreen));
	}

	@Override
	public void prefillFields(Screen sc)
	{
		// Runs first so that views holds the field widgets scanned below.
		super.prefillFields(sc);

		Iterator<String> iterator = views.keySet().iterator();
		while (iterator.hasNext())
		{
			String key = iterator.next();
			View view = views.get(key);
			if (!(view instanceof FieldWidget))
			{
				continue;
			}

			FieldWidget fw = (FieldWidget) view;
			Field2 field = fw.getField();
			// Entries are recognised by their params, not by their names.
			if (field.params.contains("TDFieldOptionIsMedicine"))
			{
				medicineIndex++;
				// Splits on a literal dot. The prefix comes from whichever matching widget is
				// visited last, and a name with fewer than two parts falls back to "medication".
				String[] nameParts = field.name.split("\\.");
				if (nameParts.length >= 2)
				{
					medicineKey = nameParts[0] + "." + nameParts[1];
				}
				else
				{
					medicineKey = "medication";
				}
			}
			else if (field.params.contains("TDFieldOptionIsAllergy"))
			{
				allergyIndex++;
				String[] nameParts = field.name.split("\\.");
				if (nameParts.length >= 2)
				{
					allergyKey = nameParts[0] + "." + nameParts[1];
				}
				else
				{
					// Same fallback as for medicines, with "allergy" as the prefix.
					allergyKey = "allergy";
				}
			}
		}

		for (Field2 field : sc.fields)
		{			
			if (field.name.equals("addMedicineLink"))
			{
				addMedicineField = field;
				if (field.view != null && field.view instanceof FieldWidget)
				{
					field.accessibilityLabel = SdkCore.sessionListener.getLocalizedString("Add new medication");
					// The click handler goes on the widget's own field, which receives taps on the
					// link.
					applyIconMargins(field);
					((FieldWidget) field.view).getField().clickActionListener = new OnActionListener()
					{
						@Override
						public void onAction(Field2 ffield)
						{
							AppSdk sl = SdkCore.sessionListener;
							if (sl != null)
							{
								sl.trackEventSimple("Add Medicine", screen.name, "");
							}
							// Records an analytics event when a session listener exists, then
							// opens the medication search; the same steps below open the allergy
							// choice dialog.
							showSearchMedicationModal(field.view);
						}					
					};
				}
			}
			else if (field.name.equals("addAllergyLink"))
			{	
				addAllergyField = field;
				if (field.view != null)
				{
					field.accessibilityLabel = SdkCore.sessionListener.getLocalizedString("Add new allergy");
					applyIconMargins(field);		
					((FieldWidget) field.view).getField().clickActionListener = new OnActionListener()
					{
						@Override
						public void onAction(Field2 ffield)
						{	
							AppSdk sl = SdkCore.sessionListener;
							if (sl != null)
							{
								sl.trackEventSimple("Add Allergy", screen.name, "");
							}
							showAddAllergyDialog();
						}					
					};
				}
			}
			else if (field.name.equals("downloadCCR") && FormFieldUtils.hasBoldLink(field))
			{ 
				if (field.view instanceof FormTextLabelTextView)
				{
					// A downloadCCR label with a bold link gets the label accessibility delegate,
					// with a predicate that always returns true.
					ViewCompat.setAccessibilityDelegate(field.view, new FormLabelAccessibility2((FormTextLabelTextView) field.view, field, () -> alwaysTrue()));
				}
			}
		}
		
		// The snapshot is taken after all prefilling, so only later edits count as unsaved
		// changes.
		collectFieldValues(initialValues);
	}

	// Adjust the icon margins of a field view
	private void applyIconMargins(Field2 field)
	{
		// Only a FormLabelView with an icon is adjusted; margins come from the dimension resources
		// ColorRes2.colorAltG0 (left) and ColorRes2.colorAltH0 (top).
		if (field.view instanceof FormLabelView)
		{
			FormLabelView flv = (FormLabelView) field.view;
			if (flv.icon != null)
			{
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) flv.icon.getLayoutParams();
				lp.leftMargin = activity.getResources().getDimensionPixelSize(ColorRes2.colorAltG0);
				lp.topMargin = activity.getResources().getDimensionPixelSize(ColorRes2.colorAltH0);
				flv.icon.setLayoutParams(lp);
			}
		}
	}

	// Show the alert to confirm the user is willing to leave without saving. Used only when user has changed one of the edit field values
	public void confirmLeaveWithoutSaving()
	{
		// Only the OK button carries an action; the cancel label is passed to showAlert
		// separately.
		ArrayList<Field2> buttons = new ArrayList<Field2>();
		Field2 discardButton = new Field2();
		discardButton.title = activity.getString(android.R.string.ok);
		discardButton.color = "green";
		discardButton.clickActionListener = new OnActionListener()
		{
			@Override
			public void onAction(Field2 field2)
			{
				// Marks the activity busy before popping; onShown clears the flag again.
				activity.setBusy(true);
				navigator.popScreen(true, false, null);
			}
		};
		buttons.add(discardButton);
		activity.showAlert(SdkCore.sessionListener.getLocalizedString("Are you sure you want to leave?"), null, SdkCore.sessionListener.getLocalizedString("All your changes will be discarded if you don't save"),
				activity.getResources().getString(android.R.string.cancel), buttons, false, null);
	}

	// Check to see if user has changed anything. This method goes through the fields of the screen and collects their values in a map.
	// The map is then compared to the map of field values that was made when the screen was first shown
	private boolean hasUnsavedChanges()
	{
		// Values are compared with equals. A field whose value turns null is left out by
		// collectFieldValues, so clearing a field also counts as a change.
		HashMap<String, Object> newValues = new HashMap<>();
		collectFieldValues(newValues);
		
		// If the size of the map has changed it must have changed something
		if (newValues.size() != initialValues.size())
		{
			return true;
		}
		
		// Check for difference in the values
		if (!newValues.entrySet().equals(initialValues.entrySet()))
		{
			return true;
		}

		return false;
	}

	private void collectFieldValues(HashMap<String, Object> map)
	{
		// Keys are those of views. Only FieldWidget views are read, and a null value is skipped
		// rather than stored.
		Iterator<String> iter = views.keySet().iterator();
		while (iter.hasNext())
		{
			String key = iter.next();
			View view = views.get(key);
			if (!(view instanceof FieldWidget))
			{
				continue;
			}

			FieldWidget fw = (FieldWidget) view;
			Object value = fw.getFieldValue();
			if (value != null)
			{
				map.put(key, fw.getFieldValue());
			}
		}
	}

	@Override
	public void onFieldsUpdated(FieldsUpdateEvent ev)
	{
		// Merging the edited copy is what commits new entries, and it happens before the base
		// class handles the update.
		SdkCore.sdkHelper.mergeItems(Collections.singletonList(screen));

		super.onFieldsUpdated(ev);

		// If a screen lies beneath this one, it takes over this screen's parent and this screen is
		// popped. Only ConsultationMembers and MyGardafen get the update passed on.
		if (!activity.navigator.screenStack.isEmpty())
		{
			BaseScreen nextScreen = activity.navigator.getTopScreen();
			if (nextScreen != null)
			{
				if (nextScreen.screen.name.equals("ConsultationMembers") || nextScreen.screen.name.equals("MyGardafen"))
				{	
					nextScreen.onFieldsUpdated(ev);
				}
			}
			activity.navigator.popScreen(true, false, null);
		}
		else
		{
			// With no screen underneath, this screen pops only when the save went to a URL ending
			// in "screens/ehr/update"; otherwise it stays.
			String url = ev.url;
			if (url != null && url.endsWith("screens/ehr/update"))
			{
				activity.navigator.popScreen(true, false, null);
			}
		}
	}

	/**
	 * Delegate given to the medication search screen. Each call describes one chosen drug and adds
	 * one list entry.
	 */
	private MedicationSelectionListener medicineSelectionListener = new MedicationSelectionListener()
	{
		@Override
		public void onMedicationSelected(String name, String code, String typeCode, String quantity, String frequency, String desc, boolean active)
		{
			ArrayList<String> params = new ArrayList<>();
			if (!active)
			{
				// An inactive drug adds this param; the Y/N options below are preselected from the
				// same flag.
				params.add("TDFieldOptionIsInactive");
			}

			// When a view exists under the bare prefix, the old last entry loses its last flag and
			// the new entry takes it.
			if (!medicineKey.isEmpty() && views.containsKey(medicineKey))
			{
				markLast(medicineKey);
				params.add("TDFieldOptionIsLast");
			}

			params.add("TDFieldOptionIsMedicine");

			// With prefix "a.b" and index 2 this gives "a.b.2.actively_taking_flg", and the
			// extended properties below become "a.b.2.drug_nm", "a.b.2.drug_cd" and so on.
			String mKey = medicineKey + "." + medicineIndex + ".actively_taking_flg";
			Field2 currentlyTaking = new Field2();
			currentlyTaking.params = params;
			currentlyTaking.name = mKey;
			currentlyTaking.title = name;
			// The subtitle reads "quantity, desc".
			currentlyTaking.text = quantity + ", " + desc;
			currentlyTaking.type = "cellWithSubtitle";

			FieldOption option = new FieldOption();
			option.text = SdkCore.sessionListener.getLocalizedString("Currently taking");
			option.name = "Y";
			option.value = "Y";
			option.selected = active;
			currentlyTaking.options.add(option);

			option = new FieldOption();
			option.text = SdkCore.sessionListener.getLocalizedString("Not currently taking");
			option.name = "N";
			option.value = "N";
			option.selected = !active;
			currentlyTaking.options.add(option);

			// Add the extended properties
			String nameField = medicineKey + "." + medicineIndex + ".drug_nm";
			String quantityField = medicineKey + "." + medicineIndex + ".drug_quantity";
			String frequencyField = medicineKey + "." + medicineIndex + ".drug_frequency";
			String typeField = medicineKey + "." + medicineIndex + ".drug_type";
			String codeField = medicineKey + "." + medicineIndex + ".drug_cd";
			String typeCodeField = medicineKey + "." + medicineIndex + ".drug_type_cd";

			// The extended properties go into flowData rather than into a field, so only the Y/N
			// flag is shown on screen.
			flowData.values.put(nameField, name);
			flowData.values.put(codeField, code);
			flowData.values.put(typeCodeField, typeCode);
			flowData.values.put(quantityField, quantity);
			flowData.values.put(frequencyField, frequency);
			flowData.values.put(typeField, "medication");

			// Moves the index on so the next selection cannot overwrite these keys.
			medicineIndex++;

			// The new field is linked in once the next app event arrives
			pendingField = currentlyTaking;
			pendingLinkField = addMedicineField;
		}
	};

	/**
	 * Delegate given to both allergy screens. The drug flag decides whether a code is stored and
	 * whether the type is "Drug" or "Food".
	 */
	private AllergySelectionListener allergySelectionListener = new AllergySelectionListener()
	{
		@Override
		public void onAllergySelected(String reactant, String name, String code, String reaction, boolean drug, boolean active)
		{
			ArrayList<String> params = new ArrayList<>();
			if (!active)
			{
				params.add("TDFieldOptionIsInactive");
			}

			// Same last-entry handoff as for medicines, using the allergy prefix.
			if (!allergyKey.isEmpty() && views.containsKey(allergyKey))
			{
				markLast(allergyKey);
				params.add("TDFieldOptionIsLast");
			}

			params.add("TDFieldOptionIsAllergy");

			String aKey = allergyKey + "." + allergyIndex + ".current_allergy_flg";
			Field2 currentlyAllergic = new Field2();
			currentlyAllergic.params = params;
			currentlyAllergic.name = aKey;
			currentlyAllergic.title = name;
			currentlyAllergic.text = reaction;
			currentlyAllergic.type = "cellWithSubtitle";

			FieldOption option = new FieldOption();
			option.text = SdkCore.sessionListener.getLocalizedString("Still allergic");
			option.name = "Y";
			option.value = "Y";
			option.selected = active;
			currentlyAllergic.options.add(option);

			option = new FieldOption();
			option.text = SdkCore.sessionListener.getLocalizedString("No longer allergic");
			option.name = "N";
			option.value = "N";
			option.selected = !active;
			currentlyAllergic.options.add(option);

			// Add the extended properties
			if (drug)
			{
				String typeCodeField = allergyKey + "." + allergyIndex + ".allergy_type_cd";
				String codeField = allergyKey + "." + allergyIndex + ".allergy_cd";
				flowData.values.put(typeCodeField, "ALLERGY_REMEDY");
				flowData.values.put(codeField, code);
			}

			String typeField = allergyKey + "." + allergyIndex + ".reactant";
			String reactionField = allergyKey + "." + allergyIndex + ".reaction";
			String sourceField = allergyKey + "." + allergyIndex + ".allergy_type";
			flowData.values.put(typeField, reactant);
			flowData.values.put(reactionField, reaction);
			flowData.values.put(sourceField, drug ? "Drug" : "Food");

			// Advances the index so the next allergy gets its own keys.
			allergyIndex++;

			// The new field is linked in once the next app event arrives
			pendingField = currentlyAllergic;
			pendingLinkField = addAllergyField;
		}
	};

	@Override
	public void onAppEvent(AppEvent type, HashMap<EventSource, Object> map)
	{
		super.onAppEvent(type, map);

		// Insertion waits for the next app event instead of running inside the listener. Clearing
		// pendingField makes sure a later event does not insert the same field again.
		if (pendingField != null && pendingLinkField != null)
		{
			linkField(pendingField, pendingLinkField);
			pendingField = null;
		}
	}

	private void showAddAllergyDialog()
	{
		// The dialog is shown before its views are looked up, because an Android dialog creates
		// its content only then.
		Dialog dlg = activity.createDialog();
		dlg.show();

		TextView title = (TextView) dlg.findViewById(AssetRes.dialogTitle);
		title.setText(SdkCore.sessionListener.getLocalizedString("Add new allergy"));
		ViewCompat.setAccessibilityDelegate(title, new AccessibilityDelegateCompat()
		{
			@Override
			public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info)
			{
				super.onInitializeAccessibilityNodeInfo(host, info);
				// Announces the title as a heading to screen readers.
				info.setHeading(true);
			}
		});

		TextView okay = (TextView) dlg.findViewById(AssetRes.dialogOkButton);
		okay.setOnClickListener(new android.view.View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Closes the dialog without acting on any choice.
				activity.dismissDialog();
			}
		});

		final RadioGroup choiceGroup = (RadioGroup) dlg.findViewById(AssetRes.dialogOptionsGroup);
		RadioButton drugButton = SdkUtils.createRadioButton(activity);
		drugButton.setText(SdkCore.sessionListener.getLocalizedString("Drug"));
		choiceGroup.addView(drugButton);

		RadioButton otherButton = SdkUtils.createRadioButton(activity);
		otherButton.setText(SdkCore.sessionListener.getLocalizedString("Food/Other"));
		choiceGroup.addView(otherButton);

		// With a screen reader, picking a radio button only selects it and a continue button opens
		// the flow. Without one, tapping a button opens its flow at once.
		if (SdkCore.isScreenReaderEnabled())
		{
			// With a screen reader the choice is confirmed by a separate button
			final TextView continueButton = (TextView) dlg.findViewById(AssetRes.dialogConfirmButton);
			choiceGroup.setOnCheckedChangeListener((radioGroup, id) -> updateChoiceVisibility(continueButton, radioGroup, id));
			continueButton.setOnClickListener(myView -> openSelectedAllergyFlow(drugButton, myView));
		}
		else
		{
			drugButton.setOnClickListener(myView -> openSearchAllergy(myView));
			otherButton.setOnClickListener(myView -> openAddOtherAllergy(myView));
		}
	}

	private static void updateChoiceVisibility(TextView continueButton, RadioGroup radioGroup, int id)
	{
		// RadioGroup reports -1 when the selection is cleared, which hides the continue button
		// again.
		if (id != -1)
		{
			continueButton.setVisibility(View.VISIBLE);
		}
		else
		{
			continueButton.setVisibility(View.GONE);
		}
	}

	private void openSelectedAllergyFlow(RadioButton drugButton, View v)
	{
		// Anything other than the drug button, including no choice at all, opens the "other"
		// allergy screen.
		if (drugButton.isChecked())
		{
			showSearchAllergyModal();
		}
		else
		{
			showAddAllergyOtherModal();
		}	
		activity.dismissDialog();
	}

	private void openSearchAllergy(View v)
	{
		showSearchAllergyModal();
	}

	private void openAddOtherAllergy(View v)
	{
		showAddAllergyOtherModal();
	}

	private void showSearchMedicationModal(View v)
	{
		// A missing "SearchMedicationModal" screen leaves the tap without effect.
		SearchMedicationScreen searchScreen = (SearchMedicationScreen) Screen.loadScreenByName(activity, "SearchMedicationModal");
		if (searchScreen == null)
		{
			return;
		}

		SdkUtils.hideKeyboard(activity);
			
		// The search screen reports its choice through this delegate, which fills pendingField.
		searchScreen.screen.delegate = medicineSelectionListener;
		navigator.pushScreen(searchScreen, true);

	}

	private void showSearchAllergyModal()
	{
		BaseScreen searchScreen = Screen.loadScreenByName(activity, "SearchAllergyModal");
		if (searchScreen == null)
		{
			return;
		}
		// Both allergy screens share one listener. The choice dialog is closed only after the
		// push, and only when the screen could be loaded.
		searchScreen.screen.delegate = allergySelectionListener;
		navigator.pushScreen(searchScreen, true);
		activity.dismissDialog();
	}

	private void showAddAllergyOtherModal()
	{
		BaseScreen searchScreen = Screen.loadScreenByName(activity, "AddAllergyOther");
		if (searchScreen == null)
		{
			return;
		}
		searchScreen.screen.delegate = allergySelectionListener;
		navigator.pushScreen(searchScreen, true);
		activity.dismissDialog();
	}

	/**
	 * The entry of the list under the key that was flagged last stops being last: a new entry
	 * follows it.
	 */
	private void markLast(String key)
	{
		for (Field2 field : screen.fields)
		{
			// Prefixing with key plus a dot keeps "a.b" from matching "a.bc". remove returns true
			// only when the flag was present, so only entries that held it are refreshed.
			if (field.name.startsWith(key + ".") && field.params.remove("TDFieldOptionIsLast") && field.view instanceof FieldWidget)
			{
				((FieldWidget) field.view).refreshLayout();
			}
		}
	}

	/**
	 * Shows the new entry just above the link that adds entries of its kind.
	 */
	private void linkField(Field2 field, Field2 link)
	{
		// -1 when the link has no view.
		int index = link.view == null ? -1 : contentLayout.indexOfChild(link.view);
		// The field takes the link's place in the model, pushing the link down one (link at 5
		// means field at 5, link at 6). A link missing from the list puts the field first.
		screen.fields.add(Math.max(screen.fields.indexOf(link), 0), field);
		addFieldView(contentLayout, index, field);
	}

	/**
	 * Predicate for the downloadCCR accessibility delegate.
	 */
	private static Boolean alwaysTrue()
	{
		return true;
	}

	/**
	 * Implemented by medicineSelectionListener, which is set as the medication search screen's
	 * delegate.
	 */
	public interface MedicationSelectionListener
	{
		void onMedicationSelected(String name, String code, String typeCode, String quantity, String frequency, String desc, boolean active);
	}

	/**
	 * Implemented by allergySelectionListener, which is set as the delegate of both allergy
	 * screens.
	 */
	public interface AllergySelectionListener
	{
		void onAllergySelected(String reactant, String name, String code, String reaction, boolean drug, boolean active);
	}
}
