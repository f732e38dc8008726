package com.selvero.xyxpos.corebase;

public final class R {
    private R() {
    }

    public static final class id {
        private id() {
        }

        public static int core_glide_model_tag = 2131296375;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int core_dialog_view_inset = 2131165288;
        public static int core_dialog_view_primary = 2131165289;
        public static int core_dialog_view_secondary = 2131165290;
        public static int core_dialog_view_surface = 2131165291;
        public static int core_dms_monitor = 2131165292;
        public static int core_ic_lucky_pos_head = 2131165293;
        public static int core_password_backspace = 2131165294;
        public static int ic_core_empty_view = 2131165307;
        public static int ic_language_selector = 2131165309;
    }

    public static final class font {
        private font() {
        }

        public static int jetbrains_mono_nl_bold = 2131230720;
        public static int jetbrains_mono_nl_regular = 2131230721;
    }

    public static final class color {
        private color() {
        }

        public static int core_dialog_view_body = 2131034160;
        public static int core_dialog_view_ink = 2131034161;
        public static int core_dialog_view_primary = 2131034162;
        public static int core_dialog_view_soft = 2131034163;
    }

    public static final class string {
        public static int core_offline_device_view = 2131689991;
        public static int core_language_dialog_confirm = 2131689990;
        public static int core_confirm = 2131689989;
        public static int core_cancel = 2131689988;
        private string() {
        }

