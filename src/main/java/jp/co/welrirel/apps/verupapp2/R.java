package jp.co.welrirel.apps.verupapp2;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int black=0x7f040002;
        public static final int blue=0x7f040001;
        public static final int red=0x7f040000;
        public static final int transparent=0x7f040004;
        public static final int white=0x7f040003;
    }
    public static final class drawable {
        public static final int download_progress_icon=0x7f020000;
        public static final int download_system_error_notify=0x7f020001;
        public static final int download_system_notify=0x7f020002;
        public static final int download_system_success_notify=0x7f020003;
        public static final int icon=0x7f020004;
        public static final int progressbar_background=0x7f020005;
        public static final int progressbar_style=0x7f020006;
    }
    public static final class id {
        public static final int id_checkbox=0x7f070008;
        public static final int id_sysupdate_sla_confirm_layout=0x7f070001;
        public static final int id_webview_lic=0x7f070002;
        public static final int sysupdate_download_layout1=0x7f070003;
        public static final int sysupdate_download_percent_text=0x7f070005;
        public static final int sysupdate_download_status_icon=0x7f070004;
        public static final int sysupdate_download_status_progress=0x7f070007;
        public static final int sysupdate_download_status_text=0x7f070006;
        public static final int sysupdateprogressmessage=0x7f070000;
    }
    public static final class layout {
        public static final int check_update_progress_dialog=0x7f030000;
        public static final int download_dialog=0x7f030001;
        public static final int lic_dialog=0x7f030002;
        public static final int sysupdate=0x7f030003;
        public static final int sysupdate_download_notify=0x7f030004;
        public static final int sysupdate_download_progress=0x7f030005;
        public static final int update_confirm_dialog=0x7f030006;
    }
    public static final class string {
        public static final int activate_idstore_error_message=0x7f05004e;
        public static final int activate_idstore_error_title=0x7f05003a;
        public static final int app_name=0x7f050000;
        public static final int default_error_message=0x7f05003c;
        public static final int default_error_title=0x7f050031;
        public static final int downloading_versionup_image_notify_message=0x7f050030;
        public static final int downloading_versionup_image_notify_ticker=0x7f05002e;
        public static final int downloading_versionup_image_notify_title=0x7f05002f;
        public static final int downloadmanager_app_vup_fail_alert_message=0x7f05000d;
        public static final int downloadmanager_app_vup_fail_alert_title=0x7f05000c;
        public static final int downloadmanager_app_vup_success_message=0x7f050010;
        public static final int downloadmanager_app_vup_success_title=0x7f05000f;
        public static final int error_message_code=0x7f05004b;
        public static final int error_message_right_bracket=0x7f05004c;
        public static final int exist_versionup_image_notify_message=0x7f05002d;
        public static final int exist_versionup_image_notify_ticker=0x7f05002b;
        public static final int exist_versionup_image_notify_title=0x7f05002c;
        public static final int login_error_message_id_limit_over=0x7f05003f;
        public static final int login_error_message_id_not_registed=0x7f05003e;
        public static final int login_error_message_in_processing=0x7f050041;
        public static final int login_error_message_info_error=0x7f05003d;
        public static final int login_error_message_info_failed=0x7f050040;
        public static final int login_error_title_default=0x7f050032;
        public static final int login_error_title_in_processing=0x7f050033;
        public static final int network_error_message=0x7f050045;
        public static final int network_error_title=0x7f050035;
        public static final int sdcard_error_message_io_error=0x7f050044;
        public static final int sdcard_error_message_no_sdcard=0x7f050042;
        public static final int sdcard_error_message_shortage_error=0x7f050043;
        public static final int sdcard_error_title=0x7f050034;
        public static final int server_error_message_default=0x7f050047;
        public static final int server_error_message_not_support_network=0x7f050048;
        public static final int server_error_title=0x7f050037;
        public static final int service_error_message=0x7f050049;
        public static final int service_error_title=0x7f050038;
        public static final int service_sample_store_error_message=0x7f05004d;
        public static final int ssl_error_message=0x7f050046;
        public static final int ssl_error_title=0x7f050036;
        public static final int system_error_message=0x7f05004a;
        public static final int system_error_title=0x7f050039;
        public static final int sysupdate_app_ac_check_error_message=0x7f050029;
        public static final int sysupdate_app_btn_agree=0x7f050026;
        public static final int sysupdate_app_btn_cancel=0x7f050004;
        public static final int sysupdate_app_btn_no=0x7f050024;
        public static final int sysupdate_app_btn_not_now=0x7f050018;
        public static final int sysupdate_app_btn_ok=0x7f050003;
        public static final int sysupdate_app_btn_update_now=0x7f050017;
        public static final int sysupdate_app_btn_yes=0x7f050023;
        public static final int sysupdate_app_dlg_dlm_downloading_message=0x7f05001b;
        public static final int sysupdate_app_dlg_dlm_downloading_title=0x7f05001a;
        public static final int sysupdate_app_dlg_dlm_error_message=0x7f050013;
        public static final int sysupdate_app_dlg_dlm_error_title=0x7f050014;
        public static final int sysupdate_app_dlg_dlm_run_confirm_title=0x7f05000e;
        public static final int sysupdate_app_dlg_network_confirm_message=0x7f050005;
        public static final int sysupdate_app_dlg_network_confirm_title=0x7f050006;
        public static final int sysupdate_app_dlg_network_error_message=0x7f050008;
        public static final int sysupdate_app_dlg_network_error_title=0x7f050009;
        public static final int sysupdate_app_dlg_not_update_message=0x7f05000a;
        public static final int sysupdate_app_dlg_not_update_title=0x7f05000b;
        public static final int sysupdate_app_dlg_resume=0x7f050022;
        public static final int sysupdate_app_dlg_update_confirm_message=0x7f050001;
        public static final int sysupdate_app_dlg_update_confirm_title=0x7f050002;
        public static final int sysupdate_app_dlg_update_progress_message=0x7f050007;
        public static final int sysupdate_app_dlg_update_restart_message=0x7f050011;
        public static final int sysupdate_app_dlg_update_restart_title=0x7f050012;
        public static final int sysupdate_app_dlg_usb_mounted_message=0x7f050015;
        public static final int sysupdate_app_dlg_usb_mounted_title=0x7f050016;
        public static final int sysupdate_app_dummy=0x7f050021;
        public static final int sysupdate_app_ics_confirmation_message=0x7f050025;
        public static final int sysupdate_app_ics_lic_url=0x7f050027;
        public static final int sysupdate_app_ics_update_confirmation_checkbox=0x7f050028;
        public static final int sysupdate_app_lic_confirmation_checkbox=0x7f05001d;
        public static final int sysupdate_app_lic_confirmation_message=0x7f05001e;
        public static final int sysupdate_app_lic_confirmation_title=0x7f05001c;
        public static final int sysupdate_app_lic_text=0x7f05001f;
        public static final int sysupdate_app_lic_url=0x7f050020;
        public static final int sysupdate_app_toast_download_backkey=0x7f05002a;
        public static final int sysupdate_app_toast_download_started=0x7f050019;
        public static final int verup_sdcard_error_message=0x7f05004f;
        public static final int verup_sdcard_error_title=0x7f05003b;
        public static final int verupapp_accept=0x7f050053;
        public static final int verupapp_cancel=0x7f050051;
        public static final int verupapp_decline=0x7f050054;
        public static final int verupapp_for_dialog_title_hc_to_ics=0x7f050074;
        public static final int verupapp_for_dialog_title_hc_to_ics_with_tm=0x7f050075;
        public static final int verupapp_ok=0x7f050050;
        public static final int verupapp_start_verup=0x7f050052;
        public static final int verupnotify_failure_message=0x7f050072;
        public static final int verupnotify_failure_message_for_hc_to_ics=0x7f050073;
        public static final int verupnotify_failure_title=0x7f050071;
        public static final int verupnotify_success_message=0x7f050070;
        public static final int verupnotify_success_title=0x7f05006f;
        public static final int verupstart_ac_not_plugged_message=0x7f05006d;
        public static final int verupstart_ac_not_plugged_message_for_hc_to_ics=0x7f05006e;
        public static final int verupstart_ac_not_plugged_title=0x7f05006c;
        public static final int verupstart_cancel_message=0x7f05005f;
        public static final int verupstart_cancel_message_for_hc_to_ics=0x7f050060;
        public static final int verupstart_cancel_title=0x7f05005e;
        public static final int verupstart_confirmation_dialog_message=0x7f05005b;
        public static final int verupstart_confirmation_dialog_title=0x7f05005a;
        public static final int verupstart_error_message=0x7f050062;
        public static final int verupstart_error_message_for_hc_to_ics=0x7f050063;
        public static final int verupstart_error_title=0x7f050061;
        public static final int verupstart_file_copying_message=0x7f050068;
        public static final int verupstart_file_copying_title=0x7f050067;
        public static final int verupstart_notready_dialog_message=0x7f05005d;
        public static final int verupstart_notready_dialog_title=0x7f05005c;
        public static final int verupstart_sd_no_left_space_message=0x7f05006a;
        public static final int verupstart_sd_no_left_space_message_for_hc_to_ics=0x7f05006b;
        public static final int verupstart_sd_no_left_space_title=0x7f050069;
        public static final int verupstart_sdnotready_message=0x7f050065;
        public static final int verupstart_sdnotready_message_for_hc_to_ics=0x7f050066;
        public static final int verupstart_sdnotready_title=0x7f050064;
        public static final int verupstart_start_dialog_encrypted_message=0x7f050057;
        public static final int verupstart_start_dialog_for_ics_update_encrypted_message=0x7f050059;
        public static final int verupstart_start_dialog_for_ics_update_message=0x7f050058;
        public static final int verupstart_start_dialog_message=0x7f050056;
        public static final int verupstart_start_dialog_title=0x7f050055;
    }
    public static final class style {
        public static final int MyHolo=0x7f060000;
    }
}
