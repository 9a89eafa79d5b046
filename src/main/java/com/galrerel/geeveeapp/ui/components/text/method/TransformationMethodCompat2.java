/*
 * Adds to the transformation contract a switch for whether transformed text may change length.
 */
package com.galrerel.geeveeapp.ui.components.text.method;

public interface TransformationMethodCompat2 extends TransformationMethodCompat{
	
    public void setLengthChangesAllowed(boolean allowLengthChanges);
}
