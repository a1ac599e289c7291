// Stand-in for the host kernel's scheduler: it maps URIs to accessors by regular expression,
// applies rewrite rules, serves file: and data: URIs itself and runs every request on the
// caller's thread. It is not the host kernel; it does the host's part plainly.
package com.ten60.netkernel.scheduler;

import com.ten60.netkernel.container.Container;
import com.ten60.netkernel.urii.IURAccessor;
import com.ten60.netkernel.urii.IURAspect;
import com.ten60.netkernel.urii.IURRepresentation;
import com.ten60.netkernel.urii.URIdentifier;
import com.ten60.netkernel.urii.URMeta;
import com.ten60.netkernel.urii.URRepresentation;
import com.ten60.netkernel.urii.aspect.IAspectReadableBinaryStream;
import com.ten60.netkernel.urii.aspect.NetKernelExceptionAspect;
import com.ten60.netkernel.urrequest.URRequest;
import com.ten60.netkernel.urrequest.URResult;
import com.ten60.netkernel.util.NetKernelException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/** Issues requests to accessors and hands their results back */
public class Scheduler {
	public static final URIdentifier URI = new URIdentifier("system:scheduler");

	private Container mContainer;
	private ArrayList mMappings = new ArrayList();
	private ArrayList mRewrites = new ArrayList();
	private ArrayList mTransreptors = new ArrayList();
	/** rewritten request to the request it was rewritten from */
	private Map mForwards = Collections.synchronizedMap(new IdentityHashMap());
	/** request issued by requestSynch to the slot that receives its result and whether it failed */
	private Map mWaiting = Collections.synchronizedMap(new IdentityHashMap());

	public Scheduler(Container aContainer) {
		mContainer = aContainer;
		aContainer.addComponent(URI, this);
	}
	/** URIs that match the regular expression go to the accessor */
	public void map(String aRegex, IURAccessor aAccessor) {
		mMappings.add(new Object[] { Pattern.compile(aRegex), aAccessor });
		aAccessor.setContainer(mContainer);
	}
	/** URIs that match the regular expression are first turned into the replacement */
	public void rewrite(String aRegex, String aReplacement) {
		mRewrites.add(new Object[] { Pattern.compile(aRegex), aReplacement });
	}
	public void addTransreptor(ITransreptor aTransreptor) {
		mTransreptors.add(aTransreptor);
	}

	public void requestAsync(URRequest aRequest) {
		URRequest request = aRequest;
		String uri = aRequest.getURI().toString();
		for (int i = 0; i < mRewrites.size(); i++) {
			Object[] rule = (Object[]) mRewrites.get(i);
			if (((Pattern) rule[0]).matcher(uri).matches()) {
				uri = ((Pattern) rule[0]).matcher(uri).replaceFirst((String) rule[1]);
				// the parent keeps the arguments attached to the original request reachable
				request = new URRequest(new URIdentifier(uri), aRequest.getRequestor(), aRequest.getSession(), aRequest.getModule(), aRequest.getType(), aRequest.getArgument(), aRequest, aRequest.getAspectClass());
				mForwards.put(request, aRequest);
				break;
			}
		}
		try {
			if (uri.startsWith("file:") || uri.startsWith("data:")) {
				receiveAsyncResult(new URResult(request, source(uri)));
				return;
			}
			IURAccessor accessor = null;
			for (int i = 0; i < mMappings.size() && accessor == null; i++) {
				Object[] mapping = (Object[]) mMappings.get(i);
				if (((Pattern) mapping[0]).matcher(uri).matches()) {
					accessor = (IURAccessor) mapping[1];
				}
			}
			if (accessor == null) {
				throw new NetKernelException("com.ten60.netkernel.scheduler.NoAccessorFoundException", uri);
			}
			accessor.requestAsync(request);
		}
		catch (NetKernelException e) {
			receiveAsyncException(new URResult(request, NetKernelExceptionAspect.create(e)));
		}
	}

