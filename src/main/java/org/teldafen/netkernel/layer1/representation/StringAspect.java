/*
 * Stores a string's UTF-8 bytes, so getContentLength counts bytes, not characters.
 */
package org.teldafen.netkernel.layer1.representation;

import java.nio.charset.StandardCharsets;

/** Text held as its UTF-8 bytes */
public class StringAspect extends ByteArrayAspect {
	public StringAspect(String aString) {
		super(aString.getBytes(StandardCharsets.UTF_8));
	}
}
