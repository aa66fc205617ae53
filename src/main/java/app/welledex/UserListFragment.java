/*
 * Searches users page by page with a text filter and asks for the details of a tapped user.
 * setFilter and onActivityCreated both call reload, and loadPage requests later pages with the
 * same filter. onDataUpdated builds or refreshes the adapter from items and toggles the empty
 * label.
 */
package app.welledex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.UserAdapter;

import net.calrinex.liveoperator.InfiniteScrollFragment;
import net.calrinex.liveoperator.R;

import java.util.Hashtable;

public class UserListFragment extends InfiniteScrollFragment implements AdapterView.OnItemClickListener
{
    private UserAdapter adapter = null;
    private String filter = "";

    /**
     * Resets paging and fetches page one from currentOffset and pageSize right after the reset.
     */
    private void reload()
    {
        initPaging();
        updateEmptyView();
        repository.searchUsers(filter, currentOffset, pageSize);
    }

    @Override
    public void loadPage(int offset, int count)
    {
        // Later pages keep the current filter; only setFilter changes it, and that call also
        // restarts paging.
        repository.searchUsers(filter, offset, count);
    }

    @Override
    public void onDataUpdated()
    {
        TextView emptyLabel = (TextView) this.rootView.findViewById(R.id.userlistEmpty);
        emptyLabel.setVisibility(items.size() == 0 ? View.VISIBLE : View.GONE);

        // The adapter is created on the first update and afterwards only given the new items.
        if (adapter == null)
        {
            adapter = new UserAdapter(getActivity(), items);
        }
        else
        {
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        }

        listView.setAdapter(adapter);
    }

    public void setFilter(String filter)
    {
        this.filter = filter;
        reload();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        listView = (ListView) getView().findViewById(R.id.userList);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
        // The first search runs with the empty default filter once the list is wired.
        reload();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_userlist, container, false);

        return rootView;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id)
    {
        final Hashtable user = (Hashtable) items.elementAt(position);
        // Rows are Hashtables, and the "uid" entry is sent in the detail request with a null
        // second argument.
        final String uid = (String) user.get("uid");

        repository.requestUserDetail(uid, null);
    }
}
