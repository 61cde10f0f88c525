/*
 * Shows an alert with a title, a message, a positive button and an optional Cancel button, and
 * reports the choice to a DialogCallback with a request code and a payload object. The caller must
 * call configure before the dialog is shown. onSaveInstanceState writes those settings to the
 * bundle, and onCreateDialog reads them back through configure when the dialog is rebuilt. On a
 * rebuild the callback is the target fragment if one was set, or else the hosting activity, which
 * then has to implement DialogCallback.
 */
package com.lanrato.loopr;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import java.io.Serializable;

public class ConfirmDialogFragment extends android.support.v4.app.DialogFragment 
{
    private String title;
    private String message;
    private boolean showCancel;
    /**
     * -1 means no icon; onCreateDialog only calls setIcon for other values.
     */
    private int iconResId = -1;
    private String positiveText;
    Object payload;
    DialogCallback listener;
    int requestCode;
    
    /**
     * Must run before the dialog is first shown, because onCreateDialog only refills these fields
     * itself when it gets saved state.
     */
    public void configure (String title, String message, int iconResId, DialogCallback listener, boolean showCancel, int requestCode, String positiveText, Object payload) 
    {
        // A listening fragment is kept as the target, so a recreated dialog finds it again.
        if (listener instanceof android.support.v4.app.Fragment) setTargetFragment((android.support.v4.app.Fragment) listener, requestCode);
        this.title = title;
        this.message = message;
        this.listener = listener;
        this.showCancel = showCancel;
        this.iconResId = iconResId;
        this.requestCode = requestCode;
        this.positiveText = positiveText;
        this.payload = payload;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("title", title);
        outState.putString("message", message);
        outState.putInt("iconResId", iconResId);
        outState.putBoolean("showCancel", showCancel);
        outState.putInt("requestCode", requestCode);
        outState.putString("positiveText", positiveText);
        // A payload that isn't Serializable is not stored, so after a rebuild the callbacks get
        // null as their payload.
        if (payload instanceof Serializable) outState.putSerializable("payload", (Serializable) payload);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
        // Recreated after a configuration change: the fields come back from the saved state and the
        // listener is the target fragment or the activity that showed the dialog.
        if (savedInstanceState != null)
        {
            configure(savedInstanceState.getString("title"), savedInstanceState.getString("message"), savedInstanceState.getInt("iconResId"),
                    getTargetFragment() != null ? (DialogCallback) getTargetFragment() : (DialogCallback) getActivity(),
                    savedInstanceState.getBoolean("showCancel"), savedInstanceState.getInt("requestCode"),
                    savedInstanceState.getString("positiveText"), savedInstanceState.getSerializable("payload"));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title)
             .setMessage(message)
             .setPositiveButton(positiveText, new DialogInterface.OnClickListener() 
             {
                  public void onClick(DialogInterface dialog, int id) 
                  {
                      // Both buttons pass back the same request code and payload, so one listener
                      // can tell several dialogs apart.
                      listener.onPositive(requestCode, payload);
                  }
        });
        if (showCancel)
        {
	        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
	        {
	            public void onClick(DialogInterface dialog, int id) 
	            {
	            	listener.onNegative(requestCode, payload);
	            }
	        });
        }
        if (iconResId != -1)
        {
            builder.setIcon(iconResId);
        }
        return builder.create();
    }
}
