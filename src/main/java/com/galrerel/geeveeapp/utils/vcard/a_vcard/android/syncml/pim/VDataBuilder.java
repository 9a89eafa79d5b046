/*
 * Receives the parser's callbacks in order. startRecord opens a VNode; the property callbacks fill
 * one PropertyNode; endProperty attaches it to the innermost open record; endRecord closes that
 * record. mNodeListPos and parseStatus track which records are still open, so nested records hand
 * control back to their parent.
 */
package com.galrerel.geeveeapp.utils.vcard.a_vcard.android.syncml.pim;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a VNode tree from the parser's events: one VNode per record, in the order the records
 * begin, each holding its PropertyNodes.
 */
public class VDataBuilder implements VBuilder {
    /** Every record of the parsed data, nested ones after their parent. */
    public List<VNode> vNodeList = new ArrayList<VNode>();
    /**
     * Index in vNodeList of the innermost record still open, or -1 when none is; parseStatus 1
     * marks a record open and 0 closed.
     */
    private int mNodeListPos = -1;
    private VNode mCurrentVNode;
    private PropertyNode mCurrentPropNode;
    private String mCurrentParamType;

    /**
     * vNodeList and mNodeListPos are not reset, so a second parse with the same builder appends
     * after the earlier records.
     */
    public void start() {
        mCurrentVNode = null;
        mCurrentPropNode = null;
        mCurrentParamType = null;
    }

    public void end() {
        mCurrentPropNode = null;
        mCurrentParamType = null;
    }

    public void startRecord(String type) {
        VNode vnode = new VNode();
        vnode.parseStatus = 1;
        vnode.VName = type;
        vNodeList.add(vnode);
        mNodeListPos = vNodeList.size() - 1;
        mCurrentVNode = vnode;
    }

    public void endRecord() {
        VNode endNode = vNodeList.get(mNodeListPos);
        endNode.parseStatus = 0;
        // back to the enclosing record that is still open, if any
        while (mNodeListPos >= 0 && vNodeList.get(mNodeListPos).parseStatus == 0) {
            mNodeListPos--;
        }
        mCurrentVNode = mNodeListPos >= 0 ? vNodeList.get(mNodeListPos) : null;
    }

    public void startProperty() {
        mCurrentPropNode = new PropertyNode();
        mCurrentParamType = null;
    }

    public void endProperty() {
        // Properties must arrive between startRecord and endRecord, since otherwise mCurrentVNode
        // is null here.
        mCurrentVNode.propList.add(mCurrentPropNode);
        mCurrentPropNode = null;
    }

    public void propertyName(String name) {
        mCurrentPropNode.propName = name;
    }

    public void propertyGroup(String group) {
        mCurrentPropNode.propGroupSet.add(group);
    }

    public void propertyParamType(String type) {
        mCurrentParamType = type;
    }

    public void propertyParamValue(String value) {
        // a value without a type (vCard 2.1 "TEL;HOME:") is a TYPE value
        if (mCurrentParamType == null || mCurrentParamType.equalsIgnoreCase("TYPE")) {
            mCurrentPropNode.paramMap_TYPE.add(value);
        } else {
            mCurrentPropNode.paramMap.put(mCurrentParamType, value);
        }
        // Clearing the type after each value makes a following untyped value count as TYPE; a
        // repeated non-TYPE parameter keeps its last value.
        mCurrentParamType = null;
    }

    public void propertyValues(List<String> values) {
        mCurrentPropNode.propValue_vector.clear();
        if (values == null || values.isEmpty()) {
            // A property with no values still gets one empty field, and its empty propValue makes
            // ContactStruct skip it.
            mCurrentPropNode.propValue_vector.add("");
            mCurrentPropNode.propValue = "";
            return;
        }
        mCurrentPropNode.propValue_vector.addAll(values);
        // Values are joined without escaping, e.g. [Doe, John] gives "Doe;John".
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                joined.append(';');
            }
            joined.append(values.get(i));
        }
        mCurrentPropNode.propValue = joined.toString();
    }
}
