/*
 * Pairs an emoji code string with an int resource id, and decodes "&uXXXX;" escapes in text into
 * Unicode characters. The decoder is static and works on a copy of the input.
 */
package com.galrerel.geeveeapp.utils;

public class EmoticonUtils
{

    /**
     * This is an inner, non-static class, so creating an instance needs an enclosing EmoticonUtils
     * instance. Unboxing a null resourceid throws.
     */
    public class EmojisCodes
    {
        private String emojicode;

        private int resourceid;

        public EmojisCodes(String emojicode, Integer resourceid)
        {
            setEmojicode(emojicode);
            setResourceid(resourceid.intValue());
        }

        public void setEmojicode(String emojicode)
        {
            this.emojicode = emojicode;
        }

        public String getEmojicode()
        {
            return emojicode;
        }

        public void setResourceid(int resourceid)
        {
            this.resourceid = resourceid;
        }

        public int getResourceid()
        {
            return resourceid;
        }
    }

    /**
     * Replaces every "&amp;uXXXX;" code in the text with the matching Unicode character.
     */
    public static String getPushText(String text)
    {

        String returnText = text;

        int index;
        int end;

        // Positions are found in the original text while replacements are made in returnText, so
        // the offsets stay valid as the copy's length changes.
        for (index = 0; index < text.length();)
        {
            index = text.indexOf("&u", index);
            if (index == -1)
            {
                break;
            }
            // A "&u" with no later ";" ends the search; one whose code is not a hex character
            // is left as it stands.
            end = text.indexOf(";", index);
            if (end == -1)
            {
                break;
            }
            String toReplace = text.substring(index, end + 1);
            String chr = toReplace;
            try
            {
                // For example, "&u263A;" becomes "0x263A", which decodes to 9786, and %C formats
                // that code point as a single character.
                int x = Integer.decode(chr.replace(";", "").replace("&u", "0x"));

                // String.replace changes every copy of the code in returnText. A later copy of the
                // same code then has nothing left to replace.
                returnText = returnText.replace(toReplace,
                        String.format("%C", x));
            }
            catch (IllegalArgumentException e)
            {
            }

            // The next search starts at the ";" just found, past the "&u" it closed.
            index = end;
        }

        return returnText;
    }
}
