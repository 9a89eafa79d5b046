/*
 * Turns vCard text into a stream of builder calls. parse splits the text into lines and cuts each
 * property line into group, name, parameters and value, using valueColon, splitOutsideQuotes and
 * addParams. It then pulls in any continuation lines, and values splits and decodes the value. The
 * builder sees start first and end last. Each BEGIN/END pair gives startRecord and endRecord.
 * Every property inside a record gives startProperty, an optional propertyGroup, propertyName, one
 * type/value pair per parameter, propertyValues and endProperty. The version flag lives only
 * inside parse: it is reset at each BEGIN and set by VERSION, so properties before the VERSION
 * line are read with 2.1 rules.
 */
package com.galrerel.geeveeapp.utils.vcard.a_vcard.android.syncml.pim.vcard;

import com.galrerel.geeveeapp.utils.vcard.a_vcard.android.syncml.pim.VBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Parses vCard 2.1 and 3.0 text and reports every record and property to a VBuilder. Folded
 * lines are unfolded, quoted-printable (2.1) and backslash escapes are decoded, BASE64 values are
 * handed over as their base64 text without white space, and the ";" fields of N, ADR and ORG are
 * given as separate values.
 */
public class VCardParser {

    /**
     * Only these two VERSION values are accepted; any other value makes parse throw
     * VCardVersionException.
     */
    private static final String VERSION_21 = "2.1";
    private static final String VERSION_30 = "3.0";

    public VCardParser() {
    }

    /**
     * Lines outside BEGIN:VCARD ... END:VCARD are skipped, so text without any vCard parses to no
     * record. Returns false when a record is left open, an END has no BEGIN, or a line of a record
     * is not a property. charset is used for quoted-printable values without a CHARSET parameter.
     */
    public boolean parse(String vcardStr, String charset, VBuilder builder)
            throws VCardException, IOException {
        // "\r\n" is tried first, so a CRLF counts as one break rather than giving an extra empty
        // line; the -1 limit keeps trailing empty strings, which the blank-line check then skips.
        String[] lines = vcardStr.split("\r\n|\r|\n", -1);
        builder.start();
        // depth counts BEGINs not yet closed; a BEGIN inside a record raises it again and each END
        // closes one level.
        int depth = 0;
        boolean v30 = false;
        int i = 0;
        while (i < lines.length) {
            String line = lines[i++];
            // Blank lines are ignored anywhere, including between the properties of a record.
            if (line.trim().length() == 0) {
                continue;
            }
            int colon = valueColon(line);
            // A non-empty line with no unquoted colon is tolerated outside records but aborts the
            // parse inside one; builder.end() still runs first, so the builder is always closed
            // before false is returned.
            if (colon < 0) {
                if (depth > 0) {
                    builder.end();
                    return false;
                }
                continue;
            }

            List<String> header = splitOutsideQuotes(line.substring(0, colon), ';');
            String name = header.get(0).trim();
            String group = null;
            // The last "." splits off the group, e.g. "item1.TEL;TYPE=HOME" gives group "item1",
            // name "TEL" and the parameter text "TYPE=HOME".
            int dot = name.lastIndexOf('.');
            if (dot >= 0) {
                group = name.substring(0, dot);
                name = name.substring(dot + 1);
            }
            // Locale.US keeps the upper-casing independent of the device locale, so name
            // comparisons such as "BEGIN" always match.
            name = name.toUpperCase(Locale.US);

            List<String[]> params = new ArrayList<String[]>();
            for (int p = 1; p < header.size(); p++) {
                addParams(header.get(p), v30, params);
            }
            // When ENCODING or CHARSET appears more than once, the last occurrence wins.
            String encoding = null;
            String paramCharset = null;
            for (String[] param : params) {
                if ("ENCODING".equals(param[0])) {
                    encoding = param[1];
                } else if ("CHARSET".equals(param[0])) {
                    paramCharset = param[1];
                }
            }
            boolean quotedPrintable = "QUOTED-PRINTABLE".equals(encoding);
            // "B" is the 3.0 spelling of base64 encoding.
            boolean base64 = "BASE64".equals(encoding) || "B".equals(encoding);

            StringBuilder value = new StringBuilder(line.substring(colon + 1));
            // Quoted-printable values continue through soft breaks instead of folding, so only one
            // of the two continuation rules is applied to a value.
            if (quotedPrintable) {
                // soft line breaks: a line ending with "=" goes on in the next one
                while (value.length() > 0 && value.charAt(value.length() - 1) == '='
                        && i < lines.length) {
                    // The trailing "=" is dropped and the next line is appended unchanged, e.g.
                    // "Fo=" followed by "o" gives "Foo"; this repeats while the joined value still
                    // ends with "=" and lines remain.
                    value.setLength(value.length() - 1);
                    value.append(lines[i++]);
                }
            } else {
                // folding: a line starting with white space goes on from the one before; 3.0
                // drops that white space, 2.1 folds at white space and keeps it
                while (i < lines.length && lines[i].length() > 0
                        && (lines[i].charAt(0) == ' ' || lines[i].charAt(0) == '\t')) {
                    // In 3.0 exactly one leading space or tab is removed; any further white space
                    // stays in the value.
                    value.append(v30 ? lines[i].substring(1) : lines[i]);
                    i++;
                }
                if (base64) {
                    // 2.1 writers may also go on without indenting, up to an empty line
                    while (i < lines.length && lines[i].trim().length() > 0
                            && lines[i].indexOf(':') < 0) {
                        value.append(lines[i++]);
                    }
                }
            }

            // BEGIN and END are never reported as properties; BEGIN's value, e.g. "vcard", is
            // upper-cased and given as the record type.
            if (name.equals("BEGIN")) {
                depth++;
                // Resetting here keeps one record's VERSION:3.0 from carrying into the next
                // record.
                v30 = false;
                builder.startRecord(value.toString().trim().toUpperCase(Locale.US));
                continue;
            }
            if (name.equals("END")) {
                // An END with no open record makes the whole parse fail.
                if (depth == 0) {
                    builder.end();
                    return false;
                }
                depth--;
                builder.endRecord();
                continue;
            }
            // Properties outside any record are dropped without any builder call.
            if (depth == 0) {
                continue;
            }
            // VERSION is still reported as an ordinary property below; the flag it sets only
            // affects the lines after it.
            if (name.equals("VERSION")) {
                String version = value.toString().trim();
                if (VERSION_30.equals(version)) {
                    v30 = true;
                } else if (VERSION_21.equals(version)) {
                    v30 = false;
                } else {
                    throw new VCardVersionException("vCard version " + version + " is not supported");
                }
            }

            builder.startProperty();
            if (group != null) {
                builder.propertyGroup(group);
            }
            builder.propertyName(name);
            for (String[] param : params) {
                builder.propertyParamType(param[0]);
                builder.propertyParamValue(param[1]);
            }
            // A CHARSET parameter on the property overrides the charset passed to parse.
            builder.propertyValues(values(name, value.toString(), base64, quotedPrintable,
                    paramCharset != null ? paramCharset : charset, v30));
            builder.endProperty();
        }
        builder.end();
        // true only when every BEGIN was closed; text without any vCard leaves depth at 0 and so
        // also returns true.
        return depth == 0;
    }

