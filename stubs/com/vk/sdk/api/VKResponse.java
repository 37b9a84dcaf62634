package com.vk.sdk.api;

/**
 * Stand-in for the VK SDK's response, which the game supplies: it names its request.
 */
public class VKResponse {
	public final VKRequest request;

	VKResponse(VKRequest request) {
		this.request = request;
	}
}
