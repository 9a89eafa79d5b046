/*
 * createVCard checks its input, resets the builder state and appends the properties in a fixed
 * order, each through appendProperty. appendProperty builds the name and type header, escapes or
 * checks the values for the chosen version, and hands the finished line to one of three writers:
 * 3.0 folding by UTF-8 octets, 2.1 folding at spaces, or quoted-printable with soft breaks.
 * phoneTypes, methodType and customLabel turn the Contacts type codes of ContactStruct into vCard
 * TYPE names. mResult and mVersion hold the state of one call, so calls on one instance must not
 * overlap.
 */
package com.galrerel.geeveeapp.utils.vcard.a_vcard.android.syncml.pim.vcard;

import android.provider.Contacts;
import android.util.Base64;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Writes a ContactStruct as vCard 2.1 or 3.0 text: BEGIN, VERSION, N, FN, TEL, EMAIL, ADR, ORG,
 * TITLE, BDAY, NOTE, PHOTO, END, lines ended with CRLF and folded at 75 characters. In 2.1 a value
 * with a line break or a non-ASCII character is written as UTF-8 quoted-printable; in 3.0 text is
 * backslash-escaped.
 */
public class VCardComposer {
    /**
     * These are the only values createVCard accepts as vcardversion; any other value throws.
     */
    public static final int VERSION_VCARD21_INT = 1;
    public static final int VERSION_VCARD30_INT = 2;

    private static final String NEWLINE = "\r\n";
    private static final int MAX_LINE = 75;

    private StringBuilder mResult;
    private int mVersion;

    public VCardComposer() {
    }

    /**
     * Text values may end with a newline (as the export adds to notes, addresses and the
     * birthday); it is dropped. A postal address is given as its ADR fields separated by ";".
     * Throws when the name is empty or the version is neither VERSION_VCARD21_INT nor
     * VERSION_VCARD30_INT.
     */
    public String createVCard(ContactStruct struct, int vcardversion) throws VCardException {
        if (struct.name == null || struct.name.trim().length() == 0) {
            throw new VCardException("struct.name must have a value");
        }
        if (vcardversion != VERSION_VCARD21_INT && vcardversion != VERSION_VCARD30_INT) {
            throw new VCardException("version must be VERSION_VCARD21_INT or VERSION_VCARD30_INT");
        }
        mVersion = vcardversion;
        mResult = new StringBuilder();

        mResult.append("BEGIN:VCARD").append(NEWLINE);
        mResult.append(vcardversion == VERSION_VCARD21_INT ? "VERSION:2.1" : "VERSION:3.0")
                .append(NEWLINE);
        // The whole name goes into the family field of N with the other four fields empty, e.g.
        // N:John Doe;;;; in 2.1.
        String name = chomp(struct.name);
        appendProperty("N", new ArrayList<String>(),
                Arrays.asList(name, "", "", "", ""));
        appendProperty("FN", new ArrayList<String>(), Collections.singletonList(name));

        if (struct.phoneList != null) {
            for (ContactStruct.PhoneData phone : struct.phoneList) {
                if (!isEmpty(phone.data)) {
                    // phoneTypes builds a fresh list each time, so adding PREF here does not
                    // affect other phones.
                    List<String> types = phoneTypes(phone);
                    if (phone.isPrimary) {
                        types.add("PREF");
                    }
                    appendProperty("TEL", types, Collections.singletonList(chomp(phone.data)));
                }
            }
        }

        if (struct.contactmethodList != null) {
            for (ContactStruct.ContactMethod method : struct.contactmethodList) {
                if (isEmpty(method.data)) {
                    continue;
                }
                List<String> types = new ArrayList<String>();
                // E-mails carry INTERNET before their type, addresses carry only their type, and
                // PREF always comes last, e.g. EMAIL;INTERNET;WORK;PREF in 2.1.
                if (method.kind == Contacts.KIND_EMAIL) {
                    types.add("INTERNET");
                }
                String type = methodType(method);
                if (type != null) {
                    types.add(type);
                }
                if (method.isPrimary) {
                    types.add("PREF");
                }
                if (method.kind == Contacts.KIND_EMAIL) {
                    appendProperty("EMAIL", types, Collections.singletonList(chomp(method.data)));
                } else if (method.kind == Contacts.KIND_POSTAL) {
                    // The split keeps trailing empty fields (limit -1), so ";;1 Main
                    // St;Town;;12345;" still yields seven ADR fields.
                    appendProperty("ADR", types, Arrays.asList(chomp(method.data).split(";", -1)));
                }
            }
        }

        // A non-empty struct.title wins; otherwise the first organization with a position supplies
        // TITLE, which is written once after all ORG lines.
        String title = isEmpty(struct.title) ? null : chomp(struct.title);
        if (struct.organizationList != null) {
            for (ContactStruct.OrganizationData organization : struct.organizationList) {
                if (!isEmpty(organization.companyName)) {
                    appendProperty("ORG", new ArrayList<String>(),
                            Collections.singletonList(chomp(organization.companyName)));
                }
                if (title == null && !isEmpty(organization.positionName)) {
                    title = chomp(organization.positionName);
                }
            }
        } else if (!isEmpty(struct.company)) {
            appendProperty("ORG", new ArrayList<String>(),
                    Collections.singletonList(chomp(struct.company)));
        }
        if (title != null) {
            appendProperty("TITLE", new ArrayList<String>(), Collections.singletonList(title));
        }

        if (!isEmpty(struct.birthday)) {
            appendProperty("BDAY", new ArrayList<String>(),
                    Collections.singletonList(chomp(struct.birthday).trim()));
        }

        for (String note : struct.notes) {
            if (!isEmpty(note)) {
                appendProperty("NOTE", new ArrayList<String>(), Collections.singletonList(chomp(note)));
            }
        }

        if (struct.photoBytes != null && struct.photoBytes.length > 0) {
            appendPhoto(struct.photoBytes, struct.photoType);
        }

        mResult.append("END:VCARD").append(NEWLINE);
        return mResult.toString();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }

