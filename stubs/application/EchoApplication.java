// Stand-in for the user's application that the bridges forward to. It is not a real application:
// for any URI it is given it answers text/plain listing that URI and each of its arguments, with
// the argument's URI and content. It can also serve as a zone's exception handler.
package application;

import com.ten60.netkernel.urii.IURAspect;
import com.ten60.netkernel.urii.IURRepresentation;
import com.ten60.netkernel.urii.URIdentifier;
import com.ten60.netkernel.urii.aspect.IAspectBinaryStream;
import com.ten60.netkernel.urii.aspect.NetKernelExceptionAspect;
import com.ten60.netkernel.urrequest.URRequest;
import com.ten60.netkernel.urrequest.URResult;
import com.ten60.netkernel.util.NetKernelException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.Cookie;

import org.teldafen.netkernel.layer1.accessor.AccessorImpl;
import org.teldafen.netkernel.layer1.meta.ActiveAccessorMeta;
import org.teldafen.netkernel.layer1.meta.AlwaysExpiredMeta;
import org.teldafen.netkernel.layer1.representation.IAspectMultipart;
import org.teldafen.netkernel.layer1.representation.MonoRepresentationImpl;
import org.teldafen.netkernel.layer1.representation.StringAspect;
import org.teldafen.netkernel.layer1.util.CompoundURIdentifier;
import org.teldafen.transport.http.cookie.representation.IAspectCookie;

/** Answers a listing of the request's URI and arguments */
public class EchoApplication extends AccessorImpl {
	public EchoApplication() {
		super(new ActiveAccessorMeta(1, true));
	}

	public void requestAsync(URRequest aRequest) {
		try {
			String uri = aRequest.getURI().toString();
			CompoundURIdentifier curi = new CompoundURIdentifier(aRequest.getURI());
			String[] pieces = uri.split("\\+");
			StringBuffer sb = new StringBuffer("uri: " + pieces[0] + "\n");
			for (int i = 1; i < pieces.length; i++) {
				if (pieces[i].indexOf('@') > 0) {
					String name = pieces[i].substring(0, pieces[i].indexOf('@'));
					String value = curi.get(name);
					sb.append(name + ": " + value + "\n");
					IURRepresentation argument = aRequest.getArg(new URIdentifier(value));
					if (argument == null && value.startsWith("data:")) {
						argument = getResource(new URIdentifier(value), IURAspect.class, aRequest);
					}
					if (argument != null) {
						sb.append(content(argument) + "\n");
					}
				}
			}
			IURRepresentation result = new MonoRepresentationImpl(new AlwaysExpiredMeta("text/plain", 1), new StringAspect(sb.toString()));
			getScheduler().receiveAsyncResult(new URResult(aRequest, result));
		}
		catch (Exception e) {
			NetKernelException nke = new NetKernelException("Application failed");
			nke.addCause(e);
			getScheduler().receiveAsyncException(new URResult(aRequest, NetKernelExceptionAspect.create(nke)));
		}
	}

	/** the bytes of a binary stream, or each part's cookie as name=value */
	private static String content(IURRepresentation aArgument) throws Exception {
		StringBuffer sb = new StringBuffer("  [" + aArgument.getMeta().getMimeType() + "] ");
		if (aArgument.hasAspect(IAspectMultipart.class)) {
			IURRepresentation[] parts = ((IAspectMultipart) aArgument.getAspect(IAspectMultipart.class)).getParts();
			for (int i = 0; i < parts.length; i++) {
				if (parts[i].hasAspect(IAspectCookie.class)) {
					Cookie cookie = ((IAspectCookie) parts[i].getAspect(IAspectCookie.class)).getCookie();
					sb.append(cookie.getName() + "=" + cookie.getValue() + " ");
				}
			}
		}
		else if (aArgument.hasAspect(IAspectBinaryStream.class)) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			((IAspectBinaryStream) aArgument.getAspect(IAspectBinaryStream.class)).write(baos);
			sb.append(new String(baos.toByteArray(), StandardCharsets.UTF_8));
		}
		return sb.toString();
	}
}
