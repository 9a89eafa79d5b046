/*
 * About screen with buttons that open the website, the store rating page, the in-app terms screen,
 * a Facebook share and a Twitter page. onClick dispatches by button id to one helper per action.
 * The Facebook share uses the native share dialog when it is available, otherwise a web feed
 * dialog that needs an open session, opening one first if necessary. The Facebook
 * UiLifecycleHelper is created in onCreate and is given each later lifecycle callback so it can
 * track sessions and pending dialog calls.
 */
package com.galrerel.geeveeapp.ui.more;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.utils.AppUtils;
import com.galrerel.geeveeapp.utils.Settings;

public class MoreAboutGalreRelActivity extends BaseSettingsActivity implements View.OnClickListener {

	private Button btnAbout;
	private Button btnRate;
	private Button btnTerms;
	private Button btnLikeFacebook;
	private Button btnTwitter;
	/**
	 * Created in onCreate; every lifecycle override below forwards to it, so it must exist before
	 * onResume runs.
	 */
	private UiLifecycleHelper uiHelper ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_more_about_galrerel_activity);
		getSupportActionBar().setTitle(getString(R.string.more_about_galrerel));
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		btnAbout = (Button) findViewById(R.id.more_about_about);
		btnRate = (Button) findViewById(R.id.more_about_rate);
		btnTerms = (Button) findViewById(R.id.more_about_terms);
		btnLikeFacebook = (Button) findViewById(R.id.more_about_facebook);
		btnTwitter = (Button) findViewById(R.id.more_about_twitter);
		
		
		btnAbout.setOnClickListener(this);
		btnRate.setOnClickListener(this);
		btnTerms.setOnClickListener(this);
		btnLikeFacebook.setOnClickListener(this);
		btnTwitter.setOnClickListener(this);
		
		//Init Facebook sdk
		uiHelper = new UiLifecycleHelper(this, null);
		// Given the saved state so a share dialog pending before recreation can be restored.
		uiHelper.onCreate(savedInstanceState);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up arrow just closes this screen instead of navigating to a parent.
		case android.R.id.home:
			finish();
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void openAbout() {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-site.example"));
		startActivity(browserIntent);
	}
	
	private void openTwitter() {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/example_account"));
		startActivity(browserIntent);
	}

	private void openMoreTermsAndConditions() {
		Intent i = new Intent(this, MoreTermsAndConditions.class);
		startActivity(i);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.more_about_about:
			openAbout();
			break;
		case R.id.more_about_rate:
			openRate();
			break;
		case R.id.more_about_terms:
			openMoreTermsAndConditions();
			break;
		case R.id.more_about_facebook:
			openFacebook();
			break;
		case R.id.more_about_twitter:
			openTwitter();
			break;
		default:
			break;
		}
	}

	private void openFacebook() {
		// Publish the post using the Share Dialog
		if (FacebookDialog.canPresentShareDialog(getApplicationContext(),
	                FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
			
	            FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(this)
	            		.build();
	            // Registering the pending call lets the helper deliver the share result back
	            // through its lifecycle handling.
	            uiHelper.trackPendingDialogCall(shareDialog.present());
	
	        } else {
	
	        	// The feed dialog needs an open session, so it is shown directly only when the
	        	// active session and its state are both open.
	        	if ((Session.getActiveSession() != null 
	        			&& Session.getActiveSession().isOpened()) 
	        			&& Session.getActiveSession().getState().isOpened()){
					feedDialog();
				} else {
					// Opens a session with the login UI allowed; the feed dialog follows only if
					// the callback reports an open session, and nothing is shown on failure.
					Session.openActiveSession(this, true, new Session.StatusCallback() {
						@Override
						public void call(Session session, SessionState state, Exception error) {
							if (session != null && session.isOpened() && state.isOpened()) {
								feedDialog();
							}
						}
					});
				}

	        }
	}
	
	private void feedDialog() {
		 // A feed dialog built with no parameters leaves the post content to the user.
		 WebDialog.FeedDialogBuilder builder = new WebDialog.FeedDialogBuilder(this);
		 WebDialog feedDialog = builder.build();
		 feedDialog.show();
	}

	private void openRate() {
		// The rate flag is set right after the store is opened, whether or not the user actually
		// rates.
		AppUtils.openGlooglePlay();

		//Mark the rate prompt as already shown
		Settings.getAppPrefs().setSurfacingStrategyRateShown(true);
	}
	
	
	
	@Override
	protected void onResume() {
		super.onResume();
		uiHelper.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		super.onPause();
	    uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}
	
}
