/*
 * Stand-in for the AIHelp SDK's acknowledgment of an event (an AAR the build cannot use); the app
 * never answers one.
 */
package net.aihelp.event;

public interface Acknowledgment {
}
