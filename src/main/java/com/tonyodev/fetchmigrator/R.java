package com.tonyodev.fetchmigrator;

public final class R {
  public static final class drawable {
    public static final int fetch_notification_cancel = 2131231080;

    public static final int fetch_notification_pause = 2131231081;

    public static final int fetch_notification_resume = 2131231082;

    public static final int fetch_notification_retry = 2131231083;
  }

  public static final class string {
    public static final int app_name = 2131951647;

    public static final int fetch_notification_default_channel_id = 2131951918;

    public static final int fetch_notification_default_channel_name = 2131951919;

    public static final int fetch_notification_download_cancel = 2131951920;

    public static final int fetch_notification_download_complete = 2131951921;

    public static final int fetch_notification_download_downloading = 2131951922;

    public static final int fetch_notification_download_eta_hrs = 2131951923;

    public static final int fetch_notification_download_eta_min = 2131951924;

    public static final int fetch_notification_download_eta_sec = 2131951925;

    public static final int fetch_notification_download_failed = 2131951926;

    public static final int fetch_notification_download_pause = 2131951927;

    public static final int fetch_notification_download_paused = 2131951928;

    public static final int fetch_notification_download_resume = 2131951929;

    public static final int fetch_notification_download_retry = 2131951930;

    public static final int fetch_notification_download_starting = 2131951931;
  }
}