	/** issues the request and waits for its result; a failure is thrown */
	public URResult requestSynch(URRequest aRequest) throws NetKernelException {
		Object[] slot = new Object[2];
		mWaiting.put(aRequest, slot);
		try {
			requestAsync(aRequest);
			synchronized (slot) {
				while (slot[0] == null) {
					slot.wait();
				}
			}
		}
		catch (InterruptedException e) {
			NetKernelException nke = new NetKernelException("Request interrupted", aRequest.getURI().toString());
			nke.addCause(e);
			throw nke;
		}
		finally {
			mWaiting.remove(aRequest);
		}
		URResult result = (URResult) slot[0];
		if (slot[1] == Boolean.TRUE) {
			NetKernelException nke = new NetKernelException("Request failed", aRequest.getURI().toString());
			nke.addCause((Throwable) ((NetKernelExceptionAspect) result.getResource().getAspect(NetKernelExceptionAspect.class)).getXMLException());
			throw nke;
		}
		return result;
	}

	/** an accessor's answer; converted first when it lacks the aspect its request asked for (IURAspect asks for any) */
	public void receiveAsyncResult(URResult aResult) {
		URRequest request = aResult.getRequest();
		IURRepresentation representation = aResult.getResource();
		Class aspectClass = request.getAspectClass();
		if (aspectClass != null && aspectClass != IURAspect.class && !representation.hasAspect(aspectClass)) {
			try {
				representation = transrepresent(representation, aspectClass);
			}
			catch (NetKernelException e) {
				receiveAsyncException(new URResult(request, NetKernelExceptionAspect.create(e)));
				return;
			}
		}
		deliver(new URResult(original(request), representation), false);
	}
	public void receiveAsyncException(URResult aResult) {
		deliver(new URResult(original(aResult.getRequest()), aResult.getResource()), true);
	}

	public IURRepresentation transrepresent(IURRepresentation aFrom, Class aTo) throws NetKernelException {
		for (int i = 0; i < mTransreptors.size(); i++) {
			ITransreptor transreptor = (ITransreptor) mTransreptors.get(i);
			if (transreptor.supports(aFrom, aTo)) {
				try {
					return transreptor.transrepresent(aFrom, aTo);
				}
				catch (Exception e) {
					NetKernelException nke = new NetKernelException("Transrepresentation failed", aTo.getName());
					nke.addCause(e);
					throw nke;
				}
			}
		}
		throw new NetKernelException("No transreptor found", aTo.getName());
	}

	private URRequest original(URRequest aRequest) {
		URRequest from = (URRequest) mForwards.remove(aRequest);
		return from == null ? aRequest : original(from);
	}

	/** hands the result to a waiting requestSynch, else to the requestor */
	private void deliver(URResult aResult, boolean aFailed) {
		Object[] slot = (Object[]) mWaiting.get(aResult.getRequest());
		if (slot != null) {
			synchronized (slot) {
				slot[1] = Boolean.valueOf(aFailed);
				slot[0] = aResult;
				slot.notifyAll();
			}
		}
		else if (aResult.getRequest().getRequestor() != null) {
			if (aFailed) {
				aResult.getRequest().getRequestor().receiveAsyncException(aResult);
			}
			else {
				aResult.getRequest().getRequestor().receiveAsyncResult(aResult);
			}
		}
	}

	/** a file from disk, or the percent-encoded text of a data: URI */
	private IURRepresentation source(String aURI) throws NetKernelException {
		try {
			String mimeType;
			byte[] bytes;
			if (aURI.startsWith("data:")) {
				int comma = aURI.indexOf(',');
				mimeType = aURI.substring(5, comma);
				bytes = URLDecoder.decode(aURI.substring(comma + 1).replace("+", "%2B"), StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8);
			}
			else {
				File file = new File(new java.net.URI(aURI));
				bytes = Files.readAllBytes(file.toPath());
				mimeType = URLConnection.guessContentTypeFromName(file.getName());
			}
			return new URRepresentation(new URMeta(mimeType, System.currentTimeMillis(), 1, 0), new IURAspect[] { new BytesAspect(bytes) });
		}
		catch (Exception e) {
			NetKernelException nke = new NetKernelException("Error sourcing resource", aURI);
			nke.addCause(e);
			throw nke;
		}
	}

	/** the bytes of a resource the scheduler serves */
	private static class BytesAspect implements IAspectReadableBinaryStream {
		private byte[] mBytes;

		BytesAspect(byte[] aBytes) {
			mBytes = aBytes;
		}
		public int getContentLength() {
			return mBytes.length;
		}
		public InputStream getInputStream() {
			return new ByteArrayInputStream(mBytes);
		}
		public void write(OutputStream aStream) throws IOException {
			aStream.write(mBytes);
			aStream.flush();
		}
	}
}
