// Stand-in for the host kernel: the kernel's checked exception, identified by an id.
package com.ten60.netkernel.util;

/** A kernel exception */
public class NetKernelException extends Exception implements IXMLException {
	private String mId;

	public NetKernelException(String aId) {
		this(aId, null);
	}
	public NetKernelException(String aId, String aMessage) {
		super(aMessage);
		mId = aId;
	}
	public void addCause(Throwable aCause) {
		initCause(aCause);
	}
	public String getDeepestId() {
		return deepestId(this);
	}
	public String toString() {
		return toXML(mId, this);
	}

	/** walks the cause chain of a kernel exception or error */
	static String deepestId(Throwable aThrowable) {
		String id = null;
		for (Throwable t = aThrowable; t != null; t = t.getCause()) {
			id = t instanceof NetKernelException ? ((NetKernelException) t).mId : t instanceof NetKernelError ? ((NetKernelError) t).getId() : t.getClass().getName();
		}
		return id;
	}
	/** writes an id, a message and the causes as nested ex elements */
	static String toXML(String aId, Throwable aThrowable) {
		StringBuffer sb = new StringBuffer("<ex><id>" + escape(aId) + "</id>");
		if (aThrowable.getMessage() != null) {
			sb.append("<message>" + escape(aThrowable.getMessage()) + "</message>");
		}
		Throwable cause = aThrowable.getCause();
		if (cause instanceof IXMLException) {
			sb.append(cause.toString());
		}
		else if (cause != null) {
			sb.append(toXML(cause.getClass().getName(), cause));
		}
		return sb.append("</ex>").toString();
	}
	private static String escape(String aText) {
		return aText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
