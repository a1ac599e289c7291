/*
 * Serialises name-value pairs into an nvp XML string once, at construction, and stores it as UTF-8
 * text through StringAspect; create wraps it in a single-aspect representation.
 */
package org.teldafen.netkernel.layer1.representation;

import com.ten60.netkernel.urii.IURMeta;
import com.ten60.netkernel.urii.IURRepresentation;

/** Name value pairs, readable as &lt;nvp&gt;&lt;name&gt;value&lt;/name&gt;...&lt;/nvp&gt; */
public class NVPAspect extends StringAspect {
	private NVPAspect(NVPImpl aNVP) {
		super(toXML(aNVP));
	}

	public static IURRepresentation create(IURMeta aMeta, NVPImpl aNVP) {
		return new MonoRepresentationImpl(aMeta, new NVPAspect(aNVP));
	}
	private static String toXML(NVPImpl aNVP) {
		StringBuffer sb = new StringBuffer("<nvp>");
		for (int i = 0; i < aNVP.size(); i++) {
			// & is replaced first so the entities added after it are not escaped again, and a null
			// value gives an empty element; the pair a, x<y becomes <a>x&lt;y</a>.
			String value = aNVP.getValue(i) == null ? "" : aNVP.getValue(i).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
			sb.append("<" + aNVP.getName(i) + ">" + value + "</" + aNVP.getName(i) + ">");
		}
		return sb.append("</nvp>").toString();
	}
}
