/*
 * Plain holder for a list of FriendInfo entries and a last_page flag; people stays null until
 * setPeople is called.
 */
package com.galrerel.geeveeapp.db.model;

import java.util.ArrayList;

public class FriendsSuggestions {
	private ArrayList<FriendInfo> people;
	private boolean last_page;

	public ArrayList<FriendInfo> getPeople() {
		return people;
	}

	public void setPeople(ArrayList<FriendInfo> people) {
		this.people = people;
	}

	public boolean isLast_page() {
		return last_page;
	}

	public void setLast_page(boolean last_page) {
		this.last_page = last_page;
	}

}
