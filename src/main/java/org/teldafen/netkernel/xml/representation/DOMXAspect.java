/*
 * Wraps a parsed DOM document and gives access to it directly or through an XPath reader; write
 * serialises it with a default identity transformer. parse is the shared way to turn XML bytes
 * into a namespace-aware Document.
 */
package org.teldafen.netkernel.xml.representation;

import com.ten60.netkernel.urii.aspect.IAspectBinaryStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.teldafen.netkernel.xml.xda.DOMXDA;
import org.teldafen.netkernel.xml.xda.IXDAReadOnly;
import org.w3c.dom.Document;

/** A DOM document, written as its serialized XML */
public class DOMXAspect implements IXAspect, IAspectBinaryStream {
	private Document mDocument;

	public DOMXAspect(Document aDocument) {
		mDocument = aDocument;
	}
	public Document getReadOnlyDocument() {
		return mDocument;
	}
	public IXDAReadOnly getXDA() {
		// A new reader is built on each call, and it scans the document's namespaces again.
		return new DOMXDA(mDocument, false);
	}
	public void write(OutputStream aStream) throws IOException {
		try {
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(mDocument), new StreamResult(aStream));
		}
		catch (Exception e) {
			// Any transformer failure is wrapped, so write only ever fails with IOException.
			throw new IOException(e);
		}
		aStream.flush();
	}

	/** parses XML, keeping its namespaces */
	public static Document parse(InputStream aStream) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness sets element prefixes and namespace URIs, which DOMXDA reads to
		// resolve XPath prefixes.
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(aStream);
	}
}
