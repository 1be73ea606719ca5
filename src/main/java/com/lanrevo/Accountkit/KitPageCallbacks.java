/*
 * Operations a hosted account page calls back on its host.
 */
package com.lanrevo.Accountkit;

interface KitPageCallbacks
{
    String language();

    void close();

    void sendMessage(String message);

    void sendError(String error);

    void openExternal(String url);
}
