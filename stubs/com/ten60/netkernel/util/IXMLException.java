// Stand-in for the host kernel: a kernel exception that renders itself as XML.
package com.ten60.netkernel.util;

/** An exception with an id and an XML form */
public interface IXMLException {
	/** the id of the deepest kernel exception in the cause chain, or the class name of a plain Throwable at its bottom */
	public String getDeepestId();
	/** the exception and its causes as XML */
	public String toString();
}
