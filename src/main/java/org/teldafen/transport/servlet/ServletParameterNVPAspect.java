/*
 * Servlet-side twin of ParameterNVPAspect: walks the parameter names of an HttpServletRequest and
 * adds one name/value pair per value before wrapping the NVPImpl with the given meta.
 */
package org.teldafen.transport.servlet;

import com.ten60.netkernel.urii.IURMeta;
import com.ten60.netkernel.urii.IURRepresentation;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import org.teldafen.netkernel.layer1.representation.NVPAspect;
import org.teldafen.netkernel.layer1.representation.NVPImpl;

/** A servlet request's parameters as an NVPAspect */
public class ServletParameterNVPAspect {
	public static IURRepresentation create(IURMeta aMeta, HttpServletRequest aRequest) {
		NVPImpl nvp = new NVPImpl();
		Enumeration names = aRequest.getParameterNames();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			// In the servlet API a name listed by getParameterNames has at least one value, so
			// this array is not null, and a repeated parameter such as a=1&a=2 adds two pairs.
			String[] values = aRequest.getParameterValues(name);
			for (int i = 0; i < values.length; i++) {
				nvp.addNVP(name, values[i]);
			}
		}
		return NVPAspect.create(aMeta, nvp);
	}
}
