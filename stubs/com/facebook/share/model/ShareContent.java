/*
 * Stand-in for the Facebook SDK's share content (an AAR no registry here serves): what a share
 * dialog hands the Facebook app, as the keys of a Bundle.
 */
package com.facebook.share.model;

import android.os.Bundle;

public abstract class ShareContent {
    public abstract Bundle toBundle();
}
