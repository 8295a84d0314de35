// Stand-in for the UC game SDK (see cn.uc.gamesdk.UCGameSdk): a call without an activity.
package cn.gundam.sdk.shell.exception;

public class AliLackActivityException extends Exception {
	public AliLackActivityException() {
		super("an activity is needed");
	}
}
