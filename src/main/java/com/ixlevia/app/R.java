package com.ixlevia.app;

public final class R {

    private R() {}

    @SuppressWarnings("unused")
    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2131034195;
        public static int dh_mint = 2131034175;
        public static int dh_mint_ink = 2131034176;
        public static int dh_ink = 2131034172;
        public static int dh_ink_muted = 2131034173;
        public static int dh_on_mint = 2131034177;
        public static int dh_chip = 2131034169;
        public static int dh_chip_ink = 2131034170;
        public static int dh_line = 2131034174;
        public static int dh_scene = 2131034179;
        public static int dh_ground = 2131034171;
        public static int dh_sheet = 2131034180;
        public static int dh_sheet_ink = 2131034181;
        public static int dh_sheet_line = 2131034182;
        public static int dh_sheet_muted = 2131034183;
        public static int dh_sheet_title = 2131034184;
        public static int dh_outline = 2131034178;
    }

    @SuppressWarnings("unused")
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131165317;
        public static int dh_sheet = 2131165307;
        public static int dh_btn_mint = 2131165293;
        public static int dh_btn_mint_lg = 2131165294;
        public static int dh_btn_outline = 2131165295;
        public static int dh_btn_outline_lg = 2131165296;
        public static int dh_btn_dark = 2131165292;
        public static int dh_chip = 2131165298;
        public static int dh_hero_pill = 2131165301;
        public static int dh_card_white = 2131165297;
        public static int dh_leaf_white = 2131165306;
        public static int dh_ill_pill = 2131165305;
        public static int dh_ill_done = 2131165303;
        public static int dh_ill_family = 2131165304;
        public static int dh_ic_check = 2131165302;
        public static int dh_splash_mark = 2131165308;
        public static int dh_hero_done = 2131165299;
        public static int dh_hero_offline = 2131165300;
        /* The status bar icon. */
        public static int ic_stat_ixlevia = 2131165318;
    }

    @SuppressWarnings("unused")
    public static final class font {
        private font() {}
        public static int gozaar_bold = 2131230720;
        public static int iranyekan_medium = 2131230722;
        public static int iranyekan_bold = 2131230721;
    }

    @SuppressWarnings("unused")
    public static final class id {
        private id() {}
        public static int alarm_root = 2131296324;
        public static int alarm_main = 2131296322;
        public static int alarm_title = 2131296328;
        public static int alarm_time = 2131296327;
        public static int alarm_meds = 2131296323;
        public static int alarm_taken = 2131296326;
        public static int alarm_snooze = 2131296325;
        public static int alarm_done = 2131296318;
        public static int alarm_done_meds = 2131296320;
        public static int alarm_done_time = 2131296321;
        public static int alarm_dismiss = 2131296317;
        public static int alarm_done_body = 2131296319;
        public static int n_title = 2131296402;
        public static int n_time = 2131296401;
        public static int n_ill = 2131296396;
        public static int n_body = 2131296395;
        public static int n_actions = 2131296394;
        public static int n_primary = 2131296397;
        public static int n_primary_label = 2131296398;
        public static int n_secondary = 2131296399;
        public static int n_secondary_label = 2131296400;
        public static int med_name = 2131296389;
        public static int med_who = 2131296390;
        public static int med_dose = 2131296388;
        public static int conn_retry = 2131296350;
        public static int conn_waiting = 2131296351;
        public static int conn_offline = 2131296348;
        public static int conn_offline_body = 2131296349;
        public static int conn_logo = 2131296347;
    }

    @SuppressWarnings("unused")
    public static final class layout {
        private layout() {}
        public static int activity_main = 2131492892;
        public static int view_connecting = 2131492916;
        public static int activity_reminder_alarm = 2131492893;
        public static int alarm_med_row = 2131492894;
        public static int alarm_note = 2131492895;
        public static int notif_med_small = 2131492904;
        public static int notif_med_big = 2131492903;
        public static int notif_done = 2131492902;
    }

    @SuppressWarnings("unused")
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558402;
        public static int ic_launcher_foreground = 2131558401;
    }

    @SuppressWarnings("unused")
    public static final class string {
        private string() {}
        public static int app_name = 2131689507;
        public static int title_activity_main = 2131689561;
        public static int package_name = 2131689556;
        public static int custom_url_scheme = 2131689537;
        public static int fam_channel = 2131689540;
        public static int fam_channel_done = 2131689541;
        public static int quiet_channel_name = 2131689558;
        public static int quiet_channel_desc = 2131689557;
        public static int alarm_title = 2131689505;
        public static int alarm_body = 2131689499;
        public static int alarm_taken = 2131689504;
        public static int alarm_snooze = 2131689503;
        public static int alarm_dismiss = 2131689500;
        public static int done_channel_name = 2131689539;
        public static int done_channel_desc = 2131689538;
        public static int notif_done_title = 2131689552;
        public static int notif_done_line = 2131689550;
        public static int notif_done_line_private = 2131689551;
        public static int alarm_done_title = 2131689502;
        public static int alarm_done_body = 2131689501;
        public static int notif_taken = 2131689554;
        public static int notif_snooze = 2131689553;
        public static int fam_open = 2131689547;
        public static int fam_log = 2131689545;
        public static int fam_log_failed = 2131689546;
        public static int fam_late_title_many = 2131689544;
        public static int fam_late_times = 2131689543;
        public static int fam_late_compact = 2131689542;
        public static int notif_compact = 2131689549;
        public static int notif_time = 2131689555;
        public static int conn_offline_title = 2131689534;
        public static int conn_offline_body = 2131689533;
        public static int conn_retry = 2131689535;
        public static int conn_waiting = 2131689536;
    }

    @SuppressWarnings("unused")
    public static final class style {
        private style() {}
        public static int AppTheme = 2131755013;
        public static int AppTheme_NoActionBar = 2131755015;
        public static int AppTheme_NoActionBarLaunch = 2131755016;
        public static int AppTheme_Alarm = 2131755014;
        public static int DhSheetTitle = 2131755183;
        public static int DhSheetLine = 2131755180;
        public static int DhSheetTime = 2131755182;
        public static int DhSheetNote = 2131755181;
    }

    @SuppressWarnings("unused")
    public static final class xml {
        private xml() {}
        public static int config = 2131886080;
        public static int file_paths = 2131886082;
        public static int data_extraction_rules = 2131886081;
    }

    /** The alarm sound. */
    @SuppressWarnings("unused")
    public static final class raw {
        private raw() {}
        public static int dh_alarm = 2131623936;
    }

}
