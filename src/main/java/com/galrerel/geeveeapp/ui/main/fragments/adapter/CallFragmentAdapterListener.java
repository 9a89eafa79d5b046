/*
 * Declares one callback, buildList, that asks its implementer to rebuild a list.
 */
package com.galrerel.geeveeapp.ui.main.fragments.adapter;

public interface CallFragmentAdapterListener {
	
	void buildList();

}
