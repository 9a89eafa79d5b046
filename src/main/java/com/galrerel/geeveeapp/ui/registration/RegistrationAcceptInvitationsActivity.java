/*
 * Stores each user from an optional "jsondata" JSON array extra as a local contact and profile,
 * then lists incoming friend requests through loader 0, which queries the contacts provider. Row
 * clicks go to the inherited friendRequest. After an acceptance the loader restarts. Whenever the
 * query returns no rows, and also when the user picks skip, the activity opens the main GalreRel
 * screen and finishes.
 */
package com.galrerel.geeveeapp.ui.registration;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.helper.ContactsProfileHelper;
import com.galrerel.geeveeapp.db.model.Contact;
import com.galrerel.geeveeapp.db.model.ContactProfile;
import com.galrerel.geeveeapp.db.provider.ContactProvider;
import com.galrerel.geeveeapp.ui.addfriends.fragments.AdapterAddFriendsRequest;
import com.galrerel.geeveeapp.ui.invitefriends.BaseInviteFriendActivity;
import com.galrerel.geeveeapp.ui.main.GalreRel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationAcceptInvitationsActivity extends BaseInviteFriendActivity implements LoaderManager.LoaderCallbacks<Cursor>,AdapterAddFriendsRequest.RequestCallback
{
	public static final String FROM_SIGN_UP = "FROM_SIGN_UP";


	private AdapterAddFriendsRequest adapter;
	private ListView lvInvitations;
	
	private Button btnAcceptAll;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_registration_accept_invitations);
		
		getSupportActionBar().setTitle(getString(R.string.registration_invitefriends_requests_activity_title));
		try
		{
			Bundle extras = getIntent().getExtras();
			// Without the extra, no contacts are inserted and the list shows only what is already
			// stored.
			if(extras != null && extras.containsKey("jsondata"))
			{

				JSONArray jArray = new JSONArray(getIntent().getExtras().getString("jsondata"));

				// Each entry becomes a contact plus profile. Initials take the first character of
				// each name; an empty name adds nothing to the initials.
				// "Ana"/"Lee" gives "Ana Lee" and "AL".
				for(int i = 0 ; i < jArray.length(); i++)
				{
					JSONObject o = (JSONObject) jArray.get(i); 
					// getLong and getString throw when a key is missing. The catch below then
					// stops the loop, so entries already inserted stay in the database.
					// privacy_flags falls back to 0 when absent.
					Contact c = new Contact(o.getLong("pin"), o.getString("ani"), o.getLong("user_id"), o.getString("user_hash_id"), o.getString("country"), o.getString("galrerel_id"), o.getString("email"), o.optInt("privacy_flags"));
					String firstname = o.getString("first_name");
					String lastname = o.getString("last_name");
					ContactProfile p = new ContactProfile(o.getLong("user_id"),firstname, lastname, null, firstname + " " + lastname, (firstname.isEmpty() ? "" : firstname.substring(0, 1)) + (lastname.isEmpty() ? "" : lastname.substring(0, 1)) ,o.optString("gender"),o.optString("dob"),null);
					p.setProfileStatus(1);
					c.setProfile(p);

					// The contact is inserted first and its profile second, both keyed by the same
					// user_id.
					ContactsHelper.getHelper(this).insertContact(c);
					ContactsProfileHelper.getHelper(this).insertProfile(p);

				}



			}
		}
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		
		btnAcceptAll = (Button) this.findViewById(R.id.btn_friendrequest_acceptall);
		// Accept-all is hidden, so each request must be answered row by row.
		btnAcceptAll.setVisibility(View.GONE);

		// The adapter starts with no cursor and is filled in onLoadFinished.
		adapter = new AdapterAddFriendsRequest( this,  null,  0, this, false);
		lvInvitations = (ListView) findViewById(R.id.lvAccepinvitations);
		lvInvitations.setAdapter(adapter);
		lvInvitations.setDivider(null);
		// Id 0 must match the cases in onCreateLoader and onLoadFinished. Any other id yields a
		// null loader and is ignored.
		getSupportLoaderManager().initLoader(0, null, this);

		TextView invText = (TextView) this.findViewById(R.id.invitation_friends_text);
		invText.setText(Html.fromHtml(this.getString(R.string.invitation_friends_text)));


		createRosterAdapter();

	}

	@Override
	public void onItemClicked( long userId,String name, boolean accept) 
	{

		// Hands the choice to the inherited friendRequest, which calls friendAccepted after an
		// acceptance.
		friendRequest( accept, userId, name);

	}

	@Override
	protected void friendAccepted()
	{
		// Requery so the list reflects the accepted request. If no rows remain, onLoadFinished
		// moves on to the main screen.
		getSupportLoaderManager().restartLoader(0, null, this);



	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) 
	{

		CursorLoader loader = null;
		switch (id) 
		{
		case 0:


			// The appended path segment selects the provider's incoming-request list.
			Uri uri = Uri.withAppendedPath(ContactProvider.CONTENT_URI_CONTACTS, "contactsincominglist");
			loader = new CursorLoader(this, uri, null, null, null, null);		
			break;


		default:
			break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) 
	{
		// A null, closed or empty cursor leaves this screen. If there are no requests on the first
		// load, the screen is skipped entirely.
		if (cursor == null || cursor.isClosed() || cursor.getCount()== 0)
		{
			Intent intent = new Intent(this, GalreRel.class);

			this.startActivity(intent);
			this.finish();
			return;
			
		}
		
		switch (loader.getId())
		{
		case 0:
			adapter.swapCursor(cursor);

			break;

		default:
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) 
	{
		// Dropping the cursor keeps the adapter from touching a cursor the loader is about to
		// close.
		adapter.swapCursor(null);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.insiders_code_menu, menu);

		MenuItem edit = menu.findItem(R.id.action_skip);
		edit.setOnMenuItemClickListener(
				new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {

						Intent intent = new Intent(RegistrationAcceptInvitationsActivity.this, GalreRel.class);
						RegistrationAcceptInvitationsActivity.this.startActivity(intent);
						RegistrationAcceptInvitationsActivity.this.finish();
						// Skip behaves like an empty list: it opens the main screen and removes
						// this one from the back stack.
						return false;
					}
				});
		edit.setVisible(true);


		return super.onCreateOptionsMenu(menu);
	}
}
