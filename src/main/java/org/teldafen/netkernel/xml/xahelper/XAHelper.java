/*
 * Resolves the named arguments of one request for an XAccessor. Each argument's value in the
 * compound URI is itself a URI. It is looked up first among the arguments attached to the request,
 * and otherwise it is sourced through the accessor. Every argument read can lower the tracked
 * expiry, so getDependencyMeta should run after all arguments are read, so that the result expires
 * with the earliest of them.
 */
package org.teldafen.netkernel.xml.xahelper;

import com.ten60.netkernel.urii.IURMeta;
import com.ten60.netkernel.urii.IURRepresentation;
import com.ten60.netkernel.urii.URIdentifier;
import com.ten60.netkernel.urii.aspect.IAspectBinaryStream;
import com.ten60.netkernel.urrequest.URRequest;
import com.ten60.netkernel.util.NetKernelException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.teldafen.netkernel.layer1.meta.DependencyMeta;
import org.teldafen.netkernel.layer1.util.CompoundURIdentifier;
import org.teldafen.netkernel.xml.representation.DOMXAspect;
import org.teldafen.netkernel.xml.representation.IXAspect;

/**
 * Gives an XAccessor its arguments. An argument's value is a URI: one attached to the request, or a
 * resource the kernel serves.
 */
public class XAHelper {
	private XAccessor mAccessor;
	private URRequest mRequest;
	private CompoundURIdentifier mURI;
	/** the earliest expiry of the arguments read so far */
	private long mExpiry = Long.MAX_VALUE;

	XAHelper(XAccessor aAccessor, URRequest aRequest, CompoundURIdentifier aURI) {
		mAccessor = aAccessor;
		mRequest = aRequest;
		mURI = aURI;
	}
	/** the operator as XML, parsed from its bytes when it is not XML already */
	public IXAspect getOperator() throws Exception {
		// Asking for a binary stream means the operator can always be parsed; if the
		// representation also has an XML aspect, that aspect is used as is.
		IURRepresentation operator = getArgument("operator", IAspectBinaryStream.class);
		if (operator.hasAspect(IXAspect.class)) {
			return (IXAspect) operator.getAspect(IXAspect.class);
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		((IAspectBinaryStream) operator.getAspect(IAspectBinaryStream.class)).write(baos);
		// The operator's bytes are buffered in full before they are parsed.
		return new DOMXAspect(DOMXAspect.parse(new ByteArrayInputStream(baos.toByteArray())));
	}
	public IURRepresentation getOperand(Class aAspectClass) throws NetKernelException {
		return getArgument("operand", aAspectClass);
	}
	public IURRepresentation getParameter(Class aAspectClass) throws NetKernelException {
		return getArgument("param", aAspectClass);
	}
	/** meta of a result that expires when the first of the arguments read does */
	public IURMeta getDependencyMeta(String aMimeType, int aCost) {
		return new DependencyMeta(aMimeType, mExpiry, aCost);
	}

	private IURRepresentation getArgument(String aName, Class aAspectClass) throws NetKernelException {
		String value = mURI.get(aName);
		if (value == null) {
			throw new NetKernelException("Missing argument [" + aName + "]");
		}
		URIdentifier uri = new URIdentifier(value);
		// An attached argument comes before anything sourced. A sourced one is requested with the
		// wanted aspect, while an attached one is converted only if it lacks that aspect.
		IURRepresentation result = mRequest.getArg(uri);
		if (result == null) {
			result = mAccessor.getResource(uri, aAspectClass, mRequest);
		}
		else if (!result.hasAspect(aAspectClass)) {
			result = mAccessor.transrepresent(uri, result, aAspectClass, mRequest);
		}
		// For example, arguments expiring at 500 and then 300 leave mExpiry at 300.
		mExpiry = Math.min(mExpiry, result.getMeta().getPessimisticExpiryTime());
		return result;
	}
}
