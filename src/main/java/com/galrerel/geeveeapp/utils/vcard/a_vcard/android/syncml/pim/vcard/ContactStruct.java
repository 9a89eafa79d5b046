/*
 * Holds one contact in plain fields and lists, and converts a parsed VCARD VNode into one.
 * constructContactFromVNode walks the node's PropertyNodes once, maps TYPE values to contact types
 * and fills the lists through addPhone, addContactmethod and addOrganization. After the loop it
 * attaches the title to an organization and picks the display name. The three lists stay null
 * until their first add, while notes always exists; displayString reads the lists to choose a
 * label for the contact.
 */
package com.galrerel.geeveeapp.utils.vcard.a_vcard.android.syncml.pim.vcard;

import android.provider.Contacts;

import com.galrerel.geeveeapp.utils.vcard.a_vcard.android.syncml.pim.PropertyNode;
import com.galrerel.geeveeapp.utils.vcard.a_vcard.android.syncml.pim.VNode;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * One contact as the vCard composer writes it and as constructContactFromVNode reads it. Types
 * are those of android.provider.Contacts: phones PhonesColumns.TYPE_*, e-mails and postal
 * addresses ContactMethodsColumns.TYPE_*, kinds Contacts.KIND_EMAIL (1) and KIND_POSTAL (2).
 */
public class ContactStruct {
    private static final int NAME_ORDER_TYPE_JAPANESE = 1;

    /** Display name (FN, or N put together). */
    public String name;
    /** Values may end with a newline, which the composer drops. */
    public List<String> notes = new ArrayList<String>();
    public String title;
    public String company;
    /** BDAY as written in the vCard. */
    public String birthday;
    /**
     * Given to the composer as the picture's bytes; read from a vCard as the base64 text of
     * PHOTO, to be decoded by the user.
     */
    public byte[] photoBytes;
    /** e.g. JPEG, GIF. */
    public String photoType;
    /**
     * Each list is null until the first matching add call creates it, so readers check for null.
     */
    public List<PhoneData> phoneList;
    public List<ContactMethod> contactmethodList;
    public List<OrganizationData> organizationList;

    public static class PhoneData {
        public int type;
        public String data;
        /** Used when type is TYPE_CUSTOM. */
        public String label;
        public boolean isPrimary;
    }

    public static class ContactMethod {
        /** Contacts.KIND_EMAIL or Contacts.KIND_POSTAL. */
        public int kind;
        public int type;
        public String data;
        /** Used when type is TYPE_CUSTOM. */
        public String label;
        public boolean isPrimary;
    }

    public static class OrganizationData {
        public int type;
        public String companyName;
        public String positionName;
        public boolean isPrimary;
    }

    /**
     * The number keeps its digits and a leading "+" only, e.g. "+1 (555) 010-0100" becomes
     * "+15550100100".
     */
    public void addPhone(int type, String data, String label, boolean isPrimary) {
        if (phoneList == null) {
            phoneList = new ArrayList<PhoneData>();
        }
        PhoneData phoneData = new PhoneData();
        phoneData.type = type;
        StringBuilder number = new StringBuilder();
        // Only the first character of the trimmed text may be '+'; letters, spaces and punctuation
        // are dropped, so "555-0100 ext 12" becomes "555010012".
        String trimmed = data.trim();
        for (int i = 0; i < trimmed.length(); i++) {
            char ch = trimmed.charAt(i);
            if (('0' <= ch && ch <= '9') || (i == 0 && ch == '+')) {
                number.append(ch);
            }
        }
        phoneData.data = number.toString();
        phoneData.label = label;
        phoneData.isPrimary = isPrimary;
        phoneList.add(phoneData);
    }

