/*
 * Closes itself right after creation, so opening it shows no screen.
 */
package com.galrerel.geeveeapp.ui;

import android.app.Activity;
import android.os.Bundle;

public class ManageSpaceActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}

}
