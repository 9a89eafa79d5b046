package com.galrerel.geeveeapp.utils.vcard.a_vcard.android.syncml.pim;

import java.util.ArrayList;

/**
 * The class which mirrors the parsed object in a way of tree.
 */
public class VNode {
    public String VName;     //build vCard or vCal object
    /**
     * Properties in the order they were added to this node.
     */
    public ArrayList<PropertyNode> propList = new ArrayList<PropertyNode>();  //hold the records 
    public int parseStatus = 1;  //hold the parsing status
}
