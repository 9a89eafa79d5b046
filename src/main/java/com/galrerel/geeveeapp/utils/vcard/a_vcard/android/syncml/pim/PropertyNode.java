package com.galrerel.geeveeapp.utils.vcard.a_vcard.android.syncml.pim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One property of a parsed record, e.g. "TEL;TYPE=HOME,PREF:+1 555 0100".
 */
public class PropertyNode {
    /** Upper-case name, e.g. "TEL". */
    public String propName;
    /** The values joined by ";". */
    public String propValue = "";
    /** The values, already unescaped and decoded (one per ";" field of N, ADR and ORG). */
    public List<String> propValue_vector = new ArrayList<String>();
    /** Parameters other than TYPE, e.g. ENCODING or CHARSET, by upper-case name. */
    public Map<String, String> paramMap = new HashMap<String, String>();
    /** TYPE parameter values, upper case, in the order given. */
    public Set<String> paramMap_TYPE = new LinkedHashSet<String>();
    /** Group prefixes, e.g. "item1" of "item1.TEL". */
    public Set<String> propGroupSet = new LinkedHashSet<String>();
}
