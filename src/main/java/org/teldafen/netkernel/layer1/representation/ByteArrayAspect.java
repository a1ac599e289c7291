/*
 * Holds a byte array in memory and serves it either as a fresh stream or by writing it whole to a
 * given stream; the encoding is only recorded, for callers to read.
 */
package org.teldafen.netkernel.layer1.representation;

import com.ten60.netkernel.urii.aspect.IAspectReadableBinaryStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Bytes held in memory */
public class ByteArrayAspect implements IAspectReadableBinaryStream {
	private byte[] mBytes;
	private String mEncoding;

	public ByteArrayAspect(ByteArrayOutputStream aStream) {
		this(aStream, null);
	}
	/** the encoding names the character set of text content, or is null */
	public ByteArrayAspect(ByteArrayOutputStream aStream, String aEncoding) {
		// The stream's contents are copied out at this moment, so later writes to that stream are
		// not seen.
		this(aStream.toByteArray());
		mEncoding = aEncoding;
	}
	public ByteArrayAspect(byte[] aBytes) {
		mBytes = aBytes;
	}
	public String getEncoding() {
		return mEncoding;
	}
	public int getContentLength() {
		return mBytes.length;
	}
	public InputStream getInputStream() {
		// Each call gives a new stream at position 0, so the content can be read any number of
		// times.
		return new ByteArrayInputStream(mBytes);
	}
	public void write(OutputStream aStream) throws IOException {
		aStream.write(mBytes);
		// Flushes so the whole content reaches the target before the method returns.
		aStream.flush();
	}
}
