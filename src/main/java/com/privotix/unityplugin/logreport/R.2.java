/*
 * Declares an empty final class R that cannot be instantiated.
 */
package com.privotix.unityplugin.logreport;

public final class R
{
    private R()
    {
    }
}
