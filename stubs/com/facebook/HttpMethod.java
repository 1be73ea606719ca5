/*
 * Stand-in for the Facebook SDK's Graph API methods (an AAR no registry here serves).
 */
package com.facebook;

public enum HttpMethod {
    GET, POST, DELETE
}
