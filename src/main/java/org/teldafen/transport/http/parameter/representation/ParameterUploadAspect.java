/*
 * Turns one part of a parsed multipart request into a single-aspect representation holding all of
 * that part's bytes, read into memory at once.
 */
package org.teldafen.transport.http.parameter.representation;

import com.ten60.netkernel.urii.IURMeta;
import com.ten60.netkernel.urii.IURRepresentation;

import java.io.IOException;

import org.teldafen.netkernel.layer1.representation.ByteArrayAspect;
import org.teldafen.netkernel.layer1.representation.MonoRepresentationImpl;
import org.teldafen.transport.http.util.MultiPartRequest;

/** The bytes of an uploaded file */
public class ParameterUploadAspect {
	public static IURRepresentation create(IURMeta aMeta, MultiPartRequest aRequest, String aName, String aFilename) throws IOException {
		// aName must be one of aRequest's part names, and any read error surfaces as the
		// IOException.
		return new MonoRepresentationImpl(aMeta, new ByteArrayAspect(aRequest.getInputStream(aName).readAllBytes()));
	}
}
