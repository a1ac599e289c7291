/*
 * Exposes an XML document both as a DOM and as an XPath reader over it.
 */
package org.teldafen.netkernel.xml.representation;

import com.ten60.netkernel.urii.IURAspect;

import org.teldafen.netkernel.xml.xda.IXDAReadOnly;
import org.w3c.dom.Document;

/** Aspect of an XML document */
public interface IXAspect extends IURAspect {
	/** the document, which must not be changed */
	public Document getReadOnlyDocument();
	public IXDAReadOnly getXDA();
}
