/*
 * Shows and hides a single indeterminate "Loading" dialog in an activity, keeping at most one
 * instance by looking it up under a fixed tag. Because the dialog cannot be cancelled by the user,
 * hideProgressDialog is the way it is closed.
 */
package com.zenrarex.directreader.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.zenrarex.directreader.R;

/**
 * Dialog Fragment to show progress dialog
 *
 */
public class ProgressDialogFragment extends DialogFragment {
    private static final String TAG = "ProgressDialogFragment";

    private static final String FRAGMENT_TAG_DIALOG = "dialog";

    static ProgressDialogFragment newInstance() {
        return new ProgressDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getActivity().getString(R.string.Loading));
        dialog.setIndeterminate(true);
        // Not cancelable, so back or an outside touch cannot dismiss it.
        dialog.setCancelable(false);

        return dialog;
    }

    public static void showProgressDialog(SherlockFragmentActivity activity) {
        // A dialog is shown only when none is found under the tag, so repeated calls do not stack
        // dialogs; the show transaction is also added to the back stack.
        Fragment prevFragment =  activity.getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_DIALOG);

        if (prevFragment == null) {
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();

            ft.addToBackStack(null);
            ProgressDialogFragment.newInstance().show(ft, FRAGMENT_TAG_DIALOG);
        }
    }

    public static void hideProgressDialog(SherlockFragmentActivity activity) {
        // A null or finishing activity is skipped; dismissAllowingStateLoss lets the dismissal go
        // through even after the activity's state has been saved.
        if (activity == null)
            return;

        if (activity.isFinishing())
            return;

        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(FRAGMENT_TAG_DIALOG);

        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
        }
    }
}
