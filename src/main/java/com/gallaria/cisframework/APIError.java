package com.gallaria.cisframework;

/** An error as Unity receives it: the result code, a message and the provider's own code. */
public class APIError {
	public int code;
	public String message;
	public int sdkCode;

	public static APIError create(int code, String message, int sdkCode) {
		APIError error = new APIError();
		error.code = code;
		error.message = message;
		error.sdkCode = sdkCode;
		return error;
	}
}
