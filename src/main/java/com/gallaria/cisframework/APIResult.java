package com.gallaria.cisframework;

/** The answer to a request: success with its data, or an error that may carry data too. */
public class APIResult<T> {
	public boolean success;
	public T data;
	public APIError error;

	public static <T> APIResult<T> Success(T data) {
		APIResult<T> result = new APIResult<>();
		result.success = true;
		result.data = data;
		return result;
	}

	public static <T> APIResult<T> Error(APIError error, T data) {
		APIResult<T> result = new APIResult<>();
		result.error = error;
		result.data = data;
		return result;
	}

	public static <T> APIResult<T> Error(APIError error) {
		return Error(error, null);
	}

	public static <T> APIResult<T> Error(int code, String message, int sdkCode) {
		return Error(APIError.create(code, message, sdkCode), null);
	}
}
