/*
 * Answers a bridge's questions about one zone element by reading its child elements on every call;
 * only the match pattern is compiled once, at construction. The flags depend on an element being
 * present, not on its content.
 */
package org.teldafen.transport.http.bridge;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * How the bridge treats the URLs that its match pattern matches. A flag is on when its element is
 * present; maximumEntitySize, exceptionURI and SOAPConfig hold text, header one name each.
 */
public class HTTPBridgeZone {
	private Element mZone;
	private Pattern mMatch;

	HTTPBridgeZone(Element aZone) {
		mZone = aZone;
		// A zone without a match element fails here, since a null pattern cannot be compiled.
		mMatch = Pattern.compile(getText("match"));
	}
	boolean matches(String aURL) {
		return mMatch.matcher(aURL).matches();
	}
	public boolean shouldPassMethod() {
		return has("passMethod");
	}
	public boolean shouldProcessQueries() {
		return has("processQueries");
	}
	public boolean shouldPassCookies() {
		return has("passCookies");
	}
	public boolean shouldPassRequestURL() {
		return has("passRequestURL");
	}
	public boolean shouldPassRemoteHost() {
		return has("passRemoteHost");
	}
	public boolean shouldPassByURI() {
		return has("passByURI");
	}
	public boolean isSOAPMode() {
		return has("SOAPMode");
	}
	/** the names of the headers to pass */
	public List getHeaders() {
		// Searches at any depth under the zone, so header elements inside nested elements also
		// count.
		NodeList headers = mZone.getElementsByTagName("header");
		ArrayList result = new ArrayList(headers.getLength());
		for (int i = 0; i < headers.getLength(); i++) {
			result.add(headers.item(i).getTextContent().trim());
		}
		return result;
	}
	/** the largest request body accepted, or 0 for no limit */
	public int getMaximumEntitySize() {
		// The text is trimmed before parsing, so <maximumEntitySize> 1024 </maximumEntitySize>
		// gives 1024, and non-numeric text throws NumberFormatException.
		return has("maximumEntitySize") ? Integer.parseInt(getText("maximumEntitySize")) : 0;
	}
	public String getExceptionURI() {
		return getText("exceptionURI");
	}
	public String getSOAPConfig() {
		return getText("SOAPConfig");
	}

	private boolean has(String aName) {
		// Presence alone counts, so an empty <passMethod/> turns the flag on.
		return mZone.getElementsByTagName(aName).getLength() > 0;
	}
	private String getText(String aName) {
		// Only the first element of that name is read, trimmed; when there is none, the result is
		// null.
		return has(aName) ? mZone.getElementsByTagName(aName).item(0).getTextContent().trim() : null;
	}
}
