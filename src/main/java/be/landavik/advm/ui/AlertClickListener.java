/*
 * Forwards a dialog button click to the fragment's hosting activity, passing the message id
 * captured at construction.
 */
package be.landavik.advm.ui;

import android.content.DialogInterface;

class AlertClickListener implements DialogInterface.OnClickListener {
	final AlertDialogFragment fragment;
	final int messageId;
	
	AlertClickListener(AlertDialogFragment fragment, int messageId) {
		this.fragment = fragment;
		this.messageId = messageId;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		// Throws ClassCastException unless the activity implements AlertListener.
		AlertListener listener = (AlertListener)fragment.getActivity();
		listener.onDialogButtonClicked(dialog, messageId);
	}
}
