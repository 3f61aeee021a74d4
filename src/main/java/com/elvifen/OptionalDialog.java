/*
 * Confirmation dialog that the user can choose to stop seeing. show reads a boolean preference
 * under the given key. When it is set, the positive listener runs at once with a null dialog and
 * 0; otherwise the activity's managed dialog with mDialogId is shown. createDialog builds the
 * matching AlertDialog. Pressing OK in it saves the checkbox state under that key and then runs
 * the same listener.
 */
package com.elvifen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

public class OptionalDialog {
	
	Activity mActivity;
	private int mDialogId;
	private int mTitleId;
	private int mMessageId;
	private DialogInterface.OnClickListener mOnPositiveClickListener;
	private String mPrefKey;
	private SharedPreferences mPrefs;
	
	public OptionalDialog(Activity a, int dialogId, int titleId, int messageId, String preferenceName, DialogInterface.OnClickListener onPositiveClickListener) {
		mActivity = a;
		mDialogId = dialogId;
		mTitleId = titleId; 
		mMessageId = messageId; 
		mOnPositiveClickListener = onPositiveClickListener;
		mPrefKey = preferenceName;
		
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
	}
	
	
	public void show() {
		// Defaults to false, so the dialog keeps showing until the user ticks the box and presses
		// OK.
		boolean hideDialog = mPrefs.getBoolean(mPrefKey, false);
		if( hideDialog ) {
			// Listeners must cope with a null dialog here, since no dialog exists on this path.
			mOnPositiveClickListener.onClick(null, 0);
		} else {
			mActivity.showDialog(mDialogId);
		}
	}
	
	public Dialog createDialog() {
		LayoutInflater li =  LayoutInflater.from(mActivity);
		
		View layout = li.inflate(R.layout.optional_dialog, null);
		final CheckBox hideDialog = (CheckBox) layout.findViewById(R.id.hide_dialog);
		
		Resources res = mActivity.getResources();
		
		TextView title = (TextView) layout.findViewById(R.id.optional_dialog_title);
		title.setText(res.getString(mTitleId));
		
		TextView dialogMessage = (TextView) layout.findViewById(R.id.optional_dialog_message);
		dialogMessage.setText(res.getString(mMessageId));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setView(layout)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Both states are written, so OK with the box unticked stores false. Only OK
				// saves; closing the dialog another way changes nothing.
				SharedPreferences.Editor editor = mPrefs.edit();
				
				editor.putBoolean(mPrefKey, hideDialog.isChecked());
				editor.commit();
				
				mOnPositiveClickListener.onClick(dialog, which);
			}
		});
		return builder.create();
	}

}
