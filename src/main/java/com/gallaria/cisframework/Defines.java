package com.gallaria.cisframework;

public class Defines {
	/** The message categories; each protocol's messages carry its category as their tag. */
	public enum ProtocolCategory {
		SMS, IAP, Login
	}

	public enum APICommonError {
		Unknown(-1), NetworkError(-2);

		private final int value;

		APICommonError(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}
}
