/*
 * Builds a prefix-to-namespace map from the document once. Each XPath then runs, relative to the
 * document element, with a new XPath object whose namespace context reads that map. getPrefix
 * searches the same map in reverse.
 */
package org.teldafen.netkernel.xml.xda;

import java.util.HashMap;
import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Reads a DOM with the JDK's XPath. A relative path starts at the document element, and prefixes
 * resolve from the namespaces that the document's elements and declarations use.
 */
public class DOMXDA implements IXDAReadOnly {
	private Document mDocument;
	private HashMap mNamespaces = new HashMap();

	/** the flag asks for a writable view; this one only reads */
	public DOMXDA(Document aDocument, boolean aWritable) {
		mDocument = aDocument;
		// Walks every element in document order, and the first binding seen for a prefix wins, so
		// a prefix bound again deeper in the document keeps its outer URI.
		NodeList elements = aDocument.getElementsByTagName("*");
		for (int i = 0; i < elements.getLength(); i++) {
			Element element = (Element) elements.item(i);
			if (element.getPrefix() != null && !mNamespaces.containsKey(element.getPrefix())) {
				mNamespaces.put(element.getPrefix(), element.getNamespaceURI());
			}
			NamedNodeMap attributes = element.getAttributes();
			for (int j = 0; j < attributes.getLength(); j++) {
				Attr attribute = (Attr) attributes.item(j);
				// Only xmlns: declarations add prefixes; a default xmlns declaration binds none,
				// so unprefixed names in paths match only elements in no namespace.
				if (attribute.getName().startsWith("xmlns:") && !mNamespaces.containsKey(attribute.getLocalName())) {
					mNamespaces.put(attribute.getLocalName(), attribute.getValue());
				}
			}
		}
	}
	public boolean isTrue(String aXPath) throws Exception {
		// Wrapping the path in boolean() makes a path that selects nodes true and one that selects
		// none false; boolean(a) is true when the document element has a child a.
		return ((Boolean) xpath().evaluate("boolean(" + aXPath + ")", mDocument.getDocumentElement(), XPathConstants.BOOLEAN)).booleanValue();
	}
	public String getText(String aXPath, boolean aTrim) throws Exception {
		// STRING gives the text of the first selected node in document order, or an empty string
		// when nothing is selected.
		String text = (String) xpath().evaluate(aXPath, mDocument.getDocumentElement(), XPathConstants.STRING);
		return aTrim ? text.trim() : text;
	}
	/** the prefix declared for the namespace, with its colon, or null */
	public String getPrefix(String aNamespaceURI) {
		Iterator it = mNamespaces.keySet().iterator();
		while (it.hasNext()) {
			String prefix = (String) it.next();
			// The order is the HashMap's, so when several prefixes map to one namespace, which one
			// is returned is not fixed.
			if (mNamespaces.get(prefix).equals(aNamespaceURI)) {
				return prefix + ":";
			}
		}
		return null;
	}
	private XPath xpath() {
		XPath xpath = XPathFactory.newInstance().newXPath();
		xpath.setNamespaceContext(new NamespaceContext() {
			public String getNamespaceURI(String aPrefix) {
				return (String) mNamespaces.get(aPrefix);
			}
			public String getPrefix(String aNamespaceURI) {
				return null;
			}
			public Iterator getPrefixes(String aNamespaceURI) {
				return null;
			}
		});
		return xpath;
	}
}
