/*
 * Keeps name-value pairs in a PairList and reads them back by index, taking the name from the
 * first slot and the value from the second.
 */
package org.teldafen.netkernel.layer1.representation;

import com.ten60.netkernel.util.PairList;

/** Name value pairs in the order they were added; a name may repeat */
public class NVPImpl {
	private PairList mPairs = new PairList(4);

	public void addNVP(String aName, String aValue) {
		mPairs.put(aName, aValue);
	}
	public int size() {
		return mPairs.size();
	}
	public String getName(int aIndex) {
		return (String) mPairs.getValue1(aIndex);
	}
	public String getValue(int aIndex) {
		return (String) mPairs.getValue2(aIndex);
	}
}
