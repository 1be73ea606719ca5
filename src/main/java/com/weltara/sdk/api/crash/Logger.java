/*
 * Declares a three-method callback contract, each method taking a tag string and a message string.
 */
package com.weltara.sdk.api.crash;

public interface Logger {
    void I(String tag, String info);
    void W(String tag, String warn);
    void E(String tag, String err);
}
