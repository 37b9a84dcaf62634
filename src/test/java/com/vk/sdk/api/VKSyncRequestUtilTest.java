/*
 * Checks that VKSyncRequestUtil.executeSyncWithListener blocks until the listener has finished,
 * whether the request succeeds, fails or the listener throws.
 */
package com.vk.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class VKSyncRequestUtilTest {

	/**
	 * Sleeps 200 ms before storing the result, so a call that returned as soon as the callback
	 * began would still find the fields null at the asserts.
	 */
	static class SlowListener implements VKRequest.IVKRequestListener {
		volatile VKResponse response;
		volatile VKError error;

		public void onComplete(VKResponse response) {
			pause();
			this.response = response;
		}

		public void onError(VKError error) {
			pause();
			this.error = error;
		}

		private static void pause() {
			try { Thread.sleep(200); } catch (InterruptedException e) { }
		}
	}

	@Test
	public void returnsOnlyAfterOnComplete() {
		SlowListener listener = new SlowListener();

		VKSyncRequestUtil.executeSyncWithListener(new VKRequest("users.get"), listener);

		assertEquals("users.get", listener.response.request.methodName);
		assertNull(listener.error);
	}

	@Test
	public void passesOnErrorOn() {
		SlowListener listener = new SlowListener();

		// A request with no method name makes VKRequest call onError.
		VKSyncRequestUtil.executeSyncWithListener(new VKRequest(""), listener);

		assertNotNull(listener.error);
		assertNull(listener.response);
	}

	/**
	 * The 5000 ms timeout ends the run if the listener's exception leaves the caller waiting. The
	 * expected type shows the exception reaches the caller.
	 */
	@Test(timeout = 5000, expected = IllegalStateException.class)
	public void passesTheListenersExceptionOnToTheCaller() {
		VKSyncRequestUtil.executeSyncWithListener(new VKRequest("users.get"), new SlowListener() {
			@Override
			public void onComplete(VKResponse response) {
				throw new IllegalStateException("listener failed");
			}
		});
	}
}
