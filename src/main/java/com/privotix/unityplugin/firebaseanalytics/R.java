package com.privotix.unityplugin.firebaseanalytics;

public final class R {
  private R() {}

  public static final class string {
    public static int default_web_client_id = 2131755239;
    public static int firebase_database_url = 2131755257;
    public static int gcm_defaultSenderId = 2131755259;
    public static int google_api_key = 2131755260;
    public static int google_app_id = 2131755261;
    public static int google_storage_bucket = 2131755264;
    public static int project_id = 2131755398;

    private string() {}
  }
}
