// Stand-in for the host kernel: the kernel's unchecked failure, identified by an id.
package com.ten60.netkernel.util;

/** A kernel error */
public class NetKernelError extends Error implements IXMLException {
	private String mId;

	public NetKernelError(String aId) {
		mId = aId;
	}
	String getId() {
		return mId;
	}
	public void addCause(Throwable aCause) {
		initCause(aCause);
	}
	public String getDeepestId() {
		return NetKernelException.deepestId(this);
	}
	public String toString() {
		return NetKernelException.toXML(mId, this);
	}
}
