package com.bytedance.ttgame.core;

/**
 * The game SDK's settings, handed with the application context to every boot task through
 * SubModuleContext; the boot manager only passes them on.
 */
public class SdkConfig {
}
