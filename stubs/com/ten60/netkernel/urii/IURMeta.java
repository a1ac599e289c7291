// Stand-in for the host kernel: what is known about a representation.
package com.ten60.netkernel.urii;

/** Metadata of a representation */
public interface IURMeta {
	public String getMimeType();
	/** time in milliseconds after which the representation may be stale */
	public long getPessimisticExpiryTime();
	public int getCreationCost();
	public int getUsageCost();
}
