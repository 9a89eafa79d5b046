/*
 * Lists the friend requests this user has sent. A CursorLoader loads them from the contacts
 * provider's outgoing list, and AdapterAddFriendsRequestSent shows them under a header with an
 * invite button and a section title. onCreateView builds the list, attaches the adapter with no
 * cursor and starts loader 0. onLoadFinished swaps in the loaded cursor and shows the title only
 * when there are rows; onLoaderReset releases the cursor. Resend and cancel clicks from the rows
 * come back through onItemClicked and are passed to the base class's friendRequestSent.
 */
package com.galrerel.geeveeapp.ui.addfriends.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.provider.ContactProvider;
import com.galrerel.geeveeapp.ui.addfriends.AddFriendsInviteMainActivity;

public class InviteFriendsFragment extends BaseAddFriendsFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, AdapterAddFriendsRequestSent.RequestSentCallback {

    private ListView listView;
    private AdapterAddFriendsRequestSent adapter;
    private TextView inviteText;
    private Button inviteBtn;
    private TextView add_friends_title;
    private int inviteCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent, the layout attributes on the XML root are not applied.
        View v = inflater.inflate(R.layout.layout_add_friends_invite_fragment, null);
        listView = (ListView) v.findViewById(R.id.add_friends_invite_list);
        View header = inflater.inflate(R.layout.layout_add_friends_invite_header, null);
        inviteText = (TextView) header.findViewById(R.id.add_friends_invite_friends_text);
        add_friends_title = (TextView) header.findViewById(R.id.add_friends_sent_request_title);
        inviteBtn = (Button) header.findViewById(R.id.add_friends_invite_friends_btn);
        // The header is added before setAdapter; older platform versions require this order for a
        // ListView header to appear.
        listView.addHeaderView(header);
        // The adapter starts with a null cursor and shows no rows until the loader delivers a
        // cursor.
        adapter = new AdapterAddFriendsRequestSent(getActivity(), null, 0, this);
        listView.setAdapter(adapter);
        createRosterAdapter();
        // initLoader reuses an existing loader 0 when the view is recreated, so the last cursor is
        // delivered again instead of running a new query.
        getLoaderManager().initLoader(0, null, this);
        inviteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().startActivity(new Intent(getActivity(), AddFriendsInviteMainActivity.class));
            }
        });
        // Stays hidden until onLoadFinished reports at least one sent request.
        add_friends_title.setVisibility(View.GONE);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Appends the contactsoutgoinglist segment to the contacts URI and passes no projection,
        // selection or sort order. The provider's result must therefore include every column the
        // adapter reads.
        return new CursorLoader(getActivity(), Uri.withAppendedPath(ContactProvider.CONTENT_URI_CONTACTS, "contactsoutgoinglist"), null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor does not close the old cursor; the loader that owns it closes it.
        adapter.swapCursor(cursor);
        if(add_friends_title != null) {
            // A null or empty cursor hides the title: 0 rows hides it and 3 rows shows it.
            if(cursor != null && cursor.getCount() > 0) {
                add_friends_title.setVisibility(View.VISIBLE);
            } else {
                add_friends_title.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes its cursor.
        adapter.swapCursor(null);
    }

    @Override
    public void onItemClicked(long id, long userid, String name, boolean resend) {
        friendRequestSent(id, userid, name, resend);
    }
}
