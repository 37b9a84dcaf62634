package com.vk.sdk.api;

import org.junit.Test;

/**
 * Runs VK requests through VKSyncRequestUtil as the game would, and prints what the listener got.
 */
public class VKSyncRequestExample {

	static class PrintingListener implements VKRequest.IVKRequestListener {
		public void onComplete(VKResponse response) {
			System.out.println("onComplete: response to " + response.request.methodName);
		}

		public void onError(VKError error) {
			System.out.println("onError: " + error.errorMessage);
		}
	}

	@Test
	public void run() {
		VKSyncRequestUtil.executeSyncWithListener(new VKRequest("users.get"), new PrintingListener());
		System.out.println("returned after users.get");
		VKSyncRequestUtil.executeSyncWithListener(new VKRequest(""), new PrintingListener());
		System.out.println("returned after the empty request");
	}
}
