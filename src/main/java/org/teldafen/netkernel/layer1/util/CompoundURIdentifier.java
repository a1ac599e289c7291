/*
 * Splits a URI on + into a base and name@value arguments and decodes the values; it can add
 * arguments and rebuild the URI with the values encoded again. Arguments keep their order, and a
 * name may appear more than once.
 */
package org.teldafen.netkernel.layer1.util;

import com.ten60.netkernel.urii.URIdentifier;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * A URI of the form base+name@value+name@value. Values are percent-encoded, so that +, @, % and
 * spaces inside a value survive; a piece with no @ stays part of the base.
 */
public class CompoundURIdentifier {
	private String mBase;
	private ArrayList mNames = new ArrayList();
	private ArrayList mValues = new ArrayList();

	public CompoundURIdentifier(URIdentifier aURI) {
		// The -1 limit keeps empty trailing pieces. For example, a:b+x@1+c gives the base a:b+c
		// and the argument x=1, and a URI ending in + keeps that + in its base.
		String[] pieces = aURI.toString().split("\\+", -1);
		mBase = pieces[0];
		for (int i = 1; i < pieces.length; i++) {
			int at = pieces[i].indexOf('@');
			if (at < 0) {
				mBase += "+" + pieces[i];
			}
			else {
				mNames.add(pieces[i].substring(0, at));
				// Only the first @ splits, so the value part may contain further @ characters.
				mValues.add(URLDecoder.decode(pieces[i].substring(at + 1), StandardCharsets.UTF_8));
			}
		}
	}
	/** the decoded value of the first argument of that name, or null */
	public String get(String aName) {
		int index = mNames.indexOf(aName);
		return index < 0 ? null : (String) mValues.get(index);
	}
	public void addArg(String aName, String aValue) {
		mNames.add(aName);
		// The value is stored raw and is encoded only when toURI runs, which matches what get
		// returns for parsed values.
		mValues.add(aValue);
	}
	public URIdentifier toURI() {
		StringBuffer sb = new StringBuffer(mBase);
		for (int i = 0; i < mNames.size(); i++) {
			sb.append("+" + mNames.get(i) + "@" + encode((String) mValues.get(i)));
		}
		return new URIdentifier(sb.toString());
	}
	/** percent-encodes a value, a space as %20 */
	public static String encode(String aValue) {
		// URLEncoder writes a space as +, which would split the argument when it is parsed again,
		// so the + becomes %20: a b becomes a%20b.
		return URLEncoder.encode(aValue, StandardCharsets.UTF_8).replace("+", "%20");
	}
}
