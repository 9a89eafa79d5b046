/*
 * Round-trips one contact through VCardComposer and VCardParser in both vCard 2.1 and 3.0. A
 * ContactStruct is filled and composed to text, and every physical line is checked against the
 * 76-character fold limit. The text is then parsed into VDataBuilder's single node and rebuilt
 * into a ContactStruct whose fields are compared with what went in. The comparisons pin the
 * changes the import makes: phone numbers lose spaces and punctuation, address parts are joined by
 * spaces, trailing newlines are dropped and the photo comes back as base64 text.
 */
package com.galrerel.geeveeapp.utils.vcard.a_vcard.android.syncml.pim.vcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Contacts;
import android.util.Base64;

import com.galrerel.geeveeapp.utils.vcard.a_vcard.android.syncml.pim.VDataBuilder;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VCardComposerParserTest {

    @Test(timeout = 60000)
    public void exportedContactImportsBackInBothVersions() throws Exception {
        // Bytes follow i * 13 narrowed to a byte, so values wrap: i = 20 gives 260, stored as 4.
        // Many bytes are above 127, so the base64 round trip is tested on non-text data.
        byte[] jpeg = new byte[200];
        for (int i = 0; i < jpeg.length; i++) {
            jpeg[i] = (byte) (i * 13);
        }
        // Semicolon, comma, newline and non-ASCII characters all need escaping or encoding, and
        // the length forces folding. The final newline is not expected back, as the notes
        // assertion shows.
        String note = "Line one; with, marks\nline two é — long enough to be folded over the line limit\n";
        for (int version : new int[] { VCardComposer.VERSION_VCARD21_INT,
                VCardComposer.VERSION_VCARD30_INT }) {
            // Filled as VCardManager.exportVCard fills it from the device contacts.
            ContactStruct exported = new ContactStruct();
            // Accented letters must survive the charset handling of both versions; displayString
            // is expected to return this name unchanged.
            exported.name = "José Núñez";
            exported.photoBytes = jpeg;
            exported.photoType = "JPEG";
            exported.addPhone(Contacts.PhonesColumns.TYPE_MOBILE, "+34 600 12 34 56", null, true);
            exported.addPhone(Contacts.PhonesColumns.TYPE_WORK, "(555) 010-0100", null, false);
            exported.addContactmethod(1, Contacts.ContactMethodsColumns.TYPE_HOME,
                    "jose@example.com", null, true);
            exported.addContactmethod(2, Contacts.ContactMethodsColumns.TYPE_WORK,
                    ";;Calle Mayor 1;Madrid;M;28013\n", "", false);
            exported.addOrganization(1, "Acme", "Engineer", true);
            exported.title = "Engineer";
            exported.notes.add(note);
            exported.birthday = "1980-02-03\n";

            String vcard = new VCardComposer().createVCard(exported, version);
            // Folded output is split on CRLF, and each piece, continuation lines included, must
            // stay within 76 characters.
            for (String line : vcard.split("\r\n")) {
                assertTrue(line, line.length() <= 76);
            }

            // Read back as VCardManager.importVCard and ChatVcard read a received file.
            VDataBuilder builder = new VDataBuilder();
            assertTrue(new VCardParser().parse(vcard, "UTF-8", builder));
            assertEquals(1, builder.vNodeList.size());
            ContactStruct imported = ContactStruct.constructContactFromVNode(builder.vNodeList.get(0), 0);

            assertEquals("José Núñez", imported.displayString());
            assertEquals(2, imported.phoneList.size());
            // Only the leading plus and the digits are kept: "+34 600 12 34 56" becomes
            // "+34600123456" and "(555) 010-0100" becomes "5550100100".
            assertEquals("+34600123456", imported.phoneList.get(0).data);
            assertEquals(Contacts.PhonesColumns.TYPE_MOBILE, imported.phoneList.get(0).type);
            assertEquals("5550100100", imported.phoneList.get(1).data);
            assertEquals(Contacts.PhonesColumns.TYPE_WORK, imported.phoneList.get(1).type);
            assertEquals(2, imported.contactmethodList.size());
            ContactStruct.ContactMethod email = imported.contactmethodList.get(0);
            assertEquals(1, email.kind);
            assertEquals(Contacts.ContactMethodsColumns.TYPE_HOME, email.type);
            assertEquals("jose@example.com", email.data);
            ContactStruct.ContactMethod address = imported.contactmethodList.get(1);
            assertEquals(2, address.kind);
            assertEquals(Contacts.ContactMethodsColumns.TYPE_WORK, address.type);
            assertEquals("Calle Mayor 1 Madrid M 28013", address.data);
            assertEquals("Acme", imported.organizationList.get(0).companyName);
            assertEquals("Engineer", imported.organizationList.get(0).positionName);
            assertEquals(Arrays.asList(note.substring(0, note.length() - 1)), imported.notes);
            assertEquals("1980-02-03", imported.birthday);
            // photoBytes comes back as base64 text, which ChatVcard decodes.
            assertArrayEquals(jpeg, Base64.decode(imported.photoBytes, Base64.DEFAULT));
        }
    }
}