        public static int core_action_back = 2131689521;
        public static int core_action_cancel = 2131689523;
        public static int core_action_confirm = 2131689524;
        public static int core_action_add_data_missing = 2131689520;
        public static int core_action_balance_unavailable = 2131689522;
        public static int core_action_desk_changed = 2131689525;
        public static int core_action_desk_order_mismatch = 2131689526;
        public static int core_action_desk_unsettled = 2131689527;
        public static int core_action_goods_missing = 2131689528;
        public static int core_action_member_mismatch = 2131689529;
        public static int core_action_member_not_authorized = 2131689530;
        public static int core_action_next = 2131689531;
        public static int core_action_operation_busy = 2131689532;
        public static int core_action_order_changed = 2131689533;
        public static int core_action_order_missing = 2131689534;
        public static int core_action_payment_cancelled = 2131689535;
        public static int core_action_payment_changed = 2131689536;
        public static int core_action_payment_failed = 2131689537;
        public static int core_action_payment_refunded = 2131689538;
        public static int core_action_reset_master = 2131689543;
        public static int core_action_reset_not_ready = 2131689544;
        public static int core_action_reset_prepare_failed = 2131689545;
        public static int core_action_reset_sent_local_failed = 2131689546;
        public static int core_action_scan_area_failed = 2131689547;
        public static int core_action_scan_order_failed = 2131689548;
        public static int core_action_shift_changed = 2131689549;
        public static int core_action_shift_done = 2131689550;
        public static int core_action_shift_missing = 2131689551;
        public static int core_action_shift_snapshot = 2131689552;
        public static int core_action_stall_load_failed = 2131689553;
        public static int core_action_status_local_failed = 2131689554;
        public static int core_action_status_partial = 2131689555;
        public static int core_action_status_rejected = 2131689556;
        public static int core_action_storage_busy = 2131689557;
        public static int core_action_storage_corrupt = 2131689558;
        public static int core_action_storage_full = 2131689559;
        public static int core_action_verification_expired = 2131689560;
        public static int core_action_print_delete = 2131689539;
        public static int core_action_print_load = 2131689540;
        public static int core_action_print_missing = 2131689541;
        public static int core_action_print_queue = 2131689542;
        public static int core_common_check_updates = 2131689600;
        public static int core_common_update_checking = 2131689601;
        public static int core_common_update_failed = 2131689602;
        public static int core_common_update_latest = 2131689603;
        public static int core_device_type_version = 2131689604;
        public static int core_device_type_version_format = 2131689605;
        public static int core_device_versions_action = 2131689606;
        public static int core_dms_name = 2131689607;
        public static int core_dms_open_failed = 2131689608;
        public static int core_dynamic_amount_due_format = 2131689609;
        public static int core_dynamic_balance_format = 2131689610;
        public static int core_dynamic_cancel_table_opening_for_the_table_will_return_to_available_format = 2131689611;
        public static int core_dynamic_off_format = 2131689618;
        public static int core_dynamic_order_created_pay_at_the_counter_with_pickup_no_staff_format = 2131689619;
        public static int core_dynamic_order_details_format = 2131689620;
        public static int core_dynamic_qris_payment_confirmed_collect_order_when_ready_format = 2131689621;
        public static int core_dynamic_the_order_will_remain_unpaid_use_pickup_no_to_pay_format = 2131689624;
        public static int core_dynamic_debug_action_failed_format = 2131689612;
        public static int core_dynamic_eligible_amount_format = 2131689613;
        public static int core_dynamic_member_has_insufficient_for_format = 2131689614;
        public static int core_dynamic_member_payment_complete_collect_order_when_ready_format = 2131689615;
        public static int core_dynamic_member_will_be_charged_format = 2131689616;
        public static int core_dynamic_no_payment_needed_collect_order_when_ready_format = 2131689617;
        public static int core_dynamic_remaining_format = 2131689622;
        public static int core_dynamic_shift_id_format = 2131689623;
        public static int core_http_env_config_base_url = 2131689625;
        public static int core_http_env_config_base_url_required = 2131689626;
        public static int core_http_env_config_cancel = 2131689627;
        public static int core_http_env_config_hint = 2131689628;
        public static int core_http_env_config_image_url = 2131689629;
        public static int core_http_env_config_module = 2131689630;
        public static int core_http_env_config_mqtt_password = 2131689631;
        public static int core_http_env_config_mqtt_url = 2131689632;
        public static int core_http_env_config_mqtt_username = 2131689633;
        public static int core_http_env_config_save = 2131689634;
        public static int core_http_env_config_save_failed = 2131689635;
        public static int core_http_env_config_title = 2131689636;
        public static int core_language_dialog_close = 2131689637;
        public static int core_language_dialog_current = 2131689638;
        public static int core_language_dialog_search_hint = 2131689639;
        public static int core_language_dialog_title = 2131689640;
        public static int core_master_confirm = 2131689641;
        public static int core_master_connecting = 2131689642;
        public static int core_master_delete_risk = 2131689643;
        public static int core_master_devices_unreachable = 2131689644;
        public static int core_master_network_hint = 2131689645;
        public static int core_master_offline_status = 2131689646;
        public static int core_master_offline_title = 2131689647;
        public static int core_master_select_action = 2131689648;
        public static int core_master_select_title = 2131689649;
        public static int core_master_set_new = 2131689650;
        public static int core_master_source_hint = 2131689651;
        public static int core_master_version_mismatch = 2131689652;
        public static int core_master_version_update_hint = 2131689653;
        public static int core_master_versions_format = 2131689654;
        public static int core_master_view = 2131689655;
        public static int core_page_open_failed_retry = 2131689656;
        public static int core_request_cannot_connect = 2131689657;
        public static int core_request_permission_denied = 2131689658;
        public static int core_request_response_unreadable = 2131689659;
        public static int core_request_secure_connection_failed = 2131689660;
        public static int core_request_service_failed = 2131689661;
        public static int core_request_sign_in_again = 2131689662;
        public static int core_update_checking = 2131689663;
        public static int core_update_countdown = 2131689664;
        public static int core_update_downloading = 2131689665;
        public static int core_update_failed = 2131689666;
        public static int core_update_finishing_business = 2131689667;
        public static int core_update_installing = 2131689668;
        public static int core_update_required = 2131689669;
        public static int core_update_retry = 2131689670;
        public static int core_update_start = 2131689671;
        public static int core_update_verifying = 2131689672;
        public static int core_update_waiting_permission = 2131689673;
        public static int core_base_token_refresh_failed_format = 2131689596;
        public static int core_base_service_exception_format = 2131689592;
        public static int core_base_unknown_network_anomaly = 2131689599;
        public static int core_base_response_data_is_empty = 2131689588;
        public static int core_base_response_is_empty = 2131689589;
        public static int core_base_no_data = 2131689581;
        public static int core_base_unknown_error = 2131689598;
        public static int core_base_free = 2131689571;
        public static int core_base_request_timeout = 2131689587;
        public static int core_base_request_failed = 2131689585;
        public static int core_base_network_connection_failed = 2131689580;
        public static int core_base_data_parsing_failed = 2131689566;
        public static int core_base_request_skipped = 2131689586;
        public static int core_base_lack_of_interact_across_users_full_permission_to_perform_app = 2131689577;
        public static int core_base_apk_file_does_not_exist = 2131689561;
        public static int core_base_before_installing_the_downloaded_apk_you_need_to_allow_the = 2131689562;
        public static int core_base_install_app_permissions = 2131689576;
        public static int core_base_turn_on = 2131689597;
        public static int core_base_delete = 2131689568;
        public static int core_base_failed_to_clear_cache = 2131689570;
        public static int core_base_clear = 2131689563;
        public static int core_base_no_orders_yet = 2131689582;
        public static int core_base_got_it = 2131689573;
        public static int core_base_d_format = 2131689565;
        public static int core_base_h_format = 2131689574;
        public static int core_base_min_format = 2131689579;
        public static int language_arabic = 2131689688;
        public static int language_english = 2131689689;
        public static int language_follow_system = 2131689690;
        public static int language_french = 2131689691;
        public static int language_indonesian = 2131689692;
        public static int language_native_arabic = 2131689693;
        public static int language_native_english = 2131689694;
        public static int language_native_french = 2131689695;
        public static int language_native_indonesian = 2131689696;
        public static int language_native_russian = 2131689697;
        public static int language_native_simplified_chinese = 2131689698;
        public static int language_native_spanish = 2131689699;
        public static int language_native_thai = 2131689700;
        public static int language_native_vietnamese = 2131689701;
        public static int language_russian = 2131689702;
        public static int language_simplified_chinese = 2131689703;
        public static int language_spanish = 2131689704;
        public static int language_thai = 2131689705;
        public static int language_vietnamese = 2131689706;
        public static int core_base_decrease_quantity = 2131689567;
        public static int core_base_enter_password_to_authorize = 2131689569;
        public static int core_base_increase_quantity = 2131689575;
        public static int core_base_low_storage = 2131689578;
        public static int core_base_free_up_device_storage_to_continue = 2131689572;
        public static int core_base_close = 2131689564;
        public static int core_base_primary = 2131689584;
        public static int core_base_secondary = 2131689591;
        public static int core_base_s_format = 2131689590;
        public static int core_base_settings = 2131689593;
        public static int core_base_orders_settings_and_logs_may_not_save = 2131689583;
        public static int core_base_there_is_currently_no_content_to_display = 2131689595;
        public static int core_base_there_are_no_orders_to_display_in_the_current_list = 2131689594;
    }

    public static final class style {
        private style() {
        }

        public static int CoreDialogViewAction = 2131755284;
        public static int CoreDialogViewBody = 2131755285;
        public static int CoreDialogViewPrimary = 2131755286;
        public static int CoreDialogViewTitle = 2131755287;
        public static int CoreDialogViewWindow = 2131755288;
    }
}
