/*
 * Builds an error alert from a message resource id taken from the fragment's arguments, and
 * reports the OK click and cancellation to the host activity as an AlertListener.
 */
package be.landavik.advm.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import jp.co.fandc.dragonsraid_trial.R;

public class AlertDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Expects a "message" int argument; getInt yields 0 when the key is absent.
		int messageId = getArguments().getInt("message");
		
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.alert_dialog_title_error)
				.setMessage(messageId)
				.setPositiveButton(R.string.dialog_button_ok, new AlertClickListener(this, messageId))
				.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		AlertListener listener = (AlertListener)getActivity();
		listener.onDialogCancelled(dialog);
	}
}
