// Stand-in for the host kernel: a resource identifier, compared by its text.
package com.ten60.netkernel.urii;

/** The identifier of a resource */
public class URIdentifier {
	private String mURI;

	public URIdentifier(String aURI) {
		mURI = aURI;
	}
	public String toString() {
		return mURI;
	}
	public boolean equals(Object aOther) {
		return aOther instanceof URIdentifier && mURI.equals(((URIdentifier) aOther).mURI);
	}
	public int hashCode() {
		return mURI.hashCode();
	}
}
