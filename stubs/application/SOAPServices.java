// Stand-ins for the SOAP services that a bridge zone in SOAP mode forwards to. They are not a SOAP
// stack: service:wsSOAPServer answers each request with an envelope computed from the message,
// service:wsdlGenerator a minimal WSDL for the endpoint and service:wsDocumentation an HTML page
// naming it.
package application;

import com.ten60.netkernel.urii.IURRepresentation;
import com.ten60.netkernel.urii.URIdentifier;
import com.ten60.netkernel.urii.aspect.IAspectReadableBinaryStream;
import com.ten60.netkernel.urii.aspect.NetKernelExceptionAspect;
import com.ten60.netkernel.urrequest.URRequest;
import com.ten60.netkernel.urrequest.URResult;
import com.ten60.netkernel.util.NetKernelException;

import java.io.ByteArrayInputStream;

import org.teldafen.netkernel.layer1.accessor.AccessorImpl;
import org.teldafen.netkernel.layer1.meta.ActiveAccessorMeta;
import org.teldafen.netkernel.layer1.meta.AlwaysExpiredMeta;
import org.teldafen.netkernel.layer1.representation.MonoRepresentationImpl;
import org.teldafen.netkernel.layer1.representation.StringAspect;
import org.teldafen.netkernel.layer1.util.CompoundURIdentifier;
import org.teldafen.netkernel.xml.representation.DOMXAspect;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** The three SOAP services */
public abstract class SOAPServices extends AccessorImpl {
	static final String SOAP11 = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";

	SOAPServices() {
		super(new ActiveAccessorMeta(1, true));
	}

	/** the service's answer to the request */
	abstract IURRepresentation answer(URRequest aRequest, CompoundURIdentifier aURI) throws Exception;

	public void requestAsync(URRequest aRequest) {
		try {
			IURRepresentation result = answer(aRequest, new CompoundURIdentifier(aRequest.getURI()));
			getScheduler().receiveAsyncResult(new URResult(aRequest, result));
		}
		catch (Exception e) {
			NetKernelException nke = new NetKernelException("SOAP service failed");
			nke.addCause(e);
			getScheduler().receiveAsyncException(new URResult(aRequest, NetKernelExceptionAspect.create(nke)));
		}
	}

	static String escape(String aText) {
		return aText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** service:wsSOAPServer: answers the first body element with a NAMEResponse, else a Fault */
	public static class SOAPServer extends SOAPServices {
		IURRepresentation answer(URRequest aRequest, CompoundURIdentifier aURI) throws Exception {
			String namespace = SOAP12;
			Element request = null;
			if (aURI.get("message") != null) {
				IURRepresentation message = aRequest.getArg(new URIdentifier(aURI.get("message")));
				Document envelope = DOMXAspect.parse(((IAspectReadableBinaryStream) message.getAspect(IAspectReadableBinaryStream.class)).getInputStream());
				namespace = envelope.getDocumentElement().getNamespaceURI();
				Node body = envelope.getElementsByTagNameNS(namespace, "Body").item(0);
				for (Node n = body == null ? null : body.getFirstChild(); n != null && request == null; n = n.getNextSibling()) {
					if (n instanceof Element) {
						request = (Element) n;
					}
				}
			}
			String content;
			if (request != null) {
				String name = request.getLocalName() + "Response";
				content = "<m:" + name + " xmlns:m=\"" + escape(request.getNamespaceURI() == null ? "" : request.getNamespaceURI()) + "\"><action>" + escape(String.valueOf(aURI.get("action"))) + "</action><text>" + escape(request.getTextContent()) + "</text></m:" + name + ">";
			}
			else if (SOAP11.equals(namespace)) {
				content = "<env:Fault><faultcode>env:Client</faultcode><faultstring>No body element</faultstring></env:Fault>";
			}
			else {
				content = "<env:Fault><env:Code><env:Value>env:Sender</env:Value></env:Code><env:Reason><env:Text>No body element</env:Text></env:Reason></env:Fault>";
			}
			String xml = "<env:Envelope xmlns:env=\"" + escape(namespace) + "\"><env:Body>" + content + "</env:Body></env:Envelope>";
			Document answer = DOMXAspect.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
			return new MonoRepresentationImpl(new AlwaysExpiredMeta("text/xml", 1), new DOMXAspect(answer));
		}
	}

	/** service:wsdlGenerator: a minimal WSDL whose service address is the endpoint */
	public static class WSDLGenerator extends SOAPServices {
		IURRepresentation answer(URRequest aRequest, CompoundURIdentifier aURI) {
			String wsdl = "<definitions xmlns=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\" name=\"Service\">"
					+ "<service name=\"Service\"><port name=\"Port\" binding=\"Binding\"><soap:address location=\"" + escape(aURI.get("endpoint")) + "\"/></port></service></definitions>";
			return new MonoRepresentationImpl(new AlwaysExpiredMeta("text/xml", 1), new StringAspect(wsdl));
		}
	}

	/** service:wsDocumentation: an HTML page naming the endpoint and the part asked for */
	public static class Documentation extends SOAPServices {
		IURRepresentation answer(URRequest aRequest, CompoundURIdentifier aURI) {
			String[] pieces = aRequest.getURI().toString().split("\\+");
			String part = pieces.length > 1 && pieces[1].indexOf('@') < 0 ? pieces[1] : "";
			String html = "<html><body><h1>" + escape(aURI.get("endpoint")) + "</h1><p>" + escape(part) + "</p></body></html>";
			return new MonoRepresentationImpl(new AlwaysExpiredMeta("text/html", 1), new StringAspect(html));
		}
	}
}
