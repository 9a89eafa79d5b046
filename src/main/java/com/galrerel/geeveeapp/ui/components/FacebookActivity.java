/*
 * Declares an empty class with no fields or methods.
 */
package com.galrerel.geeveeapp.ui.components;

public class FacebookActivity {
}
