/*
 * Forwards each click to AttachmentPicker2.selectOption along with everything the listener was
 * built with: two radio buttons each paired with an action, a third action, and the attachment
 * callbacks.
 */
package app.ui;

import android.view.View;
import android.widget.RadioButton;

import com.gardafen.members.sdk.AttachmentCallbacks;
import com.gardafen.members.sdk.utils.AttachmentPicker2;

public final class RadioClickListener implements View.OnClickListener {
	public final RadioButton firstRadio;
	public final Runnable firstAction;
	public final RadioButton secondRadio;
	public final Runnable secondAction;

	public final Runnable thirdAction;
	public final AttachmentCallbacks callbacks;

	public RadioClickListener (RadioButton firstRadio,
	                            Runnable firstAction,
	                            RadioButton secondRadio,
	                            Runnable secondAction, Runnable thirdAction,  AttachmentCallbacks callbacks)
	{
		this.firstRadio = firstRadio;
		this.firstAction = firstAction;
		this.secondRadio = secondRadio;
		this.secondAction = secondAction;
		this.thirdAction = thirdAction;
		this.callbacks = callbacks;
	}

	@Override
	public final void onClick(View v) {
		// The clicked view is passed on too, so selectOption can tell which control was pressed.
		AttachmentPicker2.selectOption(firstRadio, firstAction, secondRadio, secondAction, thirdAction, callbacks, v);
	}
}
