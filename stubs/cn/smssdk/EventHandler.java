// Stand-in for the SMS code service (see SMSSDK): receives its events.
package cn.smssdk;

public abstract class EventHandler {
	public abstract void afterEvent(int event, int result, Object data);
}
