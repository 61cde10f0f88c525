/*
 * Builds a single-choice dialog that lets the user pick an export format for MixdownActivity and
 * then start the export. Each tap on a choice writes its index straight into the activity's
 * exportMode, so OK only calls startExport and relies on that field already holding the pick,
 * while Cancel leaves exportMode at whatever was last tapped.
 */
package com.lanrato.loopr;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class ExportModeDialogFragment extends android.support.v4.app.DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final MixdownActivity activity = (MixdownActivity) getActivity();
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Select export mode")
                .setSingleChoiceItems(activity.exportFormats, activity.exportMode, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.exportMode = which;
                    }
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        activity.startExport();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
