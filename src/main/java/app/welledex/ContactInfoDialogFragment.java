/*
 * Shows a customer-information dialog whose fields are filled in later. onCreateDialog inflates
 * the layout, keeps it in dialogView and asks the controller for user detail; bindContact then
 * writes a Contact into that view. onAttach must run first and insists that the activity
 * implements LiveOperatorListener, because bindContact reaches resources by casting that listener
 * to LvcCanvasActivity. bindContact needs dialogView, so it can only run after onCreateDialog.
 */
package app.welledex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.controller.AssistanceActions;
import app.controller.ClientPeer;

import net.calrinex.liveoperator.R;
import net.calrinex.liveoperator.peer.data.Contact;
import net.calrinex.liveoperator.viewer.LvcCanvasActivity;
import net.calrinex.liveoperator.viewer.LiveOperatorListener;

public class ContactInfoDialogFragment extends DialogFragment
{
    private LiveOperatorListener listener;
    private View dialogView;

    public void bindContact(final Contact contact)
    {
        // Throws ClassCastException if the attached activity implements the listener but is not an
        // LvcCanvasActivity.
        final LvcCanvasActivity activity = (LvcCanvasActivity) listener;
        final Resources res = activity.getResources();
        final TextView name = (TextView) dialogView.findViewById(R.id.customerName);

        String customerName = contact.getContactName() + " ";

        if (contact.company != null)
        {
            customerName += contact.company;
        }

        // Trimming catches the case where both parts are blank: an empty contact name and a null
        // company leave just " ", which trims to "" and shows the unknown-customer text instead.
        if (customerName.trim().equals(""))
        {
            customerName = res.getString(R.string.infoCustomerUnknown);
        }

        name.setText(customerName);

        try
        {
            // A null or non-numeric contractType throws NumberFormatException, which returns early
            // and leaves the contract, expiration and recharge groups as the layout set them.
            final int contractType = Integer.parseInt(contact.contractType);

            dialogView.findViewById(R.id.contractTypeGroup).setVisibility(View.VISIBLE);

            final TextView contractTypeText = (TextView) dialogView.findViewById(R.id.contractType);

            // Values 0, 1 and 2 map to the opened, limited and budget texts; any other number
            // still shows the group but leaves its text unchanged.
            if (contractType == 0)
            {
                contractTypeText.setText(res.getString(R.string.contractOpened));
            }
            else if (contractType == 1)
            {
                contractTypeText.setText(res.getString(R.string.contractLimited));
            }
            else if (contractType == 2)
            {
                contractTypeText.setText(res.getString(R.string.contractBudget));
            }

            if (contact.contractExpiration != null)
            {
                dialogView.findViewById(R.id.expirationGroup).setVisibility(View.VISIBLE);

                final TextView contractExpirationText = (TextView) dialogView.findViewById(R.id.contractExpiration);
                contractExpirationText.setText(contact.contractExpiration);
            }

            // Only budget contracts, type 2, show the remaining recharge minutes.
            if (contractType == 2)
            {
                dialogView.findViewById(R.id.rechargeTimeGroup).setVisibility(View.VISIBLE);

                final TextView rechargeTimeText = (TextView) dialogView.findViewById(R.id.rechargeTime);
                rechargeTimeText.setText(String.valueOf(contact.rechargeLeftMinutes));
            }
        }
        catch (NumberFormatException ex)
        {
            return;
        }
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
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_customer_info, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.customer_info);
        builder.setView(dialogView);

        final AssistanceActions controller = ClientPeer.getController();

        if (controller != null)
        {
            // The dialog is created without waiting for this request, and nothing is requested
            // when there is no controller.
            controller.requestUserDetail(null, null);
        }

        return builder.create();
    }
}