    public void addContactmethod(int kind, int type, String data, String label,
            boolean isPrimary) {
        if (contactmethodList == null) {
            contactmethodList = new ArrayList<ContactMethod>();
        }
        ContactMethod contactMethod = new ContactMethod();
        contactMethod.kind = kind;
        contactMethod.type = type;
        contactMethod.data = data;
        contactMethod.label = label;
        contactMethod.isPrimary = isPrimary;
        contactmethodList.add(contactMethod);
    }

    public void addOrganization(int type, String companyName, String positionName,
            boolean isPrimary) {
        if (organizationList == null) {
            organizationList = new ArrayList<OrganizationData>();
        }
        OrganizationData organizationData = new OrganizationData();
        organizationData.type = type;
        organizationData.companyName = companyName;
        organizationData.positionName = positionName;
        organizationData.isPrimary = isPrimary;
        organizationList.add(organizationData);
    }

    /**
     * The name, else the primary (or first) e-mail, else the primary (or first) phone, else "".
     */
    public String displayString() {
        // An empty name counts as missing, so a contact named "" falls through to e-mail and
        // phone.
        if (name != null && name.length() > 0) {
            return name;
        }
        if (contactmethodList != null) {
            String email = null;
            for (ContactMethod contactMethod : contactmethodList) {
                // The first e-mail is kept until a primary one appears, which replaces it and ends
                // the search; e.g. a@x followed by b@x marked primary gives b@x.
                if (contactMethod.kind == Contacts.KIND_EMAIL
                        && (email == null || contactMethod.isPrimary)) {
                    email = contactMethod.data;
                    if (contactMethod.isPrimary) {
                        break;
                    }
                }
            }
            if (email != null) {
                return email;
            }
        }
        if (phoneList != null && !phoneList.isEmpty()) {
            // Phones already hold only digits and an optional leading '+', as addPhone stored
            // them.
            for (PhoneData phoneData : phoneList) {
                if (phoneData.isPrimary) {
                    return phoneData.data;
                }
            }
            // Without a primary phone, the first in list order is used.
            return phoneList.get(0).data;
        }
        return "";
    }

