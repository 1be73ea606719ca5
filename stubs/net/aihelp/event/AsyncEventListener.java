/*
 * Stand-in for the AIHelp SDK's event listener (an AAR the build cannot use): the event's data as
 * JSON.
 */
package net.aihelp.event;

public interface AsyncEventListener {
    void onAsyncEventReceived(String data, Acknowledgment ack);
}
