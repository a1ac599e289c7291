package org.teldafen.netkernel.xml.xda;

/** Reads a document by XPath */
public interface IXDAReadOnly {
	/** the XPath's boolean value: true for a path that selects a node */
	public boolean isTrue(String aXPath) throws Exception;
	/** the string value of what the XPath selects, trimmed if asked */
	public String getText(String aXPath, boolean aTrim) throws Exception;
}
