// Stand-in for the UC game SDK (see cn.uc.gamesdk.UCGameSdk): a call before a successful init.
package cn.gundam.sdk.shell.exception;

public class AliNotInitException extends Exception {
	public AliNotInitException() {
		super("the SDK is not initialized");
	}
}
