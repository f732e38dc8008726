package com.selvero.xyxpos.update;

/**
 * 升级模块的字符串资源 ID。
 */
public final class R {

    private R() {
    }

    public static final class string {

        private string() {
        }

        public static int module_update = 2131689914;
        public static int update_has_new_version = 2131689976;
        public static int update_apk_version = 2131689972;
        public static int update_now_install_apk = 2131689985;
        public static int update_ignore_apk = 2131689977;
        public static int update_cancel = 2131689973;
        public static int update_now_update_apk = 2131689986;
        public static int update_dowload_apk_failed = 2131689974;
        public static int update_re_dowload_apk_title = 2131689987;
        public static int update_install_apk_title = 2131689978;
        public static int update_install_pending_saved = 2131689982;
        public static int update_install_failed_saved = 2131689981;
        public static int update_install_cancelled_saved = 2131689979;
        public static int update_install_recovery_title = 2131689983;
        public static int update_install_retry = 2131689984;
        public static int update_install_check_again = 2131689980;
        public static int update_ensure = 2131689975;
    }
}
