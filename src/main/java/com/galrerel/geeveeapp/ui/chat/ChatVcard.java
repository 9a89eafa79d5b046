/*
 * Shows a vCard file received in chat and can save it as a new device contact. onCreate reads the
 * file path and a sender flag from the intent, and wires the save button only when that flag is
 * not 1. It then calls showContact, which parses the file into a ContactStruct, builds a text
 * summary and keeps the struct and its organization, phone, contact-method and notes lists in
 * fields. addContact later reads those same fields to build one batch of contacts-provider
 * inserts, so it depends on showContact having run first. While listing phones, showContact asks
 * checkContactbyPhone whether each number is already stored, and hides the save button on the
 * first match.
 */
package com.galrerel.geeveeapp.ui.chat;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.ui.BaseActivity;
import com.galrerel.geeveeapp.utils.VCardManager;
import com.galrerel.geeveeapp.utils.vcard.a_vcard.android.syncml.pim.vcard.ContactStruct;
import com.galrerel.geeveeapp.utils.vcard.a_vcard.android.syncml.pim.vcard.ContactStruct.ContactMethod;
import com.galrerel.geeveeapp.utils.vcard.a_vcard.android.syncml.pim.vcard.ContactStruct.OrganizationData;
import com.galrerel.geeveeapp.utils.vcard.a_vcard.android.syncml.pim.vcard.ContactStruct.PhoneData;
import com.galrerel.geeveeapp.utils.vcard.a_vcard.android.syncml.pim.vcard.VCardException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ChatVcard extends BaseActivity {
	
	private TextView txtDetails;
	private Button btnSave;
	private TextView txtName;
	private ImageView imgContact;
	/**
	 * Holds the first phone as "tel: <number>" or, if no phone set it first, the first e-mail as
	 * "mailto: <address>"; each assignment is guarded by a null check, so only the first value
	 * found is kept.
	 */
	private String strForAppendContact = null;
	
	/**
	 * Parsed contact; it stays null when import fails, in which case showContact shows nothing and
	 * addContact returns at once.
	 */
	private ContactStruct cs = null;
	/**
	 * This list and the three below are copied from cs in showContact, and are null when the vCard
	 * has no such section; addContact skips null lists.
	 */
	List<OrganizationData> orglist = null;
	List<PhoneData> phonelist = null;
	List<ContactMethod> contactmethodlist = null;
	List<String> noteslist = null;
	
	/**
	 * A value of 1, which is also the default when the intent lacks "sender", hides the save
	 * button.
	 */
	private int vcardSender;
	private String vcardPath;
	
	/**
	 * True while the save button may still be shown; it turns false when the sender is 1 or a
	 * listed number is found in the contacts.
	 */
	private boolean check;
	
	/**
	 * Text summary built up section by section in showContact.
	 */
	private String details;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_chat_vcard_info);
		vcardPath = getIntent().getStringExtra("path");
		vcardSender = getIntent().getIntExtra("sender", 1);
		txtName = (TextView) findViewById(R.id.txtVcardName);
		txtDetails = (TextView) findViewById(R.id.txtVcardDetails);
		btnSave = (Button) findViewById(R.id.btnVcardSave);
		
		imgContact =(ImageView) findViewById(R.id.imgVcardImage);
		// Example: sender 1 leaves no click listener and an invisible button; sender 2 attaches
		// the listener and enables the phone lookups.
		if (vcardSender == 1) {
			btnSave.setVisibility(View.INVISIBLE);
			check = false;
		} else {
			btnSave.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					addContact();
					// Finishes whether or not the insert succeeded; addContact only logs failures.
					finish();
				}
			});
			check = true;
		}
		// Runs after the button is set up, because the phone lookups inside may hide it again.
		showContact();
	}

	private void showContact() {
		VCardManager vm = new VCardManager(GalreRelApplication.appContext);
		try {
			// On IOException or VCardException the trace is printed and cs stays null.
			cs = vm.importVCard(vcardPath);
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (VCardException e1) {
			e1.printStackTrace();
		}
		if(cs != null){
			if(cs.photoBytes != null){
				// photoBytes holds Base64 text, so it is decoded to raw bytes before being turned
				// into a bitmap.
				final byte[] bytePic = Base64.decode(cs.photoBytes, Base64.DEFAULT);
				Bitmap bmp = BitmapFactory.decodeByteArray(bytePic, 0, bytePic.length);
				imgContact.setImageBitmap(bmp);
			}
			txtName.setText(cs.displayString());
			
			details = "";
			
			orglist = cs.organizationList;
			if (orglist != null) {
				// Each company is followed by " - position" when a position exists, and entries
				// are appended back to back; for example, one entry "Acme" with position "CEO"
				// gives "Acme - CEO".
				details += getString(R.string.organization)+"\n   ";
				for (OrganizationData od : orglist) {
					details += od.companyName;
					if (od.positionName != null)
						details += " - "+od.positionName;
				}
				details +="\n\n";
			}
			phonelist = cs.phoneList; 
			if (phonelist != null) {
				details += getString(R.string.phone)+" \n";
				for (PhoneData pd : phonelist) {
					// Maps the phone type to a label using the old Contacts constants; any type
					// not listed is shown as "other".
					switch (pd.type) {
					case Contacts.PhonesColumns.TYPE_WORK:
						details += "   "+getString(R.string.work)+" ";
						break;
					case Contacts.PhonesColumns.TYPE_HOME:
						details += "   "+getString(R.string.home)+" ";
						break;
					case Contacts.PhonesColumns.TYPE_MOBILE:
						details += "   "+getString(R.string.mobile)+" ";
						break;
					case Contacts.PhonesColumns.TYPE_PAGER:
						details += "   "+getString(R.string.typepager)+" ";
						break;
					default:
						details += "   "+getString(R.string.other)+" ";
						break;
					}
					
					// The phone loop runs before the e-mail loop, so a phone number takes priority
					// over an e-mail here.
					if (strForAppendContact == null) {
	        			strForAppendContact = String.format("tel: %s", pd.data);
	        		}
					
					details += pd.data+"\n";
					// hide the save button once a number is already in the contacts
					if (check) {
						// Each number is looked up until one matches; after that check is false
						// and no further queries are made.
						check = !checkContactbyPhone(pd.data);
						if (!check)
							btnSave.setVisibility(View.INVISIBLE);
					}
				}
				details += "\n";
			}
			
			contactmethodlist = cs.contactmethodList;
			if (contactmethodlist != null) {
				// kind 1: e-mail addresses
				for (ContactMethod cm : contactmethodlist) {
					// Emails (kind 1) get a first pass and addresses (kind 2) a second pass, so
					// e-mails are listed before addresses whatever their order in the list. The
					// section header is written again for each e-mail.
					if(cm.kind == 1) {
						details += getString(R.string.email)+" \n";
						switch (cm.type) {
						case Contacts.ContactMethodsColumns.TYPE_HOME:
							details += "   "+getString(R.string.home)+" ";
							break;
						case Contacts.ContactMethodsColumns.TYPE_WORK:
							details += "   "+getString(R.string.work)+" ";
							break;
						default:
							details += "   "+getString(R.string.other)+" ";
							break;
						}
						
						if (strForAppendContact == null) {
		        			strForAppendContact = String.format("mailto: %s", cm.data);
		        		}
						
						details += cm.data+"\n";
					}
				}
				// This blank line is added even when the list holds no e-mails.
				details += "\n";
				
				// kind 2: postal addresses
				for (ContactMethod cm : contactmethodlist) {
					if(cm.kind == 2) {
						details += getString(R.string.address)+" \n";
						switch (cm.type) {
						case Contacts.ContactMethodsColumns.TYPE_HOME:
							details += "   "+getString(R.string.home)+" ";
							break;
						case Contacts.ContactMethodsColumns.TYPE_WORK:
							details += "   "+getString(R.string.work)+" ";
							break;
						default:
							details += "   "+getString(R.string.other)+" ";
							break;
						}
						details += cm.data+"\n";
					}
				}
				details += "\n";
			}
			
			noteslist = cs.notes;
			if (noteslist != null) {
				details += getString(R.string.notes)+" \n   ";
				for (String s : noteslist) {
					details += s+"\n";
				}
				details += "\n";
			}
			
			// The birthday is the last section and gets no trailing newline.
			if (cs.birthday != null) {
				details += getString(R.string.birthday)+" \n   "+cs.birthday;
			}
			
			// Lets the details text scroll inside its own view when it is longer than the view.
			txtDetails.setMovementMethod(new ScrollingMovementMethod());
			txtDetails.setText(details);
		}
	}
	
	private void addContact() {
				
		if (cs == null) return;
		//Create our list of insert operations
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        // This raw-contact insert must be operation 0, because every later insert takes its
        // RAW_CONTACT_ID from index 0 through a back reference; the null account type and name are
        // passed as they stand.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());

		//Add Display Name
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, 
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, 
                        cs.name)
                .build());
		
		//Add Company
		if (orglist != null) {
			for (OrganizationData od : orglist) {
				// One organization row is added per entry; a null positionName is written as a
				// null title.
				ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				                .withValueBackReference(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, 0)
				                .withValue(ContactsContract.Data.MIMETYPE, 
				                		ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
				                .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, 
				                		od.companyName)
				                .withValue(ContactsContract.CommonDataKinds.Organization.TITLE,
				                		od.positionName)
				                .build());
			}
		}
		
		//Add phone numbers
		if (phonelist != null) {
			// The vCard type and label are passed through unchanged for each number.
			for (PhoneData pd : phonelist) {
				ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
		                .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
		                .withValue(ContactsContract.Data.MIMETYPE, 
		                		ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
		                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, 
		                		pd.data)
		                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, 
		                		pd.type)
		                .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, 
		                		pd.label)
		                .build());
			}
		}
		
		//Add Email
		if (contactmethodlist != null) {
			for (ContactMethod cm : contactmethodlist) {
				// Uses the same kind codes as showContact, so e-mails and addresses are saved the
				// same way they were shown.
				if(cm.kind == 1) {
					ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
			                .withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, 0)
			                .withValue(ContactsContract.Data.MIMETYPE, 
			                		ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
			                .withValue(ContactsContract.CommonDataKinds.Email.DATA, 
			                		cm.data)
			                .withValue(ContactsContract.CommonDataKinds.Email.TYPE, 
			                		cm.type)
			                .build());
				}
			}
			
			//Add address
			for (ContactMethod cm : contactmethodlist) {
				if(cm.kind == 2) {
					ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
			                .withValueBackReference(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, 0)
			                .withValue(ContactsContract.Data.MIMETYPE, 
			                		ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
			                .withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, 
			                		cm.data)
			                .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, 
			                		cm.type)
			                .build());
				}
			}
		}
		
		//Add notes
		if (noteslist != null) {
			// Each note string becomes its own note row.
			for (String s : noteslist) {
				ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
		                .withValueBackReference(ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID, 0)
		                .withValue(ContactsContract.Data.MIMETYPE, 
		                		ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
		                .withValue(ContactsContract.CommonDataKinds.Note.NOTE, 
		                		s)
		                .build());
			}
		}
		
		//Check Birthday
		if (cs.birthday != null) {
			// The birthday string is stored unchanged as the event start date.
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
	                .withValueBackReference(ContactsContract.CommonDataKinds.Event.RAW_CONTACT_ID, 0)
	                .withValue(ContactsContract.Data.MIMETYPE, 
	                		ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
	                .withValue(ContactsContract.CommonDataKinds.Event.START_DATE, 
	                		cs.birthday)
	                .withValue(ContactsContract.CommonDataKinds.Event.TYPE, 
	                		Contacts.ContactMethodsColumns.TYPE_OTHER)
	                .build());
		}
		
		//Add photo
		if(cs.photoBytes != null) {
			// The photo is decoded from Base64 again here, and the raw bytes are stored.
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
	                .withValueBackReference(ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID, 0)
	                .withValue(ContactsContract.Data.MIMETYPE, 
	                		ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
	                .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, 
	                		 Base64.decode(cs.photoBytes, Base64.DEFAULT))
	                .build());
		}
		
	    try {
	    	// All operations are sent in one applyBatch call; any exception is only logged under
	    	// the tag "VCARD".
	    	getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			Log.e("VCARD", e.toString());
		} 
	}
	
	private boolean checkContactbyPhone(String number) {
	    // Uri.encode escapes the number so that characters such as '+' or '#' reach the phone
	    // lookup intact as a path segment.
	    Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
	    String projection = ContactsContract.PhoneLookup._ID;
	    Cursor c = getContentResolver().query(uri, new String[] { projection }, 
	    		null, null, null);
	    // A null cursor is treated as "not in contacts".
	    if (c == null) return false;
	    try {
	        // True when the lookup returned at least one row; the finally block closes the cursor
	        // on every path.
	        return c.moveToNext();
	    } finally {
	        c.close();
	    }
	}

}
