/*
 * Edits a group chat's subject and icon, then writes the changes to the chat row and posts notice
 * messages in the group. onCreate loads the chat named by the intent's groupid and fills the
 * fields, and tapping the icon label opens a context menu offering camera or gallery. Either
 * source leaves an image at PROFILE_IMAGE_PATH, and onActivityResult chains capture or pick into
 * startCropImage, then crop into onCropFinished, which decodes the result into mBIcon. Save writes
 * mBIcon as a PNG and the subject only if it changed, inserting one advice message per change.
 * DONT_DISCONNECT is set while another screen is opened for a result and cleared on return or
 * finish.
 */
package com.galrerel.geeveeapp.ui.chat;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.helper.ChatMessagesHelper;
import com.galrerel.geeveeapp.db.helper.ChatsHelper;
import com.galrerel.geeveeapp.db.model.Chat;
import com.galrerel.geeveeapp.db.model.Mensaje;
import com.galrerel.geeveeapp.db.provider.ChatProvider;
import com.galrerel.geeveeapp.db.schema.ChatMessagesTable;
import com.galrerel.geeveeapp.ui.BaseActivity;
import com.galrerel.geeveeapp.utils.ImageHelper;
import com.galrerel.geeveeapp.utils.JFileUtils;
import com.galrerel.geeveeapp.utils.Logger;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class ChatGroupEditProfileActivity extends BaseActivity {
	private EditText et_subject;
	private TextView tv_icon;
	private Chat mChat;
	/**
	 * Cropped icon waiting to be saved; null means no new icon was chosen, and deleteTempFile
	 * resets it to null.
	 */
	private Bitmap mBIcon = null;

	/**
	 * Request codes that onActivityResult switches on to continue the capture, pick and crop
	 * chain.
	 */
	private static final int REQUEST_CODE_CROP_IMAGE = 3;
	private static final int REQUEST_CODE_PICK_IMAGE = 4;
	private static final int REQUEST_CODE_TAKE_PHOTO = 5;
	/**
	 * One temp file shared by camera output, gallery copy, crop input and crop output.
	 */
	private static final String PROFILE_IMAGE_PATH = GalreRelApplication.FILES_TEMP_DIR + "icon.jpg";
	/**
	 * Assigned only in openTakePhoto; the gallery path does not set it.
	 */
	private File m_fProfileImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);



		setContentView(R.layout.layout_chat_group_edit_profile_activity);

		getSupportActionBar().setTitle(getString(R.string.generic_text_edit_group));
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		String groupid = getIntent().getStringExtra("groupid");
		mChat = ChatsHelper.getHelper(this).getChatbyUserid(groupid);

		tv_icon = (TextView) findViewById(R.id.tv_change_icon);
		tv_icon.setOnClickListener(contextMenuClickListener);
		registerForContextMenu(tv_icon);
		// Shows the stored icon from its saved path and clears the label text so only the image is
		// visible.
		if (mChat.hasImage())
		{
			tv_icon.setBackgroundDrawable(BitmapDrawable.createFromPath(mChat.getRoomImageUri()));
			tv_icon.setText("");
		}
		et_subject = (EditText) findViewById(R.id.et_subject);
		et_subject.setText(mChat.getSubject());
		// Returns true for an Enter key-down, so that key press is consumed and the subject gets
		// no line break.
		et_subject.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				return (event.getAction() == KeyEvent.ACTION_DOWN &&
						keyCode == KeyEvent.KEYCODE_ENTER);
			}
		});

		Button btnsave = (Button) findViewById(R.id.btn_save);
		btnsave.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// An empty subject blocks saving and moves focus back to the field.
				if (TextUtils.isEmpty(et_subject.getText().toString()))
					et_subject.requestFocusFromTouch();
				else
				{
					ContentValues cv = new ContentValues();
					if (mBIcon != null)
					{
						// The millisecond timestamp in the name gives each saved icon its own file
						// in the private files directory.
						File dest = new File(GalreRelApplication.PRIVATE_FILES_DIR + "group_" + System.currentTimeMillis() + ".png");

						FileOutputStream outStream;
						try {
							outStream = new FileOutputStream(dest);
							mBIcon.compress(Bitmap.CompressFormat.PNG, 100, outStream);
							outStream.flush();
							outStream.close();

							mBIcon.recycle();

							// After the cropped icon is written, the camera temp file is no longer
							// needed.
							if (m_fProfileImage != null) {
								m_fProfileImage.delete();
							}

							// These columns and the icon advice message are reached only if
							// writing the PNG did not throw; any exception skips them and is just
							// printed.
							cv.put("has_image", true);
							cv.put("image_uri", dest.getAbsolutePath());
							String mess=GalreRelApplication.appContext.getResources().getString(R.string.chat_message_you_changed_icon);
							Mensaje m = new Mensaje(groupid,0, mess, (new Date().getTime()),3);
							m.setType(ChatMessagesTable.MessageType.TYPE_ADVICE);
							
							// Each advice message is inserted at once through the content
							// resolver, separate from the single chat row update further down.
							getContentResolver().insert(ChatProvider.CONTENT_URI_CHAT_MESSAGES, ChatMessagesHelper.getHelper(ChatGroupEditProfileActivity.this).composeValues(m));
							
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// Comparing with the stored subject means an unchanged name adds no column and
					// no message; "@name" in the message text is replaced with the new subject.
					if (!(et_subject.getText().toString().equals(mChat.getSubject())))
					{
						cv.put("room_subject", et_subject.getText().toString());
						String mess=GalreRelApplication.appContext.getResources().getString(R.string.chat_message_you_changed_groupname);
						mess=mess.replace("@name", et_subject.getText().toString());
						
						Mensaje m = new Mensaje(groupid,0, mess, (new Date().getTime()),3);
						m.setType(ChatMessagesTable.MessageType.TYPE_ADVICE);
						
						getContentResolver().insert(ChatProvider.CONTENT_URI_CHAT_MESSAGES, ChatMessagesHelper.getHelper(ChatGroupEditProfileActivity.this).composeValues(m));
					}

					// The chat row is updated only when at least one column was added; RESULT_OK
					// is returned either way.
					if(cv.size()>0)
						ChatsHelper.getHelper(ChatGroupEditProfileActivity.this).update(cv, "room_id=?",new String[] { groupid });

					setResult(RESULT_OK);
					finish();
				}
			}
		});

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
				| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}
	private View.OnClickListener contextMenuClickListener = new View.OnClickListener()
	 {
		@Override
		public void onClick(View view)
		{
			tv_icon.showContextMenu();
		}
	};

	/**
	 * Item ids 0 and 1 match the ids given to the items in onCreateContextMenu.
	 */
	private MenuItem.OnMenuItemClickListener mMenuItemClickListener = new MenuItem.OnMenuItemClickListener()
	 {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			boolean handled = true;
			switch (item.getItemId()) {
			case 0:
				openTakePhoto();
				break;
			case 1:
				openSelectPhoto();
				break;
			default:
				handled = false;
			}
			return handled;
		}
	};

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(getString(R.string.generic_text_add_icon));
		menu.add(0, 0, 0, getString(R.string.contextMenu_image_takePhoto)).setOnMenuItemClickListener(mMenuItemClickListener);
		menu.add(0, 1, 1, getString(R.string.contextMenu_image_selectImage)).setOnMenuItemClickListener(mMenuItemClickListener);
	}

	/**
	 * Open the photo album
	 */
	private void openSelectPhoto() 
	{
		// DONT_DISCONNECT is a flag inherited from BaseActivity, raised before handing control to
		// another app.
		DONT_DISCONNECT=true;
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, REQUEST_CODE_PICK_IMAGE);
	}

	/**
	 * Take picture
	 */
	private void openTakePhoto() 
	{
		DONT_DISCONNECT=true;
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera is told to write the full image to the temp file through EXTRA_OUTPUT, and
		// the file is created first if it does not exist.
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("return-data", true);

		m_fProfileImage = new File(PROFILE_IMAGE_PATH);
		if (!m_fProfileImage.exists()) {
			try {
				m_fProfileImage.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Uri m_sPhotoUri = Uri.fromFile(m_fProfileImage);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, m_sPhotoUri);

		startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
	}

	/**
	 * Crop the image
	 */
	private void startCropImage() {
		// The cropper reads from PROFILE_IMAGE_PATH; aspect 2 by 2 asks for a square, and the
		// output size is 200 by 200.
		DONT_DISCONNECT=true;
		Intent intent = new Intent(this, CropImage.class);
		intent.putExtra("image-path", PROFILE_IMAGE_PATH);
		intent.putExtra("scale", true);
		intent.putExtra("aspectX", 2);
		intent.putExtra("aspectY", 2);
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
	}

	/**
	 * When the image cropping is completed
	 */
	public void onCropFinished()
	{
		// Decodes the crop result from the temp path and passes it through ImageHelper before
		// showing it as the label background; nothing is saved until the save button.
		mBIcon = BitmapFactory.decodeFile(PROFILE_IMAGE_PATH);
		mBIcon=ImageHelper.getCroppedBitmapDefault(mBIcon);
		BitmapDrawable drawable = new BitmapDrawable(mBIcon);
		tv_icon.setBackgroundDrawable(drawable);
		tv_icon.setText("");
		DONT_DISCONNECT=false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The flag is cleared for every result before dispatching on the request code.
		DONT_DISCONNECT=false;
		switch (requestCode) {
		case REQUEST_CODE_CROP_IMAGE:
			if (resultCode == RESULT_OK) {
				// A crop counts as done only when the result carries an image path; otherwise the
				// pending icon and temp file are discarded.
				String path = data.getStringExtra("image-path");
				if (path != null) {
					onCropFinished();
				} else {
					deleteTempFile();
				}
			} else {
				deleteTempFile();
			}
			break;
		case REQUEST_CODE_PICK_IMAGE:
			if (resultCode == RESULT_OK && data != null) {
				try {
					// Resolves the picked image to a file path and copies it into the temp path so
					// the cropper works on the same file as the camera flow; any failure is logged
					// and no crop starts.
					FileInputStream inputStream = new FileInputStream(JFileUtils.getRealPathFromURI(this, data.getData(), MediaStore.Images.Media.DATA));
					FileOutputStream fileOutputStream = new FileOutputStream(PROFILE_IMAGE_PATH);
					JFileUtils.copyStream(inputStream, fileOutputStream);
					fileOutputStream.close();
					inputStream.close();
					startCropImage();
				} catch (Exception e) {
					Logger.d(e.getMessage());
				}
			}
			break;

		case REQUEST_CODE_TAKE_PHOTO:
			if (resultCode == RESULT_OK) {
				startCropImage();
			} else {
				deleteTempFile();
			}
			break;
		}
	}

	public void deleteTempFile()
	{
		try {
			// Drops any pending icon so save will not write one.
			mBIcon = null;
			if (m_fProfileImage.exists()) {
				m_fProfileImage.delete();
			}

		} catch (Exception e) {e.printStackTrace();}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			setResult(RESULT_CANCELED);
			finish();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void finish()
	{
		super.finish();
		// Clears the flag after finishing, covering both save and up navigation.
		DONT_DISCONNECT=false;
	}
}
