/*
 * Holds one redirect target URI and serves it both as that target and as a UTF-8 byte stream;
 * create is the only way to build one, wrapping it in a representation.
 */
package org.teldafen.transport.http.request.representation;

import com.ten60.netkernel.urii.IURMeta;
import com.ten60.netkernel.urii.IURRepresentation;
import com.ten60.netkernel.urii.aspect.IAspectReadableBinaryStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.teldafen.netkernel.layer1.representation.MonoRepresentationImpl;

public class RedirectRequestAspect implements IAspectRedirectRequest, IAspectReadableBinaryStream {
	private String mURI;
	private RedirectRequestAspect(String aURI) {
		mURI = aURI;
	}

	public static IURRepresentation create(IURMeta aMeta,String aURI) {
		return new MonoRepresentationImpl(aMeta, new RedirectRequestAspect(aURI));
	}
	public String getURI() {
		return mURI;
	}
	/**
	 * Counts UTF-8 bytes, not characters, so it matches what getInputStream and write emit; "/é"
	 * gives 3.
	 */
	public int getContentLength() {
		return mURI.getBytes(StandardCharsets.UTF_8).length;
	}
	public String getEncoding() {
		return "UTF-8";
	}
	/**
	 * A new stream is built on each call, so the content can be read more than once.
	 */
	public InputStream getInputStream() throws IOException {
		return new ByteArrayInputStream(mURI.getBytes(StandardCharsets.UTF_8));
	}
	/**
	 * Flushes but does not close the stream, which stays with the caller.
	 */
	public void write(OutputStream aStream) throws IOException {
		aStream.write(mURI.getBytes(StandardCharsets.UTF_8));
		aStream.flush();
	}
}
