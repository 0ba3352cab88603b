/*
 * Builds the LAN server purchase dialog from a layout, and the billingEnabled flag set at
 * construction decides what it shows. With billing, the layout text stays and a purchase button
 * forwards the click to the NoticeDialogListener. Without billing, the description is replaced by
 * a not-supported notice and only the cancel button is offered.
 */
package com.raldanor.ui.main;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.raldanor.R;

/**
 * Offers the purchase of the LAN server feature.
 * When billing is not available only a notice is shown, without a purchase button.
 */
public class DialogLanServerPurchase extends DialogFragment
{
    private boolean billingEnabled;

    public interface NoticeDialogListener
    {
        void onDialogPositiveClick(DialogFragment dialog);
    }

    private NoticeDialogListener noticeDialogListener;

    /**
     * Lets the framework recreate the fragment; both fields then keep their defaults, so only the
     * notice and cancel button are shown and the null listener is never called.
     */
    public DialogLanServerPurchase()
    {

    }

    public DialogLanServerPurchase(boolean billingEnabled, NoticeDialogListener noticeDialogListener)
    {
        this.noticeDialogListener = noticeDialogListener;
        this.billingEnabled = billingEnabled;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_lanserver_purchase, null);
        if (!billingEnabled)
        {
            TextView txtView = view.findViewById(R.id.dialog_description);
            txtView.setText(R.string.purchase_billing_not_supported);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setView(view);
        if (billingEnabled)
        {
            builder.setPositiveButton(R.string.purchase_btn_purchase, (dialog, id) -> noticeDialogListener.onDialogPositiveClick(DialogLanServerPurchase.this));
        }
        builder.setNegativeButton(R.string.purchase_btn_cancel, (dialog, id) -> getDialog().cancel());

        return builder.create();
    }
}
