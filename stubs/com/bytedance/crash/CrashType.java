/*
 * Stand-in for the crash SDK's crash types (com.bytedance.crash, a vendor SDK that no registry
 * serves); see Npth.
 */
package com.bytedance.crash;

public enum CrashType {
    ALL("all"), JAVA("java"), LAUNCH("launch"), NATIVE("native"), ANR("anr"), GAME("game");

    private final String name;

    CrashType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