    /** Drops one trailing newline. */
    private static String chomp(String s) {
        // Only one line end is removed: "a\n\n" becomes "a\n", and "a\r\n" becomes "a".
        if (s.endsWith("\r\n")) {
            return s.substring(0, s.length() - 2);
        }
        if (s.endsWith("\n") || s.endsWith("\r")) {
            return s.substring(0, s.length() - 1);
        }
        return s;
    }

    private static List<String> phoneTypes(ContactStruct.PhoneData phone) {
        List<String> types = new ArrayList<String>();
        // Fax types expand to two TYPE values; TYPE_OTHER and any code not listed become VOICE, as
        // does a custom type whose label has no usable characters.
        switch (phone.type) {
        case Contacts.PhonesColumns.TYPE_HOME:
            types.add("HOME");
            break;
        case Contacts.PhonesColumns.TYPE_MOBILE:
            types.add("CELL");
            break;
        case Contacts.PhonesColumns.TYPE_WORK:
            types.add("WORK");
            break;
        case Contacts.PhonesColumns.TYPE_FAX_WORK:
            types.add("WORK");
            types.add("FAX");
            break;
        case Contacts.PhonesColumns.TYPE_FAX_HOME:
            types.add("HOME");
            types.add("FAX");
            break;
        case Contacts.PhonesColumns.TYPE_PAGER:
            types.add("PAGER");
            break;
        case Contacts.PhonesColumns.TYPE_CUSTOM:
            String label = customLabel(phone.label);
            types.add(label != null ? label : "VOICE");
            break;
        default:
            types.add("VOICE");
            break;
        }
        return types;
    }

