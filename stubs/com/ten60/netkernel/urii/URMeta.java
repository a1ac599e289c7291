// Stand-in for the host kernel: plain metadata held in fields.
package com.ten60.netkernel.urii;

/** Metadata with fixed values */
public class URMeta implements IURMeta {
	private String mMimeType;
	private long mExpiry;
	private int mCreationCost;
	private int mUsageCost;

	public URMeta(String aMimeType, long aExpiry, int aCreationCost, int aUsageCost) {
		mMimeType = aMimeType;
		mExpiry = aExpiry;
		mCreationCost = aCreationCost;
		mUsageCost = aUsageCost;
	}
	public String getMimeType() {
		return mMimeType;
	}
	public long getPessimisticExpiryTime() {
		return mExpiry;
	}
	public int getCreationCost() {
		return mCreationCost;
	}
	public int getUsageCost() {
		return mUsageCost;
	}
}
