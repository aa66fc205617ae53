/*
 * Lets the user rename through a dialog. onCreateDialog inflates the layout into dialogView, asks
 * the controller for the current name and returns an OK/Cancel dialog. setNameText later hides the
 * progress bar and reveals the edit field holding that name. OK reads the field at click time and
 * passes the text to the controller's rename, and onAttach requires the activity to be a
 * LiveOperatorListener.
 */
package app.welledex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import app.controller.AssistanceActions;
import app.controller.ClientPeer;

import net.calrinex.liveoperator.R;
import net.calrinex.liveoperator.viewer.LiveOperatorListener;

public class RenameDialogFragment extends DialogFragment
{
    private LiveOperatorListener listener;
    private View dialogView;

    public void setNameText(final String currentName)
    {
        final ProgressBar progressBar = (ProgressBar) dialogView.findViewById(R.id.requestRenameProgress);

        progressBar.setVisibility(View.GONE);

        final EditText editText = (EditText) dialogView.findViewById(R.id.renameText);

        editText.setText(currentName);
        // Places the caret after the last character, so "Desk" gives selection 4 and typing
        // appends to the name.
        editText.setSelection(currentName.length());
        editText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try
        {
            listener = (LiveOperatorListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement LiveOperatorListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_rename, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.rename_dialog_title);
        builder.setView(dialogView);

        EditText nameField = (EditText) dialogView.findViewById(R.id.renameText);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The controller is fetched again at click time; if there is none, OK just closes
                // the dialog without renaming.
                final AssistanceActions controller = ClientPeer.getController();

                if (controller != null)
                {
                    controller.rename(nameField.getText().toString());
                }
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        final AssistanceActions controller = ClientPeer.getController();

        if (controller != null)
        {
            // The name request goes out before the dialog is returned, and dialogView already
            // exists by then, so setNameText can fill it whenever it is called.
            controller.requestName();
        }

        return builder.create();
    }
}