    private static String methodType(ContactStruct.ContactMethod method) {
        switch (method.type) {
        case Contacts.ContactMethodsColumns.TYPE_HOME:
            return "HOME";
        case Contacts.ContactMethodsColumns.TYPE_WORK:
            return "WORK";
        case Contacts.ContactMethodsColumns.TYPE_CUSTOM:
            return customLabel(method.label);
        default:
            // Other codes give no TYPE value, so the property carries only INTERNET and PREF where
            // they apply.
            return null;
        }
    }

    /** "X-" and the label's letters, digits and dashes, or null for no label. */
    private static String customLabel(String label) {
        if (label == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder("X-");
        for (int i = 0; i < label.length(); i++) {
            char c = label.charAt(i);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '-') {
                // Characters outside A-Z, a-z, 0-9 and '-' are dropped and letters are
                // upper-cased, so "My label!" gives X-MYLABEL, while "!!" leaves only "X-" and
                // yields null.
                builder.append(Character.toUpperCase(c));
            }
        }
        return builder.length() > 2 ? builder.toString() : null;
    }

    /** One property line; with several values (N, ADR) they are ";"-separated fields. */
    private void appendProperty(String name, List<String> types, List<String> values) {
        StringBuilder header = new StringBuilder(name);
        if (!types.isEmpty()) {
            // 2.1 lists bare types (TEL;WORK;PREF); 3.0 uses one TYPE parameter
            // (TEL;TYPE=WORK,PREF).
            if (mVersion == VERSION_VCARD21_INT) {
                for (String type : types) {
                    header.append(';').append(type);
                }
            } else {
                header.append(";TYPE=");
                for (int i = 0; i < types.size(); i++) {
                    if (i > 0) {
                        header.append(',');
                    }
                    header.append(types.get(i));
                }
            }
        }

        StringBuilder value = new StringBuilder();
        boolean needsQuotedPrintable = false;
        for (int i = 0; i < values.size(); i++) {
            String field = values.get(i);
            if (i > 0) {
                value.append(';');
            }
            if (mVersion == VERSION_VCARD21_INT) {
                // In 2.1 only a ';' inside a field is escaped, so the field separators stay
                // distinct; the quoted-printable check looks at the raw field for non-ASCII, CR or
                // LF.
                value.append(field.replace(";", "\\;"));
                for (int c = 0; c < field.length(); c++) {
                    char ch = field.charAt(c);
                    if (ch >= 0x80 || ch == '\r' || ch == '\n') {
                        needsQuotedPrintable = true;
                    }
                }
            } else {
                // Escaping each field on its own leaves the ';' separators added between fields
                // unescaped.
                value.append(escape30(field));
            }
        }

        // A single field that needs quoted-printable switches the whole line to it, and the
        // CHARSET and ENCODING parameters are added to the header.
        if (needsQuotedPrintable) {
            header.append(";CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE");
            appendQuotedPrintable(header.append(':').toString(), value.toString());
        } else if (mVersion == VERSION_VCARD21_INT) {
            appendFoldedAtSpaces(header.append(':').append(value).toString());
        } else {
            appendFolded(header.append(':').append(value).toString());
        }
    }