    /** Index of the ":" that ends the name and parameters, skipping quoted parameter values. */
    private static int valueColon(String line) {
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // A colon inside a quoted parameter value, such as X-P="a:b", is not taken as the
            // separator; an unmatched quote hides every later colon, so the result is -1.
            if (c == '"') {
                quoted = !quoted;
            } else if (c == ':' && !quoted) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Always returns at least one part, and an empty string gives one empty part. Quotes stay in
     * the parts, e.g. A;B="x;y" splits into A and B="x;y".
     */
    private static List<String> splitOutsideQuotes(String s, char separator) {
        List<String> parts = new ArrayList<String>();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (c == separator && !quoted) {
                parts.add(s.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(s.substring(start));
        return parts;
    }

    /**
     * One parameter as {type, value} pairs: "TYPE=HOME,WORK" (3.0) gives one pair per value, and a
     * bare 2.1 value such as "HOME" has a null type, except the encodings, which mean ENCODING.
     */
    private static void addParams(String param, boolean v30, List<String[]> params) {
        // Empty parameters, as between ";;", add no pair.
        param = param.trim();
        if (param.length() == 0) {
            return;
        }
        int eq = param.indexOf('=');
        if (eq < 0) {
            String value = param.toUpperCase(Locale.US);
            if (value.equals("QUOTED-PRINTABLE") || value.equals("BASE64")
                    || value.equals("8BIT") || value.equals("7BIT")) {
                params.add(new String[] { "ENCODING", value });
            } else {
                params.add(new String[] { null, value });
            }
            return;
        }
        String type = param.substring(0, eq).trim().toUpperCase(Locale.US);
        String rest = param.substring(eq + 1);
        // 2.1 keeps commas inside the value, so TYPE=HOME,WORK gives a single pair with value
        // "HOME,WORK" there, but two pairs in 3.0.
        List<String> values = v30 ? splitOutsideQuotes(rest, ',') : Collections.singletonList(rest);
        for (String value : values) {
            value = value.trim();
            // Surrounding quotes are stripped after the comma split, so each quoted list item
            // loses its own quotes.
            if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            // CHARSET keeps its case, as charset names are passed to String decoding; other values
            // are upper-cased, e.g. type=home becomes {"TYPE", "HOME"}.
            if (!type.equals("CHARSET")) {
                value = value.toUpperCase(Locale.US);
            }
            params.add(new String[] { type, value });
        }
    }

    /**
     * Only these three names have their value split on ";"; every other property yields a single
     * value.
     */
    private static boolean isStructured(String name) {
        return name.equals("N") || name.equals("ADR") || name.equals("ORG");
    }

    private static List<String> values(String name, String raw, boolean base64,
            boolean quotedPrintable, String charset, boolean v30) throws IOException {
        List<String> values = new ArrayList<String>();
        if (base64) {
            // Base64 text is neither unescaped nor decoded here; only its white space is removed.
            values.add(raw.replaceAll("\\s", ""));
            return values;
        }
        List<String> fields;
        if (isStructured(name)) {
            // Empty fields are kept so that positions stay fixed, e.g. "Doe;John\;Jr;;;" gives
            // "Doe", "John\;Jr", "", "", "".
            fields = splitUnescaped(raw);
        } else {
            fields = Collections.singletonList(raw);
        }
        for (String field : fields) {
            // Backslash escapes are removed before quoted-printable decoding runs on the result.
            String value = unescape(field, v30);
            if (quotedPrintable) {
                // line breaks come as "=0D=0A"; values carry them as "\n", as 3.0's "\n" gives
                value = decodeQuotedPrintable(value, charset).replace("\r\n", "\n");
            }
            values.add(value);
        }
        return values;
    }

    /** Splits at every ";" that is not escaped with a backslash. */
    private static List<String> splitUnescaped(String s) {
        List<String> parts = new ArrayList<String>();
        StringBuilder current = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                // The escape pair is kept intact, so unescape later turns "\;" into a literal ";"
                // inside the field; a lone backslash at the end is kept as is.
                current.append(c).append(s.charAt(++i));
            } else if (c == ';') {
                parts.add(current.toString());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        parts.add(current.toString());
        return parts;
    }

    /** 3.0 escapes "\\", "\;", "\," and "\n"; 2.1 only "\;". */
    private static String unescape(String s, boolean v30) {
        // Values without a backslash are returned unchanged without copying.
        if (s.indexOf('\\') < 0) {
            return s;
        }
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Unknown escapes such as "\x", and a final backslash, are copied unchanged; in 2.1
            // "\n" stays as two characters.
            if (c == '\\' && i + 1 < s.length()) {
                char next = s.charAt(i + 1);
                if (next == ';') {
                    out.append(';');
                    i++;
                    continue;
                }
                if (v30) {
                    if (next == 'n' || next == 'N') {
                        out.append('\n');
                        i++;
                        continue;
                    }
                    if (next == '\\' || next == ',') {
                        out.append(next);
                        i++;
                        continue;
                    }
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    /**
     * Bytes from "=XX" escapes and the charset bytes of plain characters go into one buffer that
     * is decoded once, so a multibyte character spread over several escapes comes out whole;
     * "=0D=0A" writes bytes 13 and 10.
     */
    private static String decodeQuotedPrintable(String s, String charset) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int i = 0;
        while (i < s.length()) {
            int c = s.codePointAt(i);
            // An "=" not followed by two hex digits, as in "=G1", is kept as literal text.
            if (c == '=' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
                bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 3;
                continue;
            }
            // a "=" left at the very end is a soft line break and carries no data
            if (c != '=' || i < s.length() - 1) {
                // An unknown charset name makes getBytes throw UnsupportedEncodingException, an
                // IOException that parse passes on to its caller.
                byte[] encoded = new String(Character.toChars(c)).getBytes(charset);
                bytes.write(encoded, 0, encoded.length);
            }
            // Advancing by code point encodes a surrogate pair as one character instead of two
            // broken halves.
            i += Character.charCount(c);
        }
        return new String(bytes.toByteArray(), charset);
    }

    private static boolean isHex(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }
}
