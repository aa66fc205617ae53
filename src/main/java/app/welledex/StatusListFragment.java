/*
 * Pages through status entries from the controller, filtered by statusFilter. reload resets paging
 * and requests the first page, and loadPage fetches later pages. Results come in through
 * loadFromVector into onPageLoaded, and onDataUpdated redraws the list and its empty label.
 */
package app.welledex;

import app.adapter.StatusAdapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.controller.ClientPeer;

import net.calrinex.liveoperator.InfiniteScrollFragment;
import net.calrinex.liveoperator.R;

import java.util.Vector;

public class StatusListFragment extends InfiniteScrollFragment
{
    private StatusAdapter adapter = null;
    private String statusFilter = "";

    private void reload()
    {
        initPaging();
        updateEmptyView();
        repository.loadStatuses(statusFilter, currentOffset, pageSize);
    }

    @Override
    public void loadPage(int offset, int count)
    {
        // The repository is read again from ClientPeer before every page request instead of being
        // kept from creation.
        repository = ClientPeer.getController();
        repository.loadStatuses(statusFilter, offset, count);
    }

    @Override
    public void onDataUpdated()
    {
        TextView emptyLabel = (TextView) this.rootView.findViewById(R.id.statuslistEmpty);
        emptyLabel.setVisibility(items.size() == 0 ? View.VISIBLE : View.GONE);

        // One adapter is created and then refreshed in place; setAdapter runs on each update.
        if (adapter == null)
        {
            adapter = new StatusAdapter(getActivity(), items);
        }
        else
        {
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        }

        listView.setAdapter(adapter);
    }

    public void loadFromVector(Vector assistances, int offset, int total)
    {
        onPageLoaded(assistances, offset, total);
    }

    public void setStatusFilter(String filter)
    {
        this.statusFilter = filter;
        // Changing the filter restarts from the first page.
        reload();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        listView = (ListView) getView().findViewById(R.id.statusList);
        listView.setOnScrollListener(this);
        // The first page is requested as soon as the list is wired, before super runs.
        reload();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_statuslist, container, false);

        return rootView;
    }
}
