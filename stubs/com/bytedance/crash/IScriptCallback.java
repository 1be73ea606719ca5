/*
 * Stand-in for the crash SDK's script-stack callback: the game script's stack, asked for when a
 * Java crash is reported; see Npth.
 */
package com.bytedance.crash;

public interface IScriptCallback {
    String getScriptStackWhenCrash();
}
