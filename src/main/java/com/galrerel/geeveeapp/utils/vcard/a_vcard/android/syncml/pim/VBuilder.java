package com.galrerel.geeveeapp.utils.vcard.a_vcard.android.syncml.pim;

import java.util.List;

/**
 * Interface for data set.  
 * Defines the expected lifecycle of a set of parsed VCards.  Note that
 * since vCalendar is a superset of vCard, the term "record" is used to
 * refer to either a vCard or a vEvent or related component.
 */
public interface VBuilder 
{
    /** Notifies the start of a vCard/vCal session. */
    public void start();
    /**
     * Closes the session opened by start().
     */
    public void end();

    /** Indicates the start of a vCard/vCal record  vVCARD, VEVENT ...*/
    public void startRecord(String type);
    /**
     * Closes the record opened by startRecord().
     */
    public void endRecord();
    
    /** Indicates the start of a vCard field. */
    public void startProperty();
    /**
     * Closes the field opened by startProperty().
     */
    public void endProperty();

    /** Handles a property name.  Group is optional. */
    public void propertyName(String name);
    /**
     * Group prefix of the current property, when present.
     */
    public void propertyGroup(String group);
    
    /** Handles a property parameter type.  Specify LANGUAGE for language. */
    public void propertyParamType(String type);
    /**
     * Value for the parameter type given just before it.
     */
    public void propertyParamValue(String value);
    
    /** 
     * Handles one or more values for a property.
     */
    public void propertyValues(List<String> values);
}
