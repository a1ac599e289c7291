/*
 * Wraps a servlet Cookie as an aspect and, through create, as a single-aspect representation with
 * an always-expired meta, no mime type and zero cost.
 */
package org.teldafen.transport.http.cookie.representation;

import com.ten60.netkernel.urii.IURRepresentation;

import javax.servlet.http.Cookie;

import org.teldafen.netkernel.layer1.meta.AlwaysExpiredMeta;
import org.teldafen.netkernel.layer1.representation.MonoRepresentationImpl;

public class CookieAspect implements IAspectCookie {
	private Cookie mCookie;

	private CookieAspect(Cookie aCookie) {
		mCookie = aCookie;
	}
	public Cookie getCookie() {
		return mCookie;
	}

	public static IURRepresentation create(Cookie aCookie) {
		return new MonoRepresentationImpl(new AlwaysExpiredMeta(null, 0), new CookieAspect(aCookie));
	}
}
