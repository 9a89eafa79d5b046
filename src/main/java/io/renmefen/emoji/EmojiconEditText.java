/*
 * Reads the picture size and the system-default flag once in init, then runs
 * EmojiconHandler.addEmojis over the whole editable text after every change, so typed or pasted
 * emoji get pictures at once. The spans are set on the editable itself, not on a copy.
 */
package io.renmefen.emoji;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText that shows the emoji of what is typed with the library's pictures, emojiconSize
 * pixels high (the text size by default), unless emojiconUseSystemDefault is set.
 */
public class EmojiconEditText extends EditText {
    private int mEmojiconSize;
    private boolean mUseSystemDefault = false;
    /**
     * Keeps onTextChanged from handling text until init has read the attributes.
     */
    private boolean mInitialized;

    public EmojiconEditText(Context context) {
        super(context);
        init(null);
    }

    public EmojiconEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public EmojiconEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        if (attrs == null) {
            // Without attributes the pictures are as high as the text size in pixels.
            mEmojiconSize = (int) getTextSize();
        } else {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.Emojicon);
            mEmojiconSize = (int) a.getDimension(R.styleable.Emojicon_emojiconSize, getTextSize());
            mUseSystemDefault = a.getBoolean(R.styleable.Emojicon_emojiconUseSystemDefault, false);
            a.recycle();
        }
        mInitialized = true;
        updateText();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // the super constructor changes the text before the size is known
        if (mInitialized) {
            updateText();
        }
    }

    private void updateText() {
        if (getText() != null) {
            // Index 0 and length -1 cover the whole text each time; addEmojis removes the earlier
            // spans first, so pictures do not stack up.
            EmojiconHandler.addEmojis(getContext(), getText(), mEmojiconSize, 0, -1,
                    mUseSystemDefault);
        }
    }
}
