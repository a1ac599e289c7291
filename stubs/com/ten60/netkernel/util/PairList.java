// Stand-in for the host kernel: an ordered list of pairs.
package com.ten60.netkernel.util;

import java.util.ArrayList;

/** A list of value pairs in the order they were put */
public class PairList {
	private ArrayList mValues1;
	private ArrayList mValues2;

	public PairList(int aSize) {
		mValues1 = new ArrayList(aSize);
		mValues2 = new ArrayList(aSize);
	}
	public void put(Object aValue1, Object aValue2) {
		mValues1.add(aValue1);
		mValues2.add(aValue2);
	}
	public int size() {
		return mValues1.size();
	}
	public Object getValue1(int aIndex) {
		return mValues1.get(aIndex);
	}
	public Object getValue2(int aIndex) {
		return mValues2.get(aIndex);
	}
}
