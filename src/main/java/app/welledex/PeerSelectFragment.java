/*
 * Shows peers in a ListView and turns a tap into a controller call. onCreateView keeps rootView;
 * onActivityCreated finds the list, caches the controller and calls its onQueueChanged; setPeers
 * installs a fresh PeerListAdapter and toggles the empty label. setPeers needs both views, so it
 * works only after onActivityCreated. The peers Vector is kept so that onItemClick can look up the
 * tapped row by its position.
 */
package app.welledex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.PeerListAdapter;
import app.controller.AssistanceActions;
import app.controller.ClientPeer;

import net.calrinex.liveoperator.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Lists the peers handed in by the controller and, on tap, offers two actions; the chosen one is
 * sent to the controller, and taking the peer closes the hosting activity.
 */
public class PeerSelectFragment extends BaseFragment implements AdapterView.OnItemClickListener
{
    private AssistanceActions controller = null;
    private ListView listView = null;
    private View rootView = null;
    /**
     * This is the same Vector the adapter shows, so a list position indexes it directly.
     */
    private Vector peers = null;

    public void setPeers(Vector peerList)
    {
        this.peers = peerList;

        // Each call installs a new adapter instead of updating the old one.
        final PeerListAdapter adapter = new PeerListAdapter(getActivity(), peers);

        listView.setAdapter(adapter);

        final TextView emptyView = rootView.findViewById(R.id.noPeers);

        // An empty Vector shows the noPeers label, and any other Vector hides it.
        if (peerList.size() == 0)
        {
            emptyView.setVisibility(View.VISIBLE);
        }
        else
        {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        listView = (ListView) getView().findViewById(R.id.peerSelectList);
        listView.setOnItemClickListener(this);

        controller = ClientPeer.getController();
        // The controller is cached for the item dialog and told onQueueChanged once the list is
        // wired.
        controller.onQueueChanged();

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_peerlistselect, container, false);
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id)
    {
        final Hashtable clickedPeer = (Hashtable) peers.elementAt(position);

        final Resources res = getActivity().getResources();
        // Rows are Hashtables keyed by "NICKNAME" and "LABELDATA_1". The label is appended to the
        // header text to form the dialog title, so a missing label shows as "null".
        final String nick = (String) clickedPeer.get("NICKNAME");
        final String peerLabel = (String) clickedPeer.get("LABELDATA_1");
        final String title = res.getString(R.string.peerlistInfoHeader) + " " + peerLabel;
        final AlertDialog.Builder b = new AlertDialog.Builder(getActivity());

        final List<CharSequence> options = new ArrayList<>();

        options.add(res.getString(R.string.actionPeer));
        options.add(res.getString(R.string.actionPeerInfo));

        final CharSequence[] items = options.toArray(new CharSequence[options.size()]);

        b.setTitle(title)
                .setItems(items, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The click does nothing if no controller was cached in onActivityCreated.
                        if (controller == null)
                        {
                            return;
                        }

                        // The two options are fixed: 0 takes the peer, and 1 asks for the peer's
                        // details through showPeerInfo.
                        if (which == 0)
                        {
                            controller.selectPeer(nick);
                            // The session starts from the dashboard; the details show on this screen.
                            getActivity().finish();
                        }
                        else
                        {
                            controller.showPeerInfo(nick);
                        }
                    }
                });

        b.create();
        b.show();
    }
}