    /**
     * Reads a VCARD node of VDataBuilder. nameOrderType 0 puts N together as "given middle
     * family", 1 as "family given middle". Returns null for a node that is not a VCARD.
     */
    public static ContactStruct constructContactFromVNode(VNode node, int nameOrderType) {
        if (!"VCARD".equals(node.VName)) {
            return null;
        }
        String fullName = null;
        String nameFromN = null;
        // Each flag lets only the first PREF of its kind in the card become primary; later PREF
        // values are ignored.
        boolean prefIsSetPhone = false;
        boolean prefIsSetEmail = false;
        boolean prefIsSetAddress = false;
        ContactStruct contact = new ContactStruct();

        for (PropertyNode property : node.propList) {
            String name = property.propName;
            // VDataBuilder stores an empty propValue for a property with no values, so such
            // properties, like empty ones, are skipped.
            if (property.propValue == null || property.propValue.length() == 0) {
                continue;
            }
            // FN is kept apart so that it wins over N whatever their order; a later FN or N
            // replaces an earlier one.
            if (name.equals("FN")) {
                fullName = property.propValue;
            } else if (name.equals("N")) {
                nameFromN = nameFromN(property.propValue_vector, nameOrderType);
            } else if (name.equals("TEL")) {
                int type = Contacts.PhonesColumns.TYPE_OTHER;
                String label = null;
                boolean isPrimary = false;
                boolean isFax = false;
                // Type names compare case-sensitively, relying on the upper-case TYPE values.
                // Among HOME, WORK, CELL and PAGER the last one listed wins, and only the first X-
                // value sets the label, which is its text after "X-".
                for (String typeString : property.paramMap_TYPE) {
                    if (typeString.equals("PREF")) {
                        if (!prefIsSetPhone) {
                            prefIsSetPhone = true;
                            isPrimary = true;
                        }
                    } else if (typeString.equals("HOME")) {
                        type = Contacts.PhonesColumns.TYPE_HOME;
                    } else if (typeString.equals("WORK")) {
                        type = Contacts.PhonesColumns.TYPE_WORK;
                    } else if (typeString.equals("CELL")) {
                        type = Contacts.PhonesColumns.TYPE_MOBILE;
                    } else if (typeString.equals("PAGER")) {
                        type = Contacts.PhonesColumns.TYPE_PAGER;
                    } else if (typeString.equals("FAX")) {
                        isFax = true;
                    } else if (typeString.startsWith("X-") && label == null) {
                        type = Contacts.PhonesColumns.TYPE_CUSTOM;
                        label = typeString.substring(2);
                    }
                }
                // FAX combines with the chosen type: WORK gives TYPE_FAX_WORK, and anything else,
                // CELL or custom included, gives TYPE_FAX_HOME; e.g. TEL;WORK;FAX maps to
                // TYPE_FAX_WORK.
                if (isFax) {
                    type = type == Contacts.PhonesColumns.TYPE_WORK
                            ? Contacts.PhonesColumns.TYPE_FAX_WORK
                            : Contacts.PhonesColumns.TYPE_FAX_HOME;
                }
                contact.addPhone(type, property.propValue, label, isPrimary);
            } else if (name.equals("EMAIL")) {
                int type = Contacts.ContactMethodsColumns.TYPE_OTHER;
                String label = null;
                boolean isPrimary = false;
                // Same mapping as for TEL, without CELL, PAGER and FAX; values it does not know
                // leave TYPE_OTHER.
                for (String typeString : property.paramMap_TYPE) {
                    if (typeString.equals("PREF")) {
                        if (!prefIsSetEmail) {
                            prefIsSetEmail = true;
                            isPrimary = true;
                        }
                    } else if (typeString.equals("HOME")) {
                        type = Contacts.ContactMethodsColumns.TYPE_HOME;
                    } else if (typeString.equals("WORK")) {
                        type = Contacts.ContactMethodsColumns.TYPE_WORK;
                    } else if (typeString.startsWith("X-") && label == null) {
                        type = Contacts.ContactMethodsColumns.TYPE_CUSTOM;
                        label = typeString.substring(2);
                    }
                }
                // E-mail addresses are stored as given, without trimming.
                contact.addContactmethod(Contacts.KIND_EMAIL, type, property.propValue, label,
                        isPrimary);
            } else if (name.equals("ADR")) {
                int type = Contacts.ContactMethodsColumns.TYPE_OTHER;
                String label = null;
                boolean isPrimary = false;
                for (String typeString : property.paramMap_TYPE) {
                    if (typeString.equals("PREF")) {
                        if (!prefIsSetAddress) {
                            prefIsSetAddress = true;
                            isPrimary = true;
                        }
                    } else if (typeString.equals("HOME")) {
                        type = Contacts.ContactMethodsColumns.TYPE_HOME;
                    } else if (typeString.equals("WORK")) {
                        type = Contacts.ContactMethodsColumns.TYPE_WORK;
                    } else if (typeString.startsWith("X-") && label == null) {
                        type = Contacts.ContactMethodsColumns.TYPE_CUSTOM;
                        label = typeString.substring(2);
                    }
                }
                // PO box; extended address; street; locality; region; postal code; country
                String address = join(property.propValue_vector, " ");
                // An address whose fields are all blank joins to "" and is not added; e.g. ";;1
                // Main St;Springfield;;12345;" becomes "1 Main St Springfield 12345".
                if (address.length() > 0) {
                    contact.addContactmethod(Contacts.KIND_POSTAL, type, address, label,
                            isPrimary);
                }
            } else if (name.equals("ORG")) {
                // organization name; unit names
                String companyName = join(property.propValue_vector, " ");
                // Every ORG becomes a work organization with no position yet, primary when it
                // lists PREF; only the first ORG also fills company.
                contact.addOrganization(Contacts.OrganizationColumns.TYPE_WORK, companyName,
                        null, property.paramMap_TYPE.contains("PREF"));
                if (contact.company == null) {
                    contact.company = companyName;
                }
            } else if (name.equals("TITLE")) {
                // A later TITLE replaces an earlier one; the title is attached to an organization
                // after the loop.
                contact.title = property.propValue;
            } else if (name.equals("NOTE")) {
                // NOTE values accumulate in order, unlike TITLE and BDAY, where the last one wins.
                contact.notes.add(property.propValue);
            } else if (name.equals("BDAY")) {
                contact.birthday = property.propValue;
            } else if (name.equals("PHOTO")) {
                // The ENCODING value must be the upper-case "B" or "BASE64"; with any other value,
                // or none, the photo is ignored.
                String encoding = property.paramMap.get("ENCODING");
                if ("B".equals(encoding) || "BASE64".equals(encoding)) {
                    // The base64 text is kept as ASCII bytes, not decoded; photoType is the first
                    // TYPE value, e.g. JPEG.
                    contact.photoBytes = property.propValue.getBytes(Charset.forName("US-ASCII"));
                    if (!property.paramMap_TYPE.isEmpty()) {
                        contact.photoType = property.paramMap_TYPE.iterator().next();
                    }
                }
            }
        }

        if (contact.title != null) {
            // the title goes with the first organization that has none
            OrganizationData organization = null;
            // Organizations created from ORG always start without a position, so the first ORG
            // receives the title; with no ORG at all, a work organization with an empty company
            // name is created to carry it.
            if (contact.organizationList != null) {
                for (OrganizationData data : contact.organizationList) {
                    if (data.positionName == null) {
                        organization = data;
                        break;
                    }
                }
            }
            if (organization != null) {
                organization.positionName = contact.title;
            } else if (contact.organizationList == null) {
                contact.addOrganization(Contacts.OrganizationColumns.TYPE_WORK, "",
                        contact.title, false);
            }
        }

        // FN takes precedence, then the name built from N; a card with neither gets "" rather than
        // null.
        if (fullName != null) {
            contact.name = fullName;
        } else if (nameFromN != null) {
            contact.name = nameFromN;
        } else {
            contact.name = "";
        }
        return contact;
    }

