// Stand-in for the UC game SDK (see cn.uc.gamesdk.UCGameSdk): its events reach a receiver's
// methods marked @Subscribe.
package cn.gundam.sdk.shell.even;

public abstract class SDKEventReceiver {
}
