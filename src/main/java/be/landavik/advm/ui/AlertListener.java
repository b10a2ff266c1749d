/*
 * Callbacks an activity hosting AlertDialogFragment must implement.
 */
package be.landavik.advm.ui;

import android.content.DialogInterface;

public interface AlertListener {
	void onDialogCancelled(DialogInterface dialog);
	void onDialogButtonClicked(DialogInterface dialog, int messageId);
}
