package com.weltara.sdk.wifidetective;

public final class R {
  private R() {}
}
