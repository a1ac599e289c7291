/*
 * Turns the text of the operator into a redirect representation whose target is that text, tagged
 * with dependency metadata.
 */
package org.teldafen.transport.http.request.accessor;

import com.ten60.netkernel.urii.IURRepresentation;

import org.teldafen.netkernel.xml.xahelper.XAHelper;
import org.teldafen.netkernel.xml.xahelper.XAccessor;
import org.teldafen.transport.http.request.representation.RedirectRequestAspect;

public class HTTPRedirectAccessor extends XAccessor {

	public HTTPRedirectAccessor() {
		super();
		declareArgument("operator", true, true);
		declareThreadSafe();
	}

	protected IURRepresentation source(XAHelper aHelper) throws Throwable {
		// The whole text content of the operator is taken as the target URI.
		String uri = aHelper.getOperator().getXDA().getText("./text()", true);
		return RedirectRequestAspect.create(aHelper.getDependencyMeta("http/redirect", 1), uri);
	}
}
