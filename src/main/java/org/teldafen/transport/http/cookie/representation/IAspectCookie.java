/*
 * Lets a kernel representation carry one servlet Cookie, read back through getCookie.
 */
package org.teldafen.transport.http.cookie.representation;

import com.ten60.netkernel.urii.IURAspect;

import javax.servlet.http.Cookie;

/** Aspect which provides an HTTP cookie */
public interface IAspectCookie extends IURAspect {
	public Cookie getCookie();
}
