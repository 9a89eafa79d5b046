package com.galrerel.geeveeapp.utils.vcard.a_vcard.android.text;

/**
 * This is the interface for text that has markup objects attached to
 * ranges of it.
 */
public interface Spanned extends CharSequence
{
    /**
     * Returns the markup objects of the given type (or a subclass of it)
     * attached to the range start to end.
     */
    public <T> T[] getSpans(int start, int end, Class<T> type);

    /**
     * Start of the range the object is attached to, or -1 if it is not attached.
     */
    public int getSpanStart(Object tag);

    /**
     * End of the range the object is attached to, or -1 if it is not attached.
     */
    public int getSpanEnd(Object tag);

    /**
     * Flags the object was attached with, or 0 if it is not attached.
     */
    public int getSpanFlags(Object tag);
}