    private static String escape30(String s) {
        StringBuilder out = new StringBuilder(s.length());
        // CRLF and a lone CR are first reduced to LF so that every line break becomes one "\n";
        // e.g. "a,b;c\r\nd" gives "a\,b\;c\nd".
        String text = s.replace("\r\n", "\n").replace('\r', '\n');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '\\':
                out.append("\\\\");
                break;
            case ';':
                out.append("\\;");
                break;
            case ',':
                out.append("\\,");
                break;
            case '\n':
                out.append("\\n");
                break;
            default:
                out.append(c);
                break;
            }
        }
        return out.toString();
    }

    /** 3.0 folding: at most 75 octets of UTF-8 a line, goes on after CRLF and a space. */
    private void appendFolded(String line) {
        int octets = 0;
        int i = 0;
        while (i < line.length()) {
            int codePoint = line.codePointAt(i);
            int size = utf8Length(codePoint);
            // A code point is never split across lines; after a fold the leading space counts as
            // one octet, so continuation lines hold at most 74 octets of content.
            if (octets + size > MAX_LINE) {
                mResult.append(NEWLINE).append(' ');
                octets = 1;
            }
            mResult.appendCodePoint(codePoint);
            octets += size;
            i += Character.charCount(codePoint);
        }
        mResult.append(NEWLINE);
    }

    /** 2.1 folding: lines longer than 75 break before a space, which starts the next line. */
    private void appendFoldedAtSpaces(String line) {
        // The break falls at the last space within the first 76 characters, or failing that at the
        // first space after them, and that space opens the next line as the 2.1 continuation. A
        // space at index 0 is not used, since cutting there would not shorten the line, so a line
        // without another space is written whole.
        while (line.length() > MAX_LINE) {
            int space = line.lastIndexOf(' ', MAX_LINE);
            if (space <= 0) {
                space = line.indexOf(' ', MAX_LINE);
            }
            if (space <= 0) {
                break;
            }
            mResult.append(line, 0, space).append(NEWLINE);
            line = line.substring(space);
        }
        mResult.append(line).append(NEWLINE);
    }

    /**
     * Line breaks become "=0D=0A"; lines end with a soft break "=" to stay within 76 characters.
     */
    private void appendQuotedPrintable(String header, String value) {
        // Line breaks are normalized to CRLF before encoding, so each becomes =0D=0A; e.g. "é"
        // becomes =C3=A9.
        byte[] bytes = value.replace("\r\n", "\n").replace("\n", "\r\n")
                .getBytes(Charset.forName("UTF-8"));
        StringBuilder line = new StringBuilder(header);
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            String token;
            boolean last = i == bytes.length - 1;
            // Printable ASCII other than '=' stays literal; space and tab stay literal except as
            // the final byte, where they are encoded as =20 or =09.
            if (b >= 33 && b <= 126 && b != '=') {
                token = String.valueOf((char) b);
            } else if ((b == ' ' || b == '\t') && !last) {
                token = String.valueOf((char) b);
            } else {
                token = String.format(Locale.US, "=%02X", b);
            }
            // The header counts toward the first line. A line is flushed before a token would take
            // it past 75 characters, so with the '=' it stays within 76, and an =XX token is never
            // split.
            if (line.length() + token.length() > MAX_LINE) {
                mResult.append(line).append('=').append(NEWLINE);
                line.setLength(0);
            }
            line.append(token);
        }
        mResult.append(line).append(NEWLINE);
    }

    /** PHOTO;ENCODING=b (3.0) or ENCODING=BASE64 (2.1, ended by an empty line). */
    private void appendPhoto(byte[] bytes, String type) {
        // A missing type defaults to JPEG; others are trimmed and upper-cased, e.g. "png" becomes
        // PNG.
        String photoType = isEmpty(type) ? "JPEG" : type.trim().toUpperCase(Locale.US);
        String encoded = Base64.encodeToString(bytes, Base64.NO_WRAP);
        if (mVersion == VERSION_VCARD21_INT) {
            // 2.1 also folds the base64 text by octets, since it has no spaces, and the extra CRLF
            // adds the empty line that ends the data.
            appendFolded("PHOTO;ENCODING=BASE64;TYPE=" + photoType + ":" + encoded);
            mResult.append(NEWLINE);
        } else {
            appendFolded("PHOTO;ENCODING=b;TYPE=" + photoType + ":" + encoded);
        }
    }

    /**
     * Byte count of the code point in UTF-8: 1 below 0x80, 2 below 0x800, 3 below 0x10000, else 4;
     * e.g. 'é' (0xE9) takes 2.
     */
    private static int utf8Length(int codePoint) {
        if (codePoint < 0x80) {
            return 1;
        }
        if (codePoint < 0x800) {
            return 2;
        }
        if (codePoint < 0x10000) {
            return 3;
        }
        return 4;
    }
}
