/*
 * Shows incoming friend requests in a ListView fed by a CursorLoader over the provider's incoming
 * contacts list, and shows an empty-text view when there are none. Accept and decline clicks from
 * the adapter go to acceptOrRemoveSubscription in the base fragment.
 */
package com.galrerel.geeveeapp.ui.addfriends.fragments;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.provider.ContactProvider;

/**
 * The friend requests tab of AddFriendsActivity: the incoming requests, each to accept or turn
 * down through the roster service.
 */
public class FriendsRequestFragment extends BaseAddFriendsFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, AdapterAddFriendsRequest.RequestCallback {

    private ListView listView;
    private View emptyText;
    private AdapterAddFriendsRequest adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_add_friends_request_fragment, container, false);
        listView = (ListView) v.findViewById(R.id.add_friends_request_list);
        emptyText = v.findViewById(R.id.add_friends_request_empty);
        // Starts with no cursor; onLoadFinished supplies one.
        adapter = new AdapterAddFriendsRequest(getActivity(), null, 0, this, true);
        listView.setAdapter(adapter);
        createRosterAdapter();
        // initLoader reuses an existing loader with id 0 and delivers its last result again, so
        // recreating the view does not run the query again.
        getLoaderManager().initLoader(0, null, this);
        return v;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Null projection, selection and sort order leave the columns and row order entirely to
        // the provider for this path.
        return new CursorLoader(getActivity(), Uri.withAppendedPath(ContactProvider.CONTENT_URI_CONTACTS, "contactsincominglist"), null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor leaves the old cursor open, because the loader owns it and closes it.
        adapter.swapCursor(cursor);
        emptyText.setVisibility(cursor == null || cursor.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor.
        adapter.swapCursor(null);
    }

    @Override
    public void onItemClicked(long userId, String name, boolean accept) {
        acceptOrRemoveSubscription(accept, userId, name);
    }
}
