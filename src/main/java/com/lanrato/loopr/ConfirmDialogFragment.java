package com.lanrato.loopr;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Alert dialog that passes requestCode and payload unchanged to a DialogCallback.
 */
public class ConfirmDialogFragment extends android.support.v4.app.DialogFragment 
{
    private String title;
    private String message;
    private boolean showCancel;
    /**
     * -1 means no icon is set.
     */
    private int iconResId = -1;
    private String positiveText;
    Object payload;
    DialogCallback listener;
    int requestCode;
    
    /**
     * Call this before the dialog is built. listener must be non-null, since every button calls
     * it.
     */
    public void configure (String title, String message, int iconResId, DialogCallback listener, boolean showCancel, int requestCode, String positiveText, Object payload) 
    {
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
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title)
             .setMessage(message)
             .setPositiveButton(positiveText, new DialogInterface.OnClickListener() 
             {
                  public void onClick(DialogInterface dialog, int id) 
                  {
                      listener.onPositive(requestCode, payload);
                  }
        });
        // Without showCancel only the positive button exists, so onNegative is never called.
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
