/*
 * Shows the viewer side of a live broadcast: a list of the room's users loaded from the broadcast
 * content provider, the owner's name and photo, a connected-users count and a chat input. The host
 * must call setRoomId and setBottomFragmentEventsListener before onActivityCreated runs, because
 * that callback starts the loader and binds the owner with mRoomId, and the click and key handlers
 * call the listener. User actions go out through BottomFragmentEvents, while the host pushes
 * connection and pause state in through the public broadcast methods.
 */
package com.galrerel.geeveeapp.ui.golive;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.helper.BroadcastHelper;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.model.Broadcast;
import com.galrerel.geeveeapp.db.model.Contact;
import com.galrerel.geeveeapp.db.provider.BroadcastProvider;
import com.galrerel.geeveeapp.db.schema.BroadcastUsersTable;
import com.galrerel.geeveeapp.ui.golive.adapters.BroadcastUsersCursorAdapter;
import com.galrerel.geeveeapp.utils.Logger;

import org.jivesoftware.smack.util.StringUtils;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class BroadcastViewerBottomFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>{
    private static final String LOG_TAG = BroadcastViewerBottomFragment.class.getSimpleName();

    /**
     * Broadcast room id.
     */
    private String mRoomId = "-1";
    /**
     * Obtained only in onActivityCreated, so the click handler and broadcastPaused depend on that
     * callback having run.
     */
    private InputMethodManager imm;
    /**
     * Whether the info panel was last requested open; the button flips it and every other path
     * forces it to false.
     */
    private boolean isOpen = false;

    /**
     * Is Open/Close interface
     */
    public interface BottomFragmentEvents {
        /**
         * On open/close broadcast info request
         * @param isOpen
         */
        void onOpenCloseRequest(boolean isOpen);

        /**
         * On message writed to broadcast chat
         * @param message
         */
        void sendMessage(String message);
    }
    private BottomFragmentEvents mCallback;
    public void setBottomFragmentEventsListener(BottomFragmentEvents listener) {mCallback = listener;}

    /**
     * User list adapter
     */
    private BroadcastUsersCursorAdapter mAdapter;
    /**
     * Registered with the activity's loader manager, not the fragment's, so it must differ from
     * other loader ids in the same activity. initLoader reuses an existing loader with this id, so
     * onCreateLoader, and with it the room id in the query, runs only when none exists yet.
     */
    private int LOADER_ID = 10;

    /**
     * Layout elements
     */
    private View mLayoutAvatar;
    private ImageButton mBtnOpen;
    private EditText mEtMessage;
    private TextView mTvDisplayName;
    private TextView mTvDisplayNameAbr;
    private TextView mTvConnectedUsers;

    /**
     * Fragment constructor
     */
    public BroadcastViewerBottomFragment() {
    }

    /**
     * Set room id
     * @param id
     */
    public void setRoomId(String id) {
        mRoomId = id;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter starts with no cursor; onCreateView attaches it to the list and
        // onLoadFinished supplies the rows.
        mAdapter = new BroadcastUsersCursorAdapter(getActivity(), null, 0, true);
        Logger.d(LOG_TAG, "on create");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // init loader
        getActivity().getSupportLoaderManager().initLoader(LOADER_ID, null, this);
        // bindOwner writes into views created in onCreateView, which runs before
        // onActivityCreated.
        bindOwner();
        imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        Logger.d(LOG_TAG, "on activity created");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_broadcast_viewer_bottom_fragment, container, false);
        StickyListHeadersListView mList = (StickyListHeadersListView)v.findViewById(R.id.broadcast_users_list);
        mList.setAdapter(mAdapter);
        mLayoutAvatar = v.findViewById(R.id.lay_container);
        mBtnOpen = (ImageButton)v.findViewById(R.id.btn_show_broadcast_info);
        mBtnOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state is flipped before it is reported, so successive taps alternate open
                // and close requests.
                isOpen = !isOpen;
                imm.hideSoftInputFromWindow(mEtMessage.getWindowToken(), 0);
                mCallback.onOpenCloseRequest(isOpen);
            }
        });
        mEtMessage = (EditText)v.findViewById(R.id.et_message);
        mEtMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the input always asks for the panel to close, so the host collapses it
                // while the user types.
                isOpen = false;
                mCallback.onOpenCloseRequest(isOpen);
            }
        });
        mEtMessage.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only an Enter key-down with non-empty text is consumed, and that text is sent
                // and cleared. Any other key, or Enter on empty text, returns false so the field
                // handles it normally.
                boolean handled = false;
                if (keyCode == KeyEvent.KEYCODE_ENTER &&
                        event.getAction() == KeyEvent.ACTION_DOWN && !TextUtils.isEmpty(mEtMessage.getText().toString())) {
                    mCallback.sendMessage(mEtMessage.getText().toString());
                    mEtMessage.setText("");
                    handled = true;
                }
                return handled;
            }
        });
        mTvConnectedUsers = (TextView)v.findViewById(R.id.tv_connected_users);
        mTvDisplayName = (TextView)v.findViewById(R.id.tv_display_name);
        mTvDisplayNameAbr = (TextView)v.findViewById(R.id.tv_display_name_abbr);
        Logger.d(LOG_TAG, "on create view");
        return v;
    }

    /**
     * BroadCast Connected
     */
    public void onBroadCastConnected() {

    }

    /**
     * BroadCast Disconnected
     */
    public void onBroadcastDisconnected() {
        // Shows zero users until the next load sets the count again.
        mTvConnectedUsers.setText("0");
    }

    /**
     * Broadcast Paused
     */
    public void broadcastPaused() {
        imm.hideSoftInputFromWindow(mEtMessage.getWindowToken(), 0);
        isOpen = false;
        mCallback.onOpenCloseRequest(isOpen);
        mEtMessage.setEnabled(false);

    }

    /**
     * Broadcast Resumed
     */
    public void broadcastResumed() {
        mEtMessage.setEnabled(true);
    }

    /**
     * Broadcast FINISHED
     */
    public void broadcastFinished() {

    }

    /**
     * Loader callbacks
     * @param id
     * @param bundle
     * @return
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Rows are limited to the current room and sorted by status descending; the room id is
        // bound as a selection argument rather than joined into the SQL text.
        String selection = "broadcast_room_id=?";
        String[] args = new String[] {mRoomId};
        return new CursorLoader(getActivity(), BroadcastProvider.CONTENT_URI_BROADCASTS_USERS,
                BroadcastUsersTable.getAllColumnsNames(), selection, args, "status DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        mAdapter.swapCursor(cursor);
        // The count comes from the broadcast record, not from the number of cursor rows, and stays
        // unchanged if no record exists for the room.
        Broadcast b = BroadcastHelper.getHelper(getActivity()).getBroadcast(mRoomId);
        // Concatenation turns the number into text, because setText with an int would be read as a
        // resource id; e.g. 5 becomes "5".
        if (b != null) {
            // set up conn users count
            mTvConnectedUsers.setText("" + b.getConnectedUsers());
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference so the list stops reading a cursor the loader is about to
        // close.
        mAdapter.swapCursor(null);
    }

    /**
     * Set up the broadcast owner information
     */
    private void bindOwner() {
        Broadcast b = BroadcastHelper.getHelper(getActivity()).getBroadcast(mRoomId);
        if (b != null) {
            // parseName keeps the part of the owner's JID before '@', which is the user id the
            // contact is looked up by.
            String voip = StringUtils.parseName(b.getOwnerJid());
            // load contact
            Contact c = ContactsHelper.getHelper(getActivity()).getFullContactByUserId(voip);
            if (c != null) {
                String imUri = c.getProfile().getSmallPhotoUri();
                mTvDisplayName.setText(c.getProfile().getDisplayName());
                mTvDisplayNameAbr.setText(c.getProfile().getDisplayNameAbr());
                // With no photo path the abbreviation serves as a placeholder; otherwise the image
                // file becomes the avatar container's background and the abbreviation is hidden.
                if (TextUtils.isEmpty(imUri)) {
                    mTvDisplayNameAbr.setVisibility(View.VISIBLE);
                } else {
                    mTvDisplayNameAbr.setVisibility(View.GONE);
                    mLayoutAvatar.setBackgroundDrawable(Drawable.createFromPath(imUri));

                }
            }
        }
    }
}
