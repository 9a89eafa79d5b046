/*
 * Converts between vCard files and the Android contacts provider. importVCard reads a UTF-8 file,
 * parses it into VNodes and turns only the first one into a ContactStruct. createContact then
 * copies that struct's name, company, title, first three phones and first three e-mails into an
 * intent's extras. exportVCard goes the other way: it gathers a contact's name, photo, phones,
 * e-mails, postal addresses, organization, notes and event date through the ContentResolver into
 * one ContactStruct, then composes it into a timestamped .vcf file. getVCard instead copies the
 * vCard that the provider itself generates for the contact's lookup key.
 */
package com.galrerel.geeveeapp.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.utils.vcard.a_vcard.android.syncml.pim.VDataBuilder;
import com.galrerel.geeveeapp.utils.vcard.a_vcard.android.syncml.pim.VNode;
import com.galrerel.geeveeapp.utils.vcard.a_vcard.android.syncml.pim.vcard.ContactStruct;
import com.galrerel.geeveeapp.utils.vcard.a_vcard.android.syncml.pim.vcard.VCardComposer;
import com.galrerel.geeveeapp.utils.vcard.a_vcard.android.syncml.pim.vcard.VCardException;
import com.galrerel.geeveeapp.utils.vcard.a_vcard.android.syncml.pim.vcard.VCardParser;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.List;

public class VCardManager {
	private static final String LOG_TAG = "galrerel";
	/**
	 * Used only by exportVCard and getVCard, for getContentResolver() and the R.string.unknow
	 * fallback name.
	 */
	private Context context;

	public VCardManager(Context context) {
		this.context = context;
	}

	/**
	 * Lines are joined with "\n" whatever the file's own line endings, so the parser sees one
	 * normalized UTF-8 string. A false result from parse becomes a VCardException naming the path.
	 * A file holding several vCards yields only the first.
	 */
	public ContactStruct importVCard(String path) throws IOException,
			VCardException {
		VCardParser parser = new VCardParser();
		VDataBuilder builder = new VDataBuilder();
		ContactStruct contactStruct = new ContactStruct();
		// Reading input file
		BufferedReader reader = new BufferedReader(
				new InputStreamReader(new FileInputStream(path), "UTF-8"));
		String vcardString = "";
		String line;
		while ((line = reader.readLine()) != null) {
			vcardString += line + "\n";
		}
		reader.close();
		boolean parsed = parser.parse(vcardString, "UTF-8", builder);
		if (!parsed) {
			throw new VCardException(
					"Could not parse vCard file: " + path);
		}
		List<VNode> pimContacts = builder.vNodeList;
		// Only the first contact of the file is used
		Iterator<VNode> iterator = pimContacts.iterator();
		// With an empty node list this block is skipped, and the blank ContactStruct created above
		// is returned rather than null.
		if (iterator.hasNext()) {
			VNode contact = iterator.next();
			contactStruct = ContactStruct
					.constructContactFromVNode(contact, 0);
		}

		return contactStruct;
	}

	/**
	 * The target directory is chosen by isprivate, and the name is contact_<current millis>.vcf.
	 * The file is opened for writing before any query, so it exists even when composing fails and
	 * null is returned. Every row of the query goes into the single ContactStruct counter. Phones,
	 * e-mails, addresses, organizations and notes accumulate across rows. Name, title and birthday
	 * are overwritten by later rows.
	 */
	public File exportVCard(Uri contact, boolean isprivate)
			throws VCardException,
			IOException {
		File file = new File(isprivate ? GalreRelApplication.FILES_TRANSFER_PRIVATE_DIR
				: GalreRelApplication.EXPORT_VCARD_DIR, "contact_"
						+ System.currentTimeMillis() + ".vcf");
		FileOutputStream fos = new FileOutputStream(file);
		OutputStreamWriter writer = new OutputStreamWriter(fos, "UTF-8");

		// Saving the file to device
		VCardComposer composer = new VCardComposer();

		ContactStruct counter = new ContactStruct();
		String[] ss = new String[] { ContactsContract.Contacts._ID,
				ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.Contacts.HAS_PHONE_NUMBER };
		ContentResolver cr = context.getContentResolver();

		// No projection is given, so every column of the passed contact Uri comes back; the loop
		// needs _ID, DISPLAY_NAME and HAS_PHONE_NUMBER from it.
		Cursor cur = cr.query(contact, null, null, null, null);

		while (cur.moveToNext()) {
			String id = cur.getString(cur
					.getColumnIndex(ContactsContract.Contacts._ID));

			counter.name = cur
					.getString(cur
							.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			// A null or empty display name becomes the localized unknown-name string, so a row
			// never leaves the name empty.
			if (counter.name == null) {
				counter.name = context.getString(R.string.unknow);
			}
			if (counter.name.equals("")) {
				counter.name = context.getString(R.string.unknow);
			}

			// The photo Uri is rebuilt from _ID under Contacts.CONTENT_URI, so the photo is looked
			// up by contact id whatever form the passed Uri had.
			Uri my_contact_Uri = ContentUris.withAppendedId(
					ContactsContract.Contacts.CONTENT_URI, Long.parseLong(id));
			Bitmap bitmap = BitmapFactory.decodeStream(ContactsContract.Contacts
					.openContactPhotoInputStream(cr, my_contact_Uri));

			// decodeStream yields null when there is no photo stream, which leaves photoBytes
			// unset. Otherwise the image is re-encoded as JPEG at quality 100.
			if (bitmap != null) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				counter.photoBytes = bos.toByteArray();
				counter.photoType = "JPEG";
			}

			// HAS_PHONE_NUMBER is read as a string and parsed. Only a positive value triggers the
			// per-contact Phone query, so contacts without numbers skip it.
			int has_phone = Integer
					.parseInt(cur.getString(cur
							.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)));
			if (has_phone > 0) {
				Cursor pCur = cr.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID
						+ " = ?", new String[] { id }, null);
				while (pCur.moveToNext()) {
					String phone = pCur.getString(pCur
							.getColumnIndex(Phone.NUMBER));
					Integer type = pCur.getInt(pCur
							.getColumnIndex(Phone.TYPE));
					String label = pCur.getString(pCur
							.getColumnIndex(Phone.LABEL));
					// Each number is added with its TYPE, its custom LABEL and true as the last
					// argument.
					counter.addPhone(type, phone, label , true);
				}
				pCur.close();
			}

