/*
 * Empty Activity subclass that adds no behavior to the platform Activity.
 */
package com.privotix.unityplugin;

import android.app.Activity;

public class MobaGameMainActivityTransparent extends Activity {
}
