package com.vk.sdk.api;

/**
 * Stand-in for the VK SDK's error, which the game supplies: it names its request and the reason.
 */
public class VKError {
	public final VKRequest request;
	public final String errorMessage;

	VKError(VKRequest request, String errorMessage) {
		this.request = request;
		this.errorMessage = errorMessage;
	}
}
