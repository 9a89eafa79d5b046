/*
 * Every setText, including the one from the super constructor, copies non-empty text into a
 * SpannableStringBuilder. EmojiconHandler.addEmojis puts pictures on the configured range of that
 * copy, and the copy goes on to TextView, so the caller's CharSequence is never changed. init
 * reads the attributes and then sets the current text again.
 */
package io.renmefen.emoji;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that shows the emoji of its text with the library's pictures. The Emojicon
 * attributes set the picture size (the text size by default), the part of the text handled
 * (emojiconTextStart, emojiconTextLength) and emojiconUseSystemDefault.
 */
public class EmojiconTextView extends TextView {
    private int mEmojiconSize;
    private int mTextStart = 0;
    /**
     * -1 means up to the end of the text.
     */
    private int mTextLength = -1;
    private boolean mUseSystemDefault = false;

    public EmojiconTextView(Context context) {
        super(context);
        init(null);
    }

    public EmojiconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public EmojiconTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        if (attrs == null) {
            mEmojiconSize = (int) getTextSize();
        } else {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.Emojicon);
            mEmojiconSize = (int) a.getDimension(R.styleable.Emojicon_emojiconSize, getTextSize());
            mTextStart = a.getInteger(R.styleable.Emojicon_emojiconTextStart, 0);
            mTextLength = a.getInteger(R.styleable.Emojicon_emojiconTextLength, -1);
            mUseSystemDefault = a.getBoolean(R.styleable.Emojicon_emojiconUseSystemDefault, false);
            a.recycle();
        }
        // the text set by the super constructor was handled before these fields were set
        setText(getText());
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Null or empty text passes through untouched.
        if (!TextUtils.isEmpty(text)) {
            SpannableStringBuilder builder = new SpannableStringBuilder(text);
            // A start or length beyond the text is cut to the text inside addEmojis.
            EmojiconHandler.addEmojis(getContext(), builder, mEmojiconSize, mTextStart,
                    mTextLength, mUseSystemDefault);
            text = builder;
        }
        super.setText(text, type);
    }
}
