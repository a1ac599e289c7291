package org.teldafen.transport.http.cookie.accessor;

import com.ten60.netkernel.urii.IURRepresentation;

import java.util.ArrayList;

import org.teldafen.netkernel.layer1.meta.DependencyMeta;
import org.teldafen.netkernel.layer1.representation.MonoRepresentationImpl;
import org.teldafen.netkernel.layer1.representation.MultiPartAspect;
import org.teldafen.netkernel.xml.xahelper.XAHelper;
import org.teldafen.netkernel.xml.xahelper.XAccessor;
import org.teldafen.netkernel.xml.xda.IXDAReadOnly;
import org.teldafen.transport.http.cookie.representation.IAspectCookie;

/**
 * Serves two operations chosen by the operator: /cookie/set attaches the param cookie to the
 * operand, and /cookie/get pulls a named cookie out of a multipart operand.
 */
public class CookieAccessor extends XAccessor {

	public CookieAccessor() {
		super();
		declareArgument("operand", true, false);
		declareArgument("operator", true, false);
		declareArgument("param", false, false);
		declareThreadSafe();
	}

	/**
	 * Returns null when the operator holds neither /cookie/set nor /cookie/get; set is checked
	 * first, so it wins if both are present.
	 */
	protected IURRepresentation source(XAHelper aHelper) throws Throwable {
		IXDAReadOnly opt = aHelper.getOperator().getXDA();
		IURRepresentation result = null;
		if (opt.isTrue("/cookie/set")) {
			ArrayList parts = new ArrayList(1);
			// Each aspect Class is looked up on first use and then kept in a static field for
			// later calls.
			IURRepresentation operand = aHelper.getOperand(binaryStreamAspectClass == null ? binaryStreamAspectClass = loadClass("com.ten60.netkernel.urii.aspect.IAspectBinaryStream") : binaryStreamAspectClass);
			parts.add(aHelper.getParameter(cookieAspectClass == null ? cookieAspectClass = loadClass("org.teldafen.transport.http.cookie.representation.IAspectCookie") : cookieAspectClass));
			result = MultiPartAspect.create(operand, parts);
		}
		else if (opt.isTrue("/cookie/get")) {
			// The text of the get element is the cookie name to look up.
			String name = opt.getText("/cookie/get", false);
			IURRepresentation operand = aHelper.getOperand(multiPartAspectClass == null ? multiPartAspectClass = loadClass("org.teldafen.netkernel.layer1.representation.MultiPartAspect") : multiPartAspectClass);
			MultiPartAspect multipart = (MultiPartAspect) operand.getAspect(multiPartAspectClass == null ? multiPartAspectClass = loadClass("org.teldafen.netkernel.layer1.representation.MultiPartAspect") : multiPartAspectClass);
			DependencyMeta dm = new DependencyMeta(operand, 4);
			// Yields null when no part carries a cookie with that name.
			IAspectCookie cookie = CookieAccessor.getCookie(name, multipart);
			result = new MonoRepresentationImpl(dm, cookie);
		}
		return result;
	}
	/**
	 * Scans the parts in order and returns the first cookie whose name equals the given one,
	 * case-sensitively. Parts without a cookie aspect are skipped, and a null name matches
	 * nothing.
	 */
	public static IAspectCookie getCookie(String name, MultiPartAspect multipart) {
		IURRepresentation[] parts = multipart.getParts();
		IAspectCookie result = null;
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].hasAspect(cookieAspectClass == null ? cookieAspectClass = loadClass("org.teldafen.transport.http.cookie.representation.IAspectCookie") : cookieAspectClass)) {
				IAspectCookie ck = (IAspectCookie) parts[i].getAspect(cookieAspectClass == null ? cookieAspectClass = loadClass("org.teldafen.transport.http.cookie.representation.IAspectCookie") : cookieAspectClass);
				if (ck.getCookie().getName().equals(name)) {
					result = ck;
					break;
				}
			}
		}
		return result;
	}
	/**
	 * A missing class is rethrown as NoClassDefFoundError, an Error, so ordinary Exception
	 * handlers do not catch it.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	static Class binaryStreamAspectClass = null;
	static Class cookieAspectClass = null;
	static Class multiPartAspectClass = null;
}
