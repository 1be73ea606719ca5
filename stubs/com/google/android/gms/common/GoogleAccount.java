/*
 * Part of the stand-ins for Google Play services' sign-in (Credential Manager's Google provider and
 * Play Games; sign-in services, not rebuilt, reaching no server): the Google account of the phone
 * of the run, the system property google.account ("EMAIL" or "EMAIL:NAME", the name defaulting to
 * the email's local part); unset, the phone has none. "cancel" is a player who closes the
 * account sheet.
 */
package com.google.android.gms.common;

public final class GoogleAccount {
    private GoogleAccount() {
    }

    public static String email() {
        String account = System.getProperty("google.account", "");
        int colon = account.indexOf(':');
        return colon < 0 ? account : account.substring(0, colon);
    }

    public static String name() {
        String account = System.getProperty("google.account", "");
        int colon = account.indexOf(':');
        return colon < 0 ? account.replaceFirst("@.*", "") : account.substring(colon + 1);
    }
}
