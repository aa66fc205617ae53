/*
 * Shows the signed-in peer's license and account details. onCreateView inflates the layout and
 * keeps it in infoView, onActivityCreated asks the controller for license info, and bindInfo later
 * hides the progress area and fills the text fields from an Info. bindInfo depends on infoView, so
 * it works only after onCreateView.
 */
package app.welledex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.controller.AssistanceActions;
import app.controller.ClientPeer;

import net.calrinex.liveoperator.R;
import net.calrinex.liveoperator.peer.data.Info;

public class PeerInfoFragment extends BaseFragment
{
    private View infoView;

    public void bindInfo(final Info info)
    {
        ((LinearLayout) infoView.findViewById(R.id.peerinfoProgress)).setVisibility(View.GONE);
        ((LinearLayout) infoView.findViewById(R.id.peerinfoContainer)).setVisibility(View.VISIBLE);

        final TextView name = infoView.findViewById(R.id.info_name);
        final TextView language = infoView.findViewById(R.id.info_language);
        final TextView accessGroup = infoView.findViewById(R.id.info_access);
        final TextView company = infoView.findViewById(R.id.info_company);
        final TextView companyoid = infoView.findViewById(R.id.info_companyoid);
        final TextView licenseType = infoView.findViewById(R.id.info_license_type);
        final TextView licenseExpire = infoView.findViewById(R.id.info_license_expire);

        // The name is shown surname first: lastname "A" and firstname "B" give "A B".
        name.setText(info.lastname + " " + info.firstname);
        language.setText(info.language);
        accessGroup.setText(info.loginType);
        company.setText(info.company);
        // The companyoid field receives companyName, while the company field above receives
        // company.
        companyoid.setText(info.companyName);
        licenseType.setText(info.licenseType);
        licenseExpire.setText(info.licenseExpire);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // The request goes out on every activity creation, before super runs, and the progress
        // area stays visible until bindInfo is called.
        final AssistanceActions controller = ClientPeer.getController();
        controller.requestLicenseInfo();

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        infoView = inflater.inflate(R.layout.fragment_peerinfo, container, false);

        return infoView;
    }
}
