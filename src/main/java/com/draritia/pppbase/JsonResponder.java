/*
 * Holds the callback interfaces used by asynchronous requests, and static helpers that call a
 * callback only when it is non-null, so a caller can pass null to ignore the result.
 */
package com.draritia.pppbase;

/**
 * Callback types for requests, and helpers that call a callback only when one is given.
 */
final class JsonResponder {
	private JsonResponder() {}

	interface JsonCallback {
		void onResponse(String result, int statusCode, String error);
	}

	interface MessageCallback {
		void onMessage(Boolean success, String message);
	}

	interface BooleanCallback {
		void onResult(Boolean value);
	}

	static void respond(JsonCallback callback, String result, int statusCode, String error) {
		if (callback != null)
			callback.onResponse(result, statusCode, error);
	}

	/**
	 * The boolean is boxed into the Boolean the callback takes, so success is never null here.
	 */
	static void respond(MessageCallback callback, boolean success, String message) {
		if (callback != null)
			callback.onMessage(success, message);
	}

	static void respondBoolean(BooleanCallback callback, boolean value) {
		if (callback != null)
			callback.onResult(value);
	}
}
