package com.galrerel.geeveeapp.utils.vcard.a_vcard.android.text;

/**
 * Marker for span objects that are not meant to be copied along
 * with the text they are attached to.
 */
public interface NoCopySpan
{
    /**
     * Empty implementation for when only the marker type is needed.
     */
    public class Concrete implements NoCopySpan { };
}
