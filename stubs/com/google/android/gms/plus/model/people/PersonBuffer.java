// Stand-in for Google Play services' com.google.android.gms.plus.model.people.PersonBuffer: the
// people of a People.LoadPeopleResult, to be closed when read.
package com.google.android.gms.plus.model.people;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class PersonBuffer implements Iterable<Person> {

    private List<Person> mPeople;

    public PersonBuffer(List<Person> people) {
        mPeople = new ArrayList<Person>(people);
    }

    private List<Person> people() {
        if (mPeople == null) {
            throw new IllegalStateException("PersonBuffer is closed");
        }
        return mPeople;
    }

    public int getCount() {
        return mPeople == null ? 0 : mPeople.size();
    }

    public Person get(int position) {
        return people().get(position);
    }

    @Override
    public Iterator<Person> iterator() {
        return people().iterator();
    }

    public void close() {
        mPeople = null;
    }
}
