/*
 * Runs EmojiconHandler.addEmojis over text that holds a smiley, a digit and a flag. Only the two
 * emoji must get ImageSpans, at the right UTF-16 ranges and drawn at the requested size.
 */
package io.renmefen.emoji;

import static org.junit.Assert.assertEquals;

import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmojiconHandlerTest {

    @Test(timeout = 60000)
    public void emojiCodePointsGetTheirPictures() {
        // a smiley (surrogate pair), a plain digit, a flag (two regional indicators)
        SpannableStringBuilder text = new SpannableStringBuilder("Hi \uD83D\uDE00 1 \uD83C\uDDEA\uD83C\uDDF8!");

        // as ChatUtils puts the body of a message in a notification
        EmojiconHandler.addEmojis(RuntimeEnvironment.getApplication(), text, 20, 0, -1, false);

        ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
        assertEquals(2, spans.length);
        // The spans are ordered by start offset rather than assumed to come back in text order.
        ImageSpan smiley = text.getSpanStart(spans[0]) < text.getSpanStart(spans[1]) ? spans[0] : spans[1];
        ImageSpan flag = smiley == spans[0] ? spans[1] : spans[0];
        // Offsets count UTF-16 units: "Hi " ends at 3 and the smiley's pair at 5. Then " 1 "
        // reaches 8 and the flag's four units end at 12, before "!". The digit gets no span.
        assertEquals(3, text.getSpanStart(smiley));
        assertEquals(5, text.getSpanEnd(smiley));
        assertEquals(8, text.getSpanStart(flag));
        assertEquals(12, text.getSpanEnd(flag));
        // The size argument 20 becomes the drawable's bound height.
        assertEquals(20, smiley.getDrawable().getBounds().height());
    }
}
