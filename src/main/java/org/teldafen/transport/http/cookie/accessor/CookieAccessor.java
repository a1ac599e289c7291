/*
 * Builds and reads HTTP cookies carried as parts of a multipart representation, with the operator
 * document choosing the mode. In set mode, the operand body and the cookie from param become a
 * multipart result. In get mode, the operand's parts are searched by cookie name and the match is
 * returned alone. getCookie holds the search, and source uses it for the get branch.
 */
package org.teldafen.transport.http.cookie.accessor;

import com.ten60.netkernel.urii.IURRepresentation;
import com.ten60.netkernel.urii.aspect.IAspectBinaryStream;

import java.util.ArrayList;

import org.teldafen.netkernel.layer1.meta.DependencyMeta;
import org.teldafen.netkernel.layer1.representation.MonoRepresentationImpl;
import org.teldafen.netkernel.layer1.representation.MultiPartAspect;
import org.teldafen.netkernel.xml.xahelper.XAHelper;
import org.teldafen.netkernel.xml.xahelper.XAccessor;
import org.teldafen.netkernel.xml.xda.IXDAReadOnly;
import org.teldafen.transport.http.cookie.representation.IAspectCookie;

public class CookieAccessor extends XAccessor {

	public CookieAccessor() {
		super();
		// Only the set branch reads param, so get requests work without it.
		declareArgument("operand", true, false);
		declareArgument("operator", true, false);
		declareArgument("param", false, false);
		declareThreadSafe();
	}

	protected IURRepresentation source(XAHelper aHelper) throws Throwable {
		IXDAReadOnly opt = aHelper.getOperator().getXDA();
		IURRepresentation result = null;
		// Set is tested first, so an operator marking both modes takes the set branch; one marking
		// neither makes source return null.
		if (opt.isTrue("/cookie/set")) {
			ArrayList parts = new ArrayList(1);
			IURRepresentation operand = aHelper.getOperand(IAspectBinaryStream.class);
			parts.add(aHelper.getParameter(IAspectCookie.class));
			result = MultiPartAspect.create(operand, parts);
		}
		else if (opt.isTrue("/cookie/get")) {
			// The text inside the get element is the cookie name to look up.
			String name = opt.getText("/cookie/get", false);
			IURRepresentation operand = aHelper.getOperand(MultiPartAspect.class);
			MultiPartAspect multipart = (MultiPartAspect) operand.getAspect(MultiPartAspect.class);
			// The result depends on the operand, so it is invalidated when the multipart input
			// changes.
			DependencyMeta dm = new DependencyMeta(operand, 4);
			IAspectCookie cookie = getCookie(name, multipart);
			result = new MonoRepresentationImpl(dm, cookie);
		}
		return result;
	}
	/**
	 * Scans parts in order and returns the first cookie whose name equals the given one, or null
	 * if none match; parts without a cookie aspect are skipped.
	 */
	public static IAspectCookie getCookie(String name, MultiPartAspect multipart) {
		IURRepresentation[] parts = multipart.getParts();
		IAspectCookie result = null;
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].hasAspect(IAspectCookie.class)) {
				IAspectCookie ck = (IAspectCookie) parts[i].getAspect(IAspectCookie.class);
				if (ck.getCookie().getName().equals(name)) {
					result = ck;
					break;
				}
			}
		}
		return result;
	}
}
