/*
 * addEmojis walks a range of a Spannable one code point at a time. For each it forms a code (a
 * single code point, a keycap base followed by U+20E3, or a pair of regional indicators) and looks
 * it up with getEmojiResource. Found codes get an EmojiconSpan over their chars, and all others
 * are stepped over. The lookup map is built once by reflection over R.drawable and is shared by
 * all callers under the class lock. EmojiconSpan loads and scales its drawable only when first
 * asked.
 */
package io.renmefen.emoji;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ImageSpan;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Puts the library's emoji pictures on the emoji of a text: each emoji gets an ImageSpan of its
 * drawable R.drawable.emoji_XXXX, named after its code point in hex ("1f600"); flags are two
 * regional indicators ("1f1ea_1f1f8") and keycaps a "#" or digit followed by U+20E3, whose
 * drawable is the one of the "#" or digit ("0023").
 */
public final class EmojiconHandler {

    private static final String DRAWABLE_PREFIX = "emoji_";
    private static final int KEYCAP = 0x20E3;
    private static final int VARIATION_SELECTOR = 0xFE0F;

    /**
     * Null until the first lookup, and unchanged after that.
     */
    private static Map<String, Integer> sEmojiDrawables;

    private EmojiconHandler() {
    }

    /**
     * Replaces the emoji of text from index, over length chars (to the end when length is
     * negative), with pictures of emojiSize pixels. Pictures put there before are taken off
     * first; with useSystemDefault none are put back, leaving the emoji to the system font.
     */
    public static void addEmojis(Context context, Spannable text, int emojiSize, int index,
            int length, boolean useSystemDefault) {
        int textLength = text.length();
        // Clamps the range; with a text of 10 chars, index 4 and length 100 give 4..10, and a
        // negative index starts at 0.
        int start = Math.max(0, Math.min(index, textLength));
        int end = length < 0 ? textLength : Math.min(textLength, start + length);

        // Spans overlapping the range are removed, including ones that reach past it.
        EmojiconSpan[] oldSpans = text.getSpans(start, end, EmojiconSpan.class);
        for (EmojiconSpan span : oldSpans) {
            text.removeSpan(span);
        }
        if (useSystemDefault) {
            return;
        }

        int i = start;
        while (i < end) {
            // Surrogate pairs are read as one code point; U+1F600 takes two chars, so next is i +
            // 2.
            int codePoint = Character.codePointAt(text, i);
            int next = i + Character.charCount(codePoint);
            String code = null;
            if (isKeycapBase(codePoint)) {
                // "#" and digits are emoji only as keycaps, maybe with U+FE0F in between
                int j = next;
                // For example "#", U+FE0F, U+20E3 gives the code "0023" and a next position past
                // U+20E3; a lone "#" or digit gets no code and stays text.
                if (j < end && text.charAt(j) == VARIATION_SELECTOR) {
                    j++;
                }
                if (j < end && text.charAt(j) == KEYCAP) {
                    code = hex(codePoint);
                    next = j + 1;
                }
            } else if (isRegionalIndicator(codePoint)) {
                // Only pairs count; U+1F1EA then U+1F1F8 gives "1f1ea_1f1f8" and next = i + 4,
                // while a lone indicator gets no code.
                if (next < end) {
                    int second = Character.codePointAt(text, next);
                    if (isRegionalIndicator(second)) {
                        code = hex(codePoint) + "_" + hex(second);
                        next += Character.charCount(second);
                    }
                }
            } else {
                // Every other code point is tried; one without a drawable gets resource 0 and is
                // skipped.
                code = hex(codePoint);
            }

            int resource = code != null ? getEmojiResource(code) : 0;
            if (resource != 0) {
                // A trailing U+FE0F is taken into the span, so it is not left after the picture.
                if (next < end && text.charAt(next) == VARIATION_SELECTOR) {
                    next++;
                }
                text.setSpan(new EmojiconSpan(context, resource, emojiSize), i, next,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                i = next;
            } else {
                // Moves on by only one code point, so the second char of an unmatched pair can
                // start a match of its own.
                i += Character.charCount(codePoint);
            }
        }
    }

    /** "#" and "0" to "9", which form keycap emoji with U+20E3. */
    static boolean isKeycapBase(int codePoint) {
        return codePoint == '#' || (codePoint >= '0' && codePoint <= '9');
    }

    private static boolean isRegionalIndicator(int codePoint) {
        return codePoint >= 0x1F1E6 && codePoint <= 0x1F1FF;
    }

    private static String hex(int codePoint) {
        // Lowercase with at least four digits: "#" gives "0023" and U+1F600 gives "1f600",
        // matching the drawable names.
        return String.format(Locale.US, "%04x", codePoint);
    }

    /**
     * The drawable of an emoji code as the picker's arrays write it ("1f600", "1f1ea_1f1f8"),
     * or 0 when the library has none.
     */
    static synchronized int getEmojiResource(String code) {
        if (sEmojiDrawables == null) {
            // Built under the class lock, so two threads cannot both scan the fields.
            Map<String, Integer> drawables = new HashMap<String, Integer>();
            for (Field field : R.drawable.class.getFields()) {
                String name = field.getName();
                // Takes only names of emoji_ followed by groups of 4 or 5 lowercase hex digits
                // joined by "_"; other emoji_ drawables are ignored.
                if (name.startsWith(DRAWABLE_PREFIX)
                        && name.substring(DRAWABLE_PREFIX.length()).matches("[0-9a-f]{4,5}(_[0-9a-f]{4,5})*")) {
                    try {
                        drawables.put(name.substring(DRAWABLE_PREFIX.length()), field.getInt(null));
                    } catch (IllegalAccessException e) {
                        // R's fields are public
                        throw new IllegalStateException(e);
                    }
                }
            }
            sEmojiDrawables = drawables;
        }
        // Lowercased so that codes in upper case match too.
        Integer resource = sEmojiDrawables.get(code.toLowerCase(Locale.US));
        return resource != null ? resource : 0;
    }

    /** ImageSpan whose picture, loaded when first drawn, is size pixels high. */
    private static class EmojiconSpan extends ImageSpan {
        private final int mSize;
        private Drawable mDrawable;

        EmojiconSpan(Context context, int resourceId, int size) {
            super(context, resourceId);
            mSize = size;
        }

        @Override
        public Drawable getDrawable() {
            if (mDrawable == null) {
                Drawable drawable = super.getDrawable();
                if (drawable != null) {
                    int height = mSize;
                    int intrinsicHeight = drawable.getIntrinsicHeight();
                    // Keeps the aspect ratio; size 48 with a 72 by 64 picture gives a width of 48
                    // * 72 / 64 = 54, and an unknown height gives a square.
                    int width = intrinsicHeight > 0
                            ? height * drawable.getIntrinsicWidth() / intrinsicHeight : height;
                    drawable.setBounds(0, 0, width, height);
                }
                // Cached so the bounds are set once and every draw uses the same object.
                mDrawable = drawable;
            }
            return mDrawable;
        }
    }
}
