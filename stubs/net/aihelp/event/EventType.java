/*
 * Stand-in for the AIHelp SDK's event types (an AAR the build cannot use).
 */
package net.aihelp.event;

public enum EventType {
    INITIALIZATION, URL_CLICK, USER_LOGIN
}