    /** N is family; given; middle; prefix; suffix. */
    private static String nameFromN(List<String> elems, int nameOrderType) {
        // A single field is taken whole as the name, trimmed; e.g. N:Cher gives "Cher".
        int size = elems.size();
        if (size == 1) {
            return elems.get(0).trim();
        }
        String family = elems.get(0);
        String given = size > 1 ? elems.get(1) : "";
        String middle = size > 2 ? elems.get(2) : "";
        String prefix = size > 3 ? elems.get(3) : "";
        String suffix = size > 4 ? elems.get(4) : "";
        // Prefix and suffix always wrap the name, and join drops empty parts: [Doe, John, Q, Dr.,
        // Jr.] gives "Dr. John Q Doe Jr." with order 0 and "Dr. Doe John Q Jr." with order 1;
        // [Doe, John] gives "John Doe".
        List<String> parts = new ArrayList<String>();
        parts.add(prefix);
        if (nameOrderType == NAME_ORDER_TYPE_JAPANESE) {
            parts.add(family);
            parts.add(given);
            parts.add(middle);
        } else {
            parts.add(given);
            parts.add(middle);
            parts.add(family);
        }
        parts.add(suffix);
        return join(parts, " ");
    }

    /** The non-empty values, trimmed, joined with separator. */
    private static String join(List<String> values, String separator) {
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            String trimmed = value.trim();
            if (trimmed.length() > 0) {
                // The separator goes only between kept values, so blank values never leave doubled
                // or trailing separators.
                if (builder.length() > 0) {
                    builder.append(separator);
                }
                builder.append(trimmed);
            }
        }
        return builder.toString();
    }
}
