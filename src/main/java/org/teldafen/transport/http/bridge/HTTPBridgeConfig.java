/*
 * Parses a config document into an ordered list of zones and finds the first zone that matches a
 * URL; the class is also its own aspect, so a representation can carry it directly.
 */
package org.teldafen.transport.http.bridge;

import java.util.ArrayList;

import org.teldafen.transport.http.aspect.IAspectHTTPBridgeConfig;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The bridge's zones, in the order of the config document */
public class HTTPBridgeConfig implements IAspectHTTPBridgeConfig {
	private ArrayList mZones = new ArrayList();

	/** reads each zone element of the document */
	public HTTPBridgeConfig(Document aConfig) {
		// getElementsByTagName finds zone elements at any depth in document order, so an earlier
		// zone shadows a later one that also matches.
		NodeList zones = aConfig.getElementsByTagName("zone");
		for (int i = 0; i < zones.getLength(); i++) {
			mZones.add(new HTTPBridgeZone((Element) zones.item(i)));
		}
	}
	public HTTPBridgeConfig getHTTPBridgeConfig() {
		return this;
	}
	/** the first zone whose pattern matches the raw URL, or null */
	public HTTPBridgeZone getZone(String aURL) {
		for (int i = 0; i < mZones.size(); i++) {
			HTTPBridgeZone zone = (HTTPBridgeZone) mZones.get(i);
			if (zone.matches(aURL)) {
				return zone;
			}
		}
		return null;
	}
}
