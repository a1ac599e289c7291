package org.teldafen.netkernel.layer1.representation;

import java.util.ArrayList;

/** Name value pairs in the order they were added; a name may repeat */
public class NVPImpl {
	private ArrayList mNames = new ArrayList();
	private ArrayList mValues = new ArrayList();

	public void addNVP(String aName, String aValue) {
		mNames.add(aName);
		mValues.add(aValue);
	}
	public int size() {
		return mNames.size();
	}
	public String getName(int aIndex) {
		return (String) mNames.get(aIndex);
	}
	public String getValue(int aIndex) {
		return (String) mValues.get(aIndex);
	}
}
