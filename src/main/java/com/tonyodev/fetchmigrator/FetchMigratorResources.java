/*
 * Holds named integer constants for notification strings and icons, plus an app name. They are
 * grouped into nested classes by resource kind, in the style of an Android R class. Each field is
 * a static final int set from a literal, so code that refers to it compiles the value in directly.
 * A changed value therefore takes effect only after that code is recompiled.
 */
package com.tonyodev.fetchmigrator;

public final class FetchMigratorResources {
    /**
     * String constants for the download notification texts and channel identifiers, plus app_name,
     * the one entry without the fetch_ prefix.
     */
    public static final class string {
        public static final int fetch_notification_default_channel_id = 2131951963;
        public static final int fetch_notification_default_channel_name = 2131951964;
        public static final int fetch_notification_download_cancel = 2131951965;
        public static final int fetch_notification_download_complete = 2131951966;
        public static final int fetch_notification_download_downloading = 2131951967;
        public static final int fetch_notification_download_eta_hrs = 2131951968;
        public static final int fetch_notification_download_eta_min = 2131951969;
        public static final int fetch_notification_download_eta_sec = 2131951970;
        public static final int fetch_notification_download_failed = 2131951971;
        public static final int fetch_notification_download_pause = 2131951972;
        public static final int fetch_notification_download_paused = 2131951973;
        public static final int fetch_notification_download_resume = 2131951974;
        public static final int fetch_notification_download_retry = 2131951975;
        public static final int fetch_notification_download_starting = 2131951976;
        public static final int app_name = 2131951701;
    }

    /**
     * Icon constants for the cancel, pause, resume and retry notification actions.
     */
    public static final class drawable {
        public static final int fetch_notification_cancel = 2131231161;
        public static final int fetch_notification_pause = 2131231162;
        public static final int fetch_notification_resume = 2131231163;
        public static final int fetch_notification_retry = 2131231164;
    }
}
