package com.galrerel.geeveeapp.utils.vcard.a_vcard.android.text;

/**
 * This is the interface for text that can be modified but also
 * has Spans attached to subregions of the text.
 */
public interface Spannable extends Spanned
{
    /**
     * Attaches the specified span to the specified region of
     * the text.
     */
    void setSpan(Object what, int start, int end, int flags);

    /**
     * Remove the specified object from the range of text to which it
     * was attached, if any.
     */
    void removeSpan(Object what);
}
