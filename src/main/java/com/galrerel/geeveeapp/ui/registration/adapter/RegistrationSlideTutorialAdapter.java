/*
 * Feeds a four-page pager with tutorial fragments, passing each its step number under
 * "stepTutorial".
 */
package com.galrerel.geeveeapp.ui.registration.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.galrerel.geeveeapp.ui.registration.views.RegistrationSlideTutorial;

public class RegistrationSlideTutorialAdapter extends FragmentStatePagerAdapter {

	public RegistrationSlideTutorialAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		// Steps are 1-based: position 0 becomes step 1, and the last page, position 3, becomes
		// step 4.
		int stepNumber = position + 1;
		Bundle b = new Bundle();
		b.putInt("stepTutorial", stepNumber);
		RegistrationSlideTutorial rt = new RegistrationSlideTutorial();
		rt.setArguments(b);
		return rt;
	}

	@Override
	public int getCount() {
		return 4;
	}

}
