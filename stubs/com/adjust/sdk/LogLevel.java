/*
 * Stand-in for the Adjust SDK's log levels (an AAR no registry here serves); the app names only
 * the type.
 */
package com.adjust.sdk;

public enum LogLevel {
}
