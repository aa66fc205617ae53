/*
 * Pages through peers from the repository and offers actions for each peer. Changing the
 * permissions or the status filter calls reload, which resets paging and requests the first page;
 * loadPage fetches further pages. Results arrive through loadFromVector and are handed to
 * onPageLoaded, and onDataUpdated redraws the list from items. Tapping a peer either opens its
 * alarms or shows an action dialog whose choice goes to handleChoice. The raPermission flag
 * travels in the fragment arguments so that onCreate can restore it.
 */
package app.welledex;

import app.adapter.PeerActionDialog;
import app.adapter.PeerAdapter;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import net.calrinex.liveoperator.InfiniteScrollFragment;
import net.calrinex.liveoperator.R;

import java.util.Hashtable;
import java.util.Vector;

public class PeerListFragment extends InfiniteScrollFragment implements AdapterView.OnItemClickListener
{
    private PeerAdapter adapter = null;
    private boolean canControl = true;
    private boolean canView = false;
    private boolean showAlarms = false;
    private boolean restricted = false;
    /**
     * Defaults to true when the fragment has no arguments; newInstance puts the flag in the Bundle
     * so it survives the fragment being re-created.
     */
    private boolean raPermission = true;
    private String statusFilter = "";

    private void reload()
    {
        initPaging();
        updateEmptyView();
        loadPage(currentOffset, pageSize);
    }

    public static PeerListFragment newInstance(boolean raPermission)
    {
        Bundle arguments = new Bundle();
        arguments.putBoolean("raPermission", raPermission);

        PeerListFragment fragment = new PeerListFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * Only a denied request shows anything. The dialog is posted to the UI thread because this
     * runs inside the repository callback, and nothing here fixes which thread that callback uses.
     */
    private void showErrorIfDenied(Resources res, boolean isRequestGranted, String reason)
    {
        if (isRequestGranted)
        {
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(res.getString(R.string.permissionError));
        builder.setMessage(reason);

        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                builder.show();
            }
        });
    }

    private void handleChoice(final Resources res, final Hashtable peer, final String nick, DialogInterface dialog, int which)
    {
        // Choice 0 starts remote access, choice 1 requests access, and any other value does
        // nothing.
        if (which == 0)
        {
            // Without remote-access permission, only an error dialog is shown and no session
            // starts.
            if (raPermission == false)
            {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setMessage(res.getString(R.string.errRaNotAllowed));

                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        builder.show();
                    }
                });

                return;
            }

            // Boolean.parseBoolean is true only for "true" in any letter case, so a missing or
            // different encryption value passes false.
            final boolean isEncryptionEnabled = Boolean.parseBoolean((String) peer.get("encryption"));

            repository.startRemoteAccess(nick, isEncryptionEnabled);
            // The hosting activity closes once remote access has been started.
            getActivity().finish();
        }
        else if (which == 1)
        {
            repository.requestPeerAccess(nick, (isGranted, reason) ->
            {
                showErrorIfDenied(res, isGranted, reason);
            });
        }
    }

    @Override
    public void loadPage(int offset, int count)
    {
        // Restricted users also count as authorized: canControl false with restricted true still
        // requests peers with the flag set to true.
        final boolean isAuthorizedForControl = canControl || restricted;
        repository.loadPeers(statusFilter, isAuthorizedForControl, showAlarms, restricted, offset, count);
    }

    @Override
    public void onDataUpdated()
    {
        TextView emptyLabel = (TextView) this.rootView.findViewById(R.id.peerlistEmpty);
        emptyLabel.setVisibility(items.size() == 0 ? View.VISIBLE : View.GONE);

        // The adapter is created once and afterwards only refreshed with the new items and alarm
        // flag; setAdapter runs on every update.
        if (adapter == null)
        {
            adapter = new PeerAdapter(getActivity(), items, listView, showAlarms);
        }
        else
        {
            adapter.setItems(items, showAlarms);
            adapter.notifyDataSetChanged();
        }

        listView.setAdapter(adapter);
    }

    public void setPermissions(boolean canControl, boolean canView, boolean showAlarms, boolean restricted)
    {
        this.canControl = canControl;
        this.canView = canView;
        this.showAlarms = showAlarms;
        this.restricted = restricted;
        // All four flags change before a single reload, so the new first page is requested with
        // the complete new set.
        reload();
    }

    public void loadFromVector(Vector peers, int offset, int total)
    {
        onPageLoaded(peers, offset, total);
    }

    public void setFilter(String filter)
    {
        this.statusFilter = filter;
        reload();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();

        if (arguments != null)
        {
            raPermission = arguments.getBoolean("raPermission");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // The ListView is looked up from the inflated view and wired with this fragment as both
        // its click and scroll listener before super runs.
        listView = (ListView) getView().findViewById(R.id.peerlist);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_peerlist, container, false);

        return rootView;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id)
    {
        final Hashtable peer = (Hashtable) items.elementAt(position);
        final String peerStatus = (String) peer.get("status");
        final String nick = (String) peer.get("nick");
        final String peerAlarms = (String) peer.get("alarms");
        final String companySeat = (String) peer.get("companyseat");

        // When alarms are shown, a peer with a non-empty alarms value opens its alarms instead of
        // the action dialog.
        if (showAlarms && peerAlarms != null && !peerAlarms.equals(""))
        {
            repository.openAlarms(nick);
            return;
        }

        final boolean isPeerOnline = peerStatus != null && peerStatus.equals("1");
        final boolean allowRa = isPeerOnline && raPermission;
        final boolean hasCompanySeat = companySeat != null && !companySeat.isEmpty();
        final Resources res = getResources();
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final PeerActionDialog actionAdapter = new PeerActionDialog(getActivity(), res.getStringArray(R.array.peerlistOptions));

        actionAdapter.setRemoteEnabled(allowRa);
        // The dialog is locked when remote access is off and there is no company seat, or when the
        // peer is online, remote access is not permitted and a seat exists. For example, status
        // "1" with raPermission false and companyseat "A" is locked, while an offline peer that
        // has a seat is not.
        actionAdapter.setLocked((allowRa == false && hasCompanySeat == false)
                || (isPeerOnline && raPermission == false && hasCompanySeat));

        builder.setAdapter(actionAdapter, (dialog, which) ->
                handleChoice(res, peer, nick, dialog, which));

        builder.show();
    }
}
