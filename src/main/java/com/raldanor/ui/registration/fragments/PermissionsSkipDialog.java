/*
 * Shows a dialog with Skip and Back buttons. Back uses AlertDialog's default handling, which
 * closes the dialog. Skip calls Settings.setNewReg(false) and then finishes the hosting activity.
 */
package com.raldanor.ui.registration.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.raldanor.R;
import com.raldanor.service.services.Settings;

public class PermissionsSkipDialog extends DialogFragment {
  private AlertDialog.Builder alertDialogBuilder;
  private Context context;

  public PermissionsSkipDialog() {}

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The builder is made here because the framework calls onCreateDialog after onCreate, and that
    // method needs it.
    context = requireActivity();
    alertDialogBuilder = new AlertDialog.Builder(context);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_skip, null);
    alertDialogBuilder.setView(view);

    // Both buttons start without a handler; the positive one gets its real listener once the
    // dialog is shown.
    alertDialogBuilder.setPositiveButton(R.string.skip_dialog_skip_btn, null);
    alertDialogBuilder.setNegativeButton(getResources().getString(R.string.skip_dialog_back_btn),
        null);

    AlertDialog dialog = alertDialogBuilder.create();

    // getButton returns the buttons only after the dialog is shown, so colours and the click
    // handler are set here. Setting the listener directly on the button replaces AlertDialog's
    // built-in handler, so Skip does not dismiss the dialog by itself.
    dialog.setOnShowListener(dialogInterface -> {
      AlertDialog alertDialog = (AlertDialog) dialogInterface;
      Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
      Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);

      positiveButton.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
      negativeButton.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));

      positiveButton.setOnClickListener(button -> {
        Settings settings = new Settings(context);
        settings.setNewReg(false);

        // finish() runs on a later message-loop pass. By then the fragment may be detached, in
        // which case getActivity() is null and nothing happens.
        button.post(() -> {
          if(getActivity() == null) {
            return;
          }

          getActivity().finish();
        });
      });
    });

    return dialog;
  }
}
