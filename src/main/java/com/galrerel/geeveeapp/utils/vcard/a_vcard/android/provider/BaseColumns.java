package com.galrerel.geeveeapp.utils.vcard.a_vcard.android.provider;

/**
 * <p>Interface definition for a contract that has an ID.</p>
 */
public interface BaseColumns
{
    /** The count of all records. */
    public final static String _COUNT = "_count";
    
    /** The unique ID of a record. */
    public final static String _ID = "_id";
}
