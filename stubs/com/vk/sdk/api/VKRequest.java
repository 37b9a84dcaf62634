package com.vk.sdk.api;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the VK SDK's request, which the game supplies; VK's API servers are not reached.
 * A request answers on a thread of its own: onError when it names no method, else onComplete
 * with a response that names the request. The answer comes on that thread after
 * setUseLooperForCallListener(false), else on the main looper.
 */
public class VKRequest {

	public interface IVKRequestListener {
		void onComplete(VKResponse response);
		void onError(VKError error);
	}

	public abstract static class VKRequestListener {
		public abstract void onComplete(VKResponse response);
		public abstract void onError(VKError error);
	}

	public final String methodName;
	private boolean useLooperForCallListener = true;

	public VKRequest(String methodName) {
		this.methodName = methodName;
	}

	public void setUseLooperForCallListener(boolean useLooper) {
		useLooperForCallListener = useLooper;
	}

	public void executeWithListener(final VKRequestListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Runnable answer = new Runnable() {
					@Override
					public void run() {
						if (methodName == null || methodName.isEmpty())
							listener.onError(new VKError(VKRequest.this, "no method name"));
						else
							listener.onComplete(new VKResponse(VKRequest.this));
					}
				};
				if (useLooperForCallListener)
					new Handler(Looper.getMainLooper()).post(answer);
				else
					answer.run();
			}
		}, "VKRequest " + methodName).start();
	}
}
