package com.dalritra.module.udw;

public final class R {
    public static final class anim {
        public static final int ci_animation = 2130968576;
    }

    public static final class array {
        public static final int bundle_id_list = 2131492864;
        public static final int udw_address_list = 2131492865;
        public static final int udw_test_address_list = 2131492866;
    }

    public static final class drawable {
        public static final int ci = 2130837515;
        public static final int ci0 = 2130837516;
        public static final int line_logo = 2130837723;
        public static final int loading = 2130837724;
        public static final int update_desc_layout = 2130837753;
        public static final int update_progressbar = 2130837754;
    }

    public static final class id {
        public static final int ciImageView = 2131558574;
        public static final int imageView1 = 2131558583;
        public static final int line_logo = 2131558573;
        public static final int progressBar1 = 2131558585;
        public static final int update_desc = 2131558579;
        public static final int update_desc_layout = 2131558576;
        public static final int update_filename_textView = 2131558575;
        public static final int update_mainLinlay = 2131558572;
        public static final int update_percent = 2131558578;
        public static final int update_progressBar = 2131558577;
        public static final int update_textView = 2131558584;
    }

    public static final class layout {
        public static final int splash = 2130903083;
        public static final int udwpop = 2130903085;
    }

    public static final class string {
        public static final int udw_skip_update = 2131165239;
        public static final int udw_use_test = 2131165240;
        public static final int btn_ok = 2131165230;
        public static final int btn_retry = 2131165232;
        public static final int btn_update = 2131165231;
        public static final int checking_update = 2131165233;
        public static final int complete_check = 2131165234;
        public static final int dlg_cancel = 2131165226;
        public static final int dlg_ok = 2131165227;
        public static final int download_alert_msg1 = 2131165224;
        public static final int download_alert_msg2 = 2131165225;
        public static final int invalid_bundleid = 2131165237;
        public static final int notice_new_version_title = 2131165229;
        public static final int notice_title = 2131165223;
        public static final int notice_update_err = 2131165228;
        public static final int please_wait = 2131165236;
        public static final int please_wait_updating = 2131165238;
        public static final int quit_title = 2131165222;
        public static final int udw_server_check_title = 2131165235;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131230724;
        public static final int AppTheme = 2131230725;
    }
}
