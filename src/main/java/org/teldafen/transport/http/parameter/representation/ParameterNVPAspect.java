/*
 * Copies every parameter of a Jetty request into an NVPImpl, name by name, and wraps it as a
 * representation with the given meta through NVPAspect.create.
 */
package org.teldafen.transport.http.parameter.representation;

import com.ten60.netkernel.urii.IURMeta;
import com.ten60.netkernel.urii.IURRepresentation;

import java.util.Iterator;
import java.util.List;

import org.mortbay.http.HttpRequest;
import org.teldafen.netkernel.layer1.representation.NVPAspect;
import org.teldafen.netkernel.layer1.representation.NVPImpl;

/** A Jetty request's parameters as an NVPAspect */
public class ParameterNVPAspect {
	public static IURRepresentation create(IURMeta aMeta, HttpRequest aRequest) {
		NVPImpl nvp = new NVPImpl();
		Iterator names = aRequest.getParameterNames().iterator();
		while (names.hasNext()) {
			String name = (String) names.next();
			List values = aRequest.getParameterValues(name);
			// Each value of a repeated parameter becomes its own pair, so a=1&a=2 adds a twice, in
			// the order the request lists the values.
			for (int i = 0; i < values.size(); i++) {
				nvp.addNVP(name, (String) values.get(i));
			}
		}
		return NVPAspect.create(aMeta, nvp);
	}
}
