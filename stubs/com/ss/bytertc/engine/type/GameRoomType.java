/*
 * Stand-in for the RTC engine SDK (com.ss.bytertc.engine, a vendor SDK that no registry serves):
 * the kind of game room. See RTCEngine.
 */
package com.ss.bytertc.engine.type;

public enum GameRoomType { TEAM, WORLD }