			// email
			Cursor eCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
					null,
					ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
					new String[] { id }, null);
			while (eCur.moveToNext()) {
				String email = eCur
						.getString(eCur
								.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
				Integer emailType = eCur
						.getInt(eCur
								.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
				String label = eCur
						.getString(eCur
								.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL));
				String primary = eCur
						.getString(eCur
								.getColumnIndex(ContactsContract.CommonDataKinds.Email.IS_PRIMARY));
				// IS_PRIMARY counts as false only for "0" or "". Any other value, null included,
				// gives true. Kind 1 below is the kind that createContact later filters on as
				// e-mail.
				boolean bprimary = ("0".equals(primary) || "".equals(primary)) ? false
						: true;
				// kind 1: e-mail
				counter.addContactmethod(1,
						emailType, email , label, bprimary);
			}
			eCur.close();
			// address
			Cursor aCur = cr.query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,
					null, ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + "=?",
					new String[] { id }, null);
			while (aCur.moveToNext()) {
				String tmp = aCur
						.getString(aCur
								.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
				// The text follows the vCard ADR field order, whose first two fields (post office
				// box, extended address) stay empty. The formatted address goes after ";;" when
				// present. Otherwise street, city, region and postcode are joined, e.g. ";;1 Main
				// St;Springfield;IL;62701".
				String address = ";;";
				if (tmp != null && !tmp.equals(""))
					address += tmp;
				else {
					address += aCur
							.getString(aCur
									.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
					address += ";";
					address += aCur
							.getString(aCur
									.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
					address += ";";
					address += aCur
							.getString(aCur
									.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
					address += ";";
					address += aCur
							.getString(aCur
									.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
				}
				// Every address ends in a newline before it is added with kind 2 and an empty
				// label.
				address += "\n";
				Integer addressType = aCur
						.getInt(aCur
								.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
				String primary = aCur
						.getString(aCur
								.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.IS_PRIMARY));
				boolean bprimary = ("0".equals(primary) || "".equals(primary)) ? false
						: true;
				// kind 2: postal address
				counter.addContactmethod(
						2, addressType,
						address, "", bprimary);
			}
			aCur.close();

			// note & title
			// TODO: multi organizations

			Cursor oCur = cr.query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.CONTACT_ID
					+ "=?", new String[] { id }, null);
			while (oCur.moveToNext()) {
				String mimetype = oCur.getString(oCur
						.getColumnIndex(ContactsContract.Data.MIMETYPE));
				// Company comes from DATA and title from DATA4. DATA6 replaces the title only when
				// DATA4 is the empty string, not when it is null. Each organization row is added
				// with type 1 and also overwrites counter.title, so the last one wins.
				if (mimetype.endsWith("vnd.android.cursor.item/organization")) {
					// it's the organization we're looking for!
					String company = oCur
							.getString(oCur
									.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA));
					String title = oCur
							.getString(oCur
									.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA4));
					if ("".equals(title))
						title = oCur
								.getString(oCur
										.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA6));
					counter.addOrganization(
							1, company,
							title, true);
					counter.title = title;
				}

				// Each note row is appended with a trailing newline, so several notes stay
				// separate.
				if (mimetype.endsWith("vnd.android.cursor.item/note")) {
					counter.notes.add(oCur
							.getString(oCur
									.getColumnIndex(ContactsContract.Data.DATA1))
							+ "\n");
				}

				// Any contact_event row sets birthday from DATA1 whatever its event type, so with
				// several events the last row read is kept.
				if (mimetype.endsWith("vnd.android.cursor.item/contact_event")) {
					counter.birthday = oCur
							.getString(oCur
									.getColumnIndex(ContactsContract.Data.DATA1))
							+ "\n";
				}
			}
			oCur.close();
		}

		String vcard = null;
		try {
			// Composition happens once, after all rows are read. Any exception from createVCard is
			// printed, and the method returns null without writing.
			vcard = composer.createVCard(counter, 2);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		// Closing the writer flushes the UTF-8 encoder and closes the underlying FileOutputStream.
		writer.write(vcard);
		writer.close();
		return file;
	}

	/**
	 * The extra keys match the ContactsContract.Intents.Insert constants, so the intent can
	 * prefill a new-contact screen. Phones are taken by list position, at most three. A null
	 * phoneList adds no phone extras.
	 */
	public void createContact(ContactStruct struct, Intent intent) {
		intent.putExtra("name", struct.name);
		intent.putExtra("company", struct.company);
		intent.putExtra("job_title", struct.title);
		String p1 = null;
		Integer pt1 = null;
		String p2 = null;
		Integer pt2 = null;
		if (struct.phoneList != null) {
			if (struct.phoneList.size() > 0) {
				p1 = struct.phoneList.get(0).data;
				pt1 = struct.phoneList.get(0).type;
				intent.putExtra("phone_type", pt1);
				intent.putExtra("phone", p1);
			}
			if (struct.phoneList.size() > 1) {
				p2 = struct.phoneList.get(1).data;
				pt2 = struct.phoneList.get(1).type;
				intent.putExtra("secondary_phone_type", pt2);
				intent.putExtra("secondary_phone", p2);
			}
			if (struct.phoneList.size() > 2) {
				String p3 = struct.phoneList.get(2).data;
				Integer pt3 = struct.phoneList.get(2).type;
				intent.putExtra("tertiary_phone_type", pt3);
				intent.putExtra("tertiary_phone", p3);
			}
		}
		String e1 = null, e2 = null, e3 = null;
		Integer et1 = null, et2 = null, et3 = null;
		int i = 0;
		if (struct.contactmethodList != null) {
			// Only contact methods of kind 1, the e-mail kind exportVCard stores, are counted. i
			// advances per e-mail, so the first three in list order fill e1 to e3 and later ones
			// are dropped. Postal entries (kind 2) are skipped.
			for (ContactStruct.ContactMethod c : struct.contactmethodList) {
				if (c.kind == 1) {
					if (i == 0) {
						e1 = c.data;
						et1 = c.type;
					}
					if (i == 1) {
						e2 = c.data;
						et2 = c.type;
					}
					if (i == 2) {
						e3 = c.data;
						et3 = c.type;
					}
					i++;
				}
			}
		}
		// Each e-mail extra and its type are put only when that slot was filled.
		if (e1 != null) {
			intent.putExtra("email", e1);
			intent.putExtra("email_type", et1);
		}
		if (e2 != null) {
			intent.putExtra("secondary_email", e2);
			intent.putExtra("secondary_email_type", et2);
		}
		if (e3 != null) {
			intent.putExtra("tertiary_email", e3);
			intent.putExtra("tertiary_email_type", et3);
		}
	}

	/**
	 * The path is built by string concatenation to a fixed contact.vcf, so every call truncates
	 * and reuses the same file. The contact's LOOKUP_KEY is appended to CONTENT_VCARD_URI, and the
	 * vCard the provider generates is copied in 4096-byte chunks. The same File is returned on
	 * every path, including no matching row, an unopenable descriptor or an IOException; in those
	 * cases it may be empty or absent.
	 */
	public File getVCard(Uri id) {
		File file = new File(GalreRelApplication.EXPORT_VCARD_DIR + "contact.vcf");
		try {
			Logger.i("Contact",
					ContactsContract.Contacts.CONTENT_VCARD_URI.toString());
			Logger.i("Contact", id.getPath());
			FileOutputStream fos = new FileOutputStream(file);
			OutputStreamWriter writer = new OutputStreamWriter(fos,
					"ISO-8859-1");
			ContentResolver cr = context.getContentResolver();
			Cursor cursor = cr.query(id, new String[] { ContactsContract.Contacts.LOOKUP_KEY },
					null, null, null);
			// When moveToFirst is false there is no row for the Uri; nothing is written, and the
			// file stays as just truncated.
			if (cursor.moveToFirst()) {
				String lookupkey = cursor.getString(0);
				Uri uri = Uri.withAppendedPath(
						ContactsContract.Contacts.CONTENT_VCARD_URI, lookupkey);
				AssetFileDescriptor fd;
				try {
					fd = cr.openAssetFileDescriptor(uri, "r");
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return file;
				}
				FileInputStream fis = fd.createInputStream();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] b = new byte[4096];
				int n;
				while ((n = fis.read(b)) != -1) {
					bos.write(b, 0, n);
				}
				fis.close();
				// The provider's bytes are decoded with the platform default charset, then written
				// through the ISO-8859-1 writer.
				String vCard = new String(bos.toByteArray());
				writer.write(vCard);
				writer.close();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		return file;
	}

}
