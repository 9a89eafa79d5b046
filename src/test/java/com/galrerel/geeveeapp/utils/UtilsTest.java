/*
 * Checks three helpers. Base64 must return the same bytes after encoding with an option value and
 * must match the usual output on plain text. ObjectSerializer must turn a list of strings into a
 * preference string and back unchanged. DialPadUtils must strip everything but digits from dialed
 * numbers, and in one variant keep a leading plus.
 */
package com.galrerel.geeveeapp.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test(timeout = 60000)
    public void base64GzippedImageDecodesBackToTheSameBytes() throws Exception {
        byte[] png = new byte[700];
        for (int i = 0; i < png.length; i++) {
            // The cast wraps, so values cover the whole byte range; for example, i = 40 gives 280,
            // stored as 24.
            png[i] = (byte) (i * 7);
        }
        // How ImageHelper stores a map preview and the chat adapters read it back.
        String stored = Base64.encodeBytes(png, 2);
        // decode gets no option, so it must recognise the encoded form by itself.
        assertArrayEquals(png, Base64.decode(stored));
        // Plain encoding of a short text, with padding, as any other Base64 decoder reads it.
        String text = Base64.encodeBytes("ab?".getBytes(Charset.forName("UTF-8")), 0);
        // Three input bytes make four characters with no padding; two bytes, as in YWI=, take one
        // pad character.
        assertEquals("YWI/", text);
        assertEquals("ab", new String(Base64.decode("YWI="), Charset.forName("UTF-8")));
    }

    @SuppressWarnings("unchecked")
    @Test(timeout = 60000)
    public void pendingListSurvivesSerializationToAPreferenceString() throws Exception {
        // A JSON string and one with a non-ASCII character check that both survive the round trip
        // unchanged.
        ArrayList<String> pending = new ArrayList<String>(Arrays.asList("{\"receipt\":1}", "ü 2"));
        String saved = ObjectSerializer.serialize(pending);
        ArrayList<String> read = (ArrayList<String>) ObjectSerializer.deserialize(saved);
        assertEquals(pending, read);
        read.remove(0);
        // After removing the first entry, the one-element list must round-trip as well.
        assertEquals(Arrays.asList("ü 2"), ObjectSerializer.deserialize(ObjectSerializer.serialize(read)));
    }

    @Test(timeout = 60000)
    public void dialedNumbersKeepOnlyDigitsAndALeadingPlus() {
        // Spaces, brackets, dashes and the plus are all removed, leaving 15550102030.
        assertEquals("15550102030", DialPadUtils.deleteInvalidChars("+1 (555) 010-2030"));
        assertEquals("+15550102030", DialPadUtils.deleteInvalidCharsExceptPlus("+1 (555) 010-2030"));
        // A plus that is not the first character is dropped along with the space and comma, so 49
        // 30+12,3 becomes 4930123.
        assertEquals("4930123", DialPadUtils.deleteInvalidCharsExceptPlus("49 30+12,3"));
        // Null input gives null, not an empty string.
        assertNull(DialPadUtils.deleteInvalidChars(null));
    }
}
