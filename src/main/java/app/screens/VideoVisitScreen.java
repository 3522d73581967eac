/*
 * Sets a video visit screen's start button and caption to a pending or a waiting-room state.
 * prefillFields finds the button, shows the pending state by default and reads the consult id from
 * the hidden fields. When an id exists, the state is chosen from the time in the "when" field and
 * the consult's entry in screen_data.video_auth_details is stored. Both states share the caption
 * field and name the other party through getOtherPartyFirstName.
 */
package app.screens;

import app.base.BaseScreen;
import app.ui.TdLog;

import android.view.View;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.utils.SdkUtils;
import com.gardafen.members.sdk.views.CallToActionView;
import com.gardafen.members.sdk.views.FormTextLabelTextView;
import com.gardafen.members.sdk.views.FormTextPairView;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Minutes;
import org.json.JSONObject;

// this screen shows data for a video visit
public class VideoVisitScreen extends BaseScreen
{
	/**
	 * Stays null until loaded, and also when screen_data holds no entry for this consult.
	 */
	public JSONObject consultDetails;
	/**
	 * -1 when no hidden consult_id field exists.
	 */
	public long consultId;

	/**
	 * Null when "start_video" is not a CallToActionView; every button change is then skipped.
	 */
	private CallToActionView startVideoButton;

	@Override
	public void prefillFields(Screen sc)
	{
		super.prefillFields(sc);

		// find start video button
		View view = views.get("start_video");
		if (view instanceof CallToActionView)
		{
			startVideoButton = (CallToActionView) view;
		}

		if (startVideoButton != null)
		{
			// default to 'pending screen' instead of using a waiting room
			showPendingVideoState();
		}

		// Must be set before updateVideoVisitState, which reads the field.
		consultId = readConsultId();

		TdLog.logInfo(this, "consult_id: " + consultId);

		if (consultId != -1)
		{
			updateVideoVisitState();
			consultDetails = loadVideoAuthDetails(consultId);
		}
	}

	/**
	 * Read consult ID from screen fields
	 */
	protected int readConsultId()
	{
		// When several consult_id fields exist, the last one wins.
		int id = -1;
		
		for (Field2 field : screen.hiddenFields)
		{
			if (field.name.equals("consult_id"))
			{
				id = SdkUtils.parseIntOrDefault(field.text);
			}
		}
		return id;
	}

	/**
	 * Parse authorization details for consult_id from JSON object
	 */
	protected JSONObject loadVideoAuthDetails(long consultId)
	{
		consultDetails = null;

		Object screenDataObj = screen.data.get("screen_data");
		if (screenDataObj == null || !(screenDataObj instanceof JSONObject))
		{
			
		}
		else
		{
			JSONObject screenData = (JSONObject) screenDataObj;
			JSONObject details = screenData.optJSONObject("video_auth_details");
			if (details != null)
			{
				// Keys are the id as a string, so consult 42 is looked up under "42".
				consultDetails = details.optJSONObject("" + consultId);
			}
		}
			
		return consultDetails;
	}

	private void showPendingVideoState()
	{
		if (startVideoButton != null)
		{
			startVideoButton.setEnabled(false);
			// The button stays disabled while the visit is pending.
			startVideoButton.setText(SdkCore.sessionListener.getLocalizedString("Pending video visit"));
		}

		Field2 captionField = Field2.getFieldByName(screen.fields, "startVideoCaption");
		if (captionField != null && captionField.view != null)
		{
			String captionText;
			String firstName = getOtherPartyFirstName();
			if (firstName != null)
			{
				captionText = SdkCore.sessionListener.getLocalizedString("You will be able to enter %s's video visit 10 minutes before it's scheduled to start.", firstName);
			}
			else
			{
				captionText = SdkCore.sessionListener.getLocalizedString("You will be able to enter your video visit 10 minutes before it's scheduled to start.");
			}
			
			if (captionField.view instanceof FormTextPairView)
			{
				((FormTextPairView) captionField.view).setText(captionText);
			}
			else if (captionField.view instanceof FormTextLabelTextView)
			{
				((FormTextLabelTextView) captionField.view).setText(captionText);
			}
		}
	}

	private void showWaitingRoomState()
	{
		if (startVideoButton != null)
		{
			startVideoButton.setEnabled(true);
			startVideoButton.setText(SdkCore.sessionListener.getLocalizedString("Join Waiting Room"));
		}

		Field2 captionField = Field2.getFieldByName(screen.fields, "startVideoCaption");
		if (captionField != null && captionField.view != null)
		{
			String captionText;
			String firstName = getOtherPartyFirstName();
			if (firstName != null)
			{    
				// The name is lowercased using the English locale.
				captionText = SdkCore.sessionListener.getLocalizedString("%s's consult is scheduled to begin in 10 minutes.", firstName.toLowerCase(Locale.ENGLISH));
			}
			else
			{
				captionText = SdkCore.sessionListener.getLocalizedString("Your consult is scheduled to begin in 10 minutes.");
			}

			if (captionField.view instanceof FormTextPairView)
			{
				((FormTextPairView) captionField.view).setText(captionText);
			}
			else if (captionField.view instanceof FormTextLabelTextView)
			{
				((FormTextLabelTextView) captionField.view).setText(captionText);
			}
		}
	}

	// Returns the first name only when a member_id is present and it is not the current user's
	private String getOtherPartyFirstName()
	{
		Field2 nameField = Field2.getFieldByName(screen.hiddenFields, "first_name");
		String firstName = (nameField != null) ? nameField.text : null;

		Field2 sessionMemberField = Field2.getFieldByName(screen.hiddenFields, "member_id");
		if (sessionMemberField != null)
		{
			User sessionUser = SdkCore.currentUser;
			// If the hidden member_id matches the current user and a name exists, null is
			// returned, so the caption uses the generic wording.
			if (sessionUser == null || !sessionUser.getMemberID().equals(sessionMemberField.text) || firstName == null)
			{
				return firstName;
			}
		}

		return null;
	}

	private void updateVideoVisitState()
	{
		// Without a "when" field, or with text that fails to parse, the state set in prefillFields
		// stays.
		Field2 whenField = Field2.getFieldByName(screen.fields, "when");
		if (whenField == null)
		{
			return;
		}

		DateTime apptDate;
		try
		{
			apptDate = SdkUtils.parseUtcDate(whenField.text);
		}
		catch (Exception e)
		{
			return;
		}

		if (apptDate == null || consultId == -1)
		{
			// With a consult but no parsed date, the waiting room is shown.
			if (apptDate == null && consultId != -1)
			{
				showWaitingRoomState();
			}
		}
		else
		{
			// Minutes from now until the appointment; the value is negative once the appointment
			// time has passed.
			int minutesToAppt = Minutes.minutesBetween(new DateTime(System.currentTimeMillis()), apptDate).getMinutes();

			// default to waiting room 10 minutes before appointment
			int minutesToWait = 10;

			int timeLeft = minutesToAppt - minutesToWait;
			// 25 minutes ahead gives 15 minutes left, so the pending state is shown. 5 minutes
			// ahead gives -5, so the waiting room is shown. A time already past also shows the
			// waiting room.
			if (timeLeft > 0)
			{
				showPendingVideoState();
			}
			else if (minutesToAppt > 0)
			{
				showWaitingRoomState();
			}
			else
			{
				showWaitingRoomState();
			}
		}
	}
}
