package com.galrerel.geeveeapp.utils.vcard.a_vcard.android.text;

/**
 * This is the interface for a string-like object that has a limited
 * size and can have characters extracted from it into a char array.
 */
public interface GetChars extends CharSequence
{
    /**
     * Copies the specified range of characters into the specified array.
     * The index into dest is 0 based, not start based.
     */
    void getChars(int start, int end, char[] dest, int destoff);
}
