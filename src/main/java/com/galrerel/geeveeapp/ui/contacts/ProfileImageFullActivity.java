/*
 * Shows a contact's large profile photo full-screen in a zoomable TouchImageView over a
 * transparent window. The contact id comes from the intent. When no contact matches it, the
 * signed-in account's own profile is used instead. If the profile already holds a large photo
 * path, that file is decoded and shown. Otherwise AsyncProfileImageDownloader is started and
 * onDownloadFinished either re-reads the profile and shows the photo, or shows a default avatar
 * and closes the screen.
 */
package com.galrerel.geeveeapp.ui.contacts;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.helper.ContactsProfileHelper;
import com.galrerel.geeveeapp.db.model.Account;
import com.galrerel.geeveeapp.db.model.Contact;
import com.galrerel.geeveeapp.db.model.ContactProfile;
import com.galrerel.geeveeapp.ui.BaseActivity;
import com.galrerel.geeveeapp.ui.components.media.TouchImageView;
import com.galrerel.geeveeapp.utils.AsyncProfileImageDownloader;

public class ProfileImageFullActivity extends BaseActivity implements AsyncProfileImageDownloader.ProfileImageDownloaderInterface {

	private TouchImageView image;
	private ProgressBar progress;
	/**
	 * File path decoded by showImage; it must be set before showImage is called.
	 */
	private String path;
	public static final String KEY_CONTACT_ID = "KEY_CONTACT_ID";
	/**
	 * Kept so onDownloadFinished can look the same contact up again.
	 */
	private long id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_profile_image_full_activity);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		progress = (ProgressBar) findViewById(R.id.progress_full_image);
		image = (TouchImageView) findViewById(R.id.image_profile);
		
		// If the extra is missing from a non-null extras bundle, getLong yields 0.
		id = getIntent().getExtras().getLong(KEY_CONTACT_ID);
		Contact mContact = ContactsHelper.getHelper(ProfileImageFullActivity.this).getFullContactById(id);
		ContactProfile profile = null;
		// No contact for the id, so the account's own profile is looked up by its user id.
		if (mContact == null) {
			Account account = AccountHelper.getHelper(ProfileImageFullActivity.this).getAccount();
			profile = ContactsProfileHelper.getHelper(ProfileImageFullActivity.this).getProfile(account.getUser_id());
		} else {
			profile = mContact.getProfile();
		}
		// With no profile, nothing is loaded and the progress bar stays visible.
		if (profile != null) {
			final long userid = profile.getUserId();
			if (profile.getLargePhotoUri() == null) {
				// The downloader is created and started from a separate thread. The true flag and
				// userid are passed straight through, and the result arrives in
				// onDownloadFinished.
				Thread t = new Thread(new Runnable() {

					@Override
					public void run() {
						// download the large profile image
						new AsyncProfileImageDownloader(ProfileImageFullActivity.this, ProfileImageFullActivity.this, true, userid).start();
					}
				});
				t.start();
			} else {
				path = profile.getLargePhotoUri();
				hideLoading();
				showImage();
			}
		}
	}

	@Override
	public boolean onCreatePanelMenu(int featureId, Menu menu) {

		// Returning false keeps any options panel from being shown on this untitled screen.
		return false;
	}

	private void showImage() {
		// Posted to the UI thread so it can be called from the download callback as well as
		// onCreate. If the file cannot be decoded, decodeFile returns a null bitmap.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				Bitmap bitmap = BitmapFactory.decodeFile(path, options);
				image.setImageBitmap((bitmap));
				hideLoading();
			}
		});
	}

	private void hideLoading() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (progress != null) {
					progress.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	public void onDownloadFinished(final boolean wasDownloaded) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (wasDownloaded) {
					// The profile is read again to pick up the large photo path now available
					// after the download.
					Contact mContact = ContactsHelper.getHelper(ProfileImageFullActivity.this).getFullContactById(id);
					ContactProfile profile = null;
					if (mContact == null) {
						Account account = AccountHelper.getHelper(ProfileImageFullActivity.this).getAccount();
						profile = ContactsProfileHelper.getHelper(ProfileImageFullActivity.this).getProfile(account.getUser_id());
					} else {
						profile = mContact.getProfile();
					}
					path = profile.getLargePhotoUri();
					showImage();
				} else {
					// On a failed download, the default avatar is set and the screen is closed.
					image.setImageResource(R.drawable.img_avatar_profile_rouded);
					hideLoading();
					finish();
				}
			}
		});

	}
}
