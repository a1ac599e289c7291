/*
 * Carries an accessor's cost and thread-safety flag, both fixed when it is constructed.
 */
package org.teldafen.netkernel.layer1.meta;

/** What the kernel is told of an accessor: its cost and whether it may run on several threads at once */
public class ActiveAccessorMeta {
	private int mCost;
	private boolean mThreadSafe;

	public ActiveAccessorMeta(int aCost, boolean aThreadSafe) {
		mCost = aCost;
		mThreadSafe = aThreadSafe;
	}
}
