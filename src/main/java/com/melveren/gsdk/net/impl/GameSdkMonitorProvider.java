package com.melveren.gsdk.net.impl;

/**
 * Receives the engine's monitor events, which it sends through GameSdkContext.onSendAppMonitorEvent.
 */
public abstract class GameSdkMonitorProvider {

    public abstract void sendAppMonitorEvent(String category, String value);
}
