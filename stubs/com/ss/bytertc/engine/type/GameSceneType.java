/*
 * Stand-in for the RTC engine SDK (com.ss.bytertc.engine, a vendor SDK that no registry serves):
 * the game scene of a room. See RTCEngine.
 */
package com.ss.bytertc.engine.type;

public enum GameSceneType { NORMAL }
