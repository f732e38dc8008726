package com.selvero.xyxpos.manager;

public final class R {
  private R() {
  }

  public static final class bool {
    public static int app_manager_cleartext_traffic_permitted=2130968579;

    private bool() {
    }
  }

  public static final class drawable {
    public static int app_manager_brand=2131165276;

    public static int app_manager_launcher_foreground=2131165277;

    private drawable() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher=2131558400;

    private mipmap() {
    }
  }

  public static final class string {
    public static int manager_empty_open_apps_desc=2131689996;

    public static int manager_empty_open_apps=2131689995;

    public static int manager_empty_service_list_desc=2131689994;

    public static int manager_empty_service_list=2131689993;

    public static int manager_latest_remote_version_title=2131689992;

    public static int app_manager_name=2131689500;

    public static int manager_after_installation_you_can_quickly_open_or_uninstall_the_application=2131689789;

    public static int manager_all_permissions_are_enabled=2131689790;

    public static int manager_already_turned_on=2131689791;

    public static int manager_apk_cleanup_done=2131689792;

    public static int manager_apk_cleanup_failed=2131689793;

    public static int manager_apk_cleanup_partial=2131689794;

    public static int manager_apk_cleanup_summary=2131689795;

    public static int manager_apk_download_failed=2131689796;

    public static int manager_apk_file_cannot_be_accessed_download_it_again=2131689797;

    public static int manager_apk_is_downloading_please_wait=2131689798;

    public static int manager_apk_validation_failed=2131689799;

    public static int manager_app_not_found=2131689800;

    public static int manager_app_store=2131689801;

    public static int manager_application_details_loading_failed=2131689802;

    public static int manager_application_library=2131689803;

    public static int manager_application_list_is_empty=2131689804;

    public static int manager_application_list_loading_failed=2131689805;

    public static int manager_application_name=2131689806;

    public static int manager_application_startup_entry_not_found=2131689807;

    public static int manager_apply_updates=2131689808;

    public static int manager_authorize=2131689809;

    public static int manager_auto_update=2131689810;

    public static int manager_backend_install_failed=2131689811;

    public static int manager_backend_install_unconfirmed=2131689812;

    public static int manager_can_t_open_app=2131689813;

    public static int manager_category_format=2131689814;

    public static int manager_change_the_keyword_and_try_again=2131689815;

    public static int manager_classification=2131689816;

    public static int manager_continue=2131689817;

    public static int manager_delete_apks=2131689818;

    public static int manager_deleting_apks=2131689819;

    public static int manager_developer=2131689820;

    public static int manager_download=2131689821;

    public static int manager_download_completed=2131689822;

    public static int manager_download_failed_click_to_try_again=2131689823;

    public static int manager_download_is_complete_click_to_install=2131689824;

    public static int manager_download_paused=2131689825;

    public static int manager_download_percent_format=2131689826;

    public static int manager_download_size_format=2131689827;

    public static int manager_downloading=2131689828;

    public static int manager_exit=2131689829;

    public static int manager_information=2131689830;

    public static int manager_install=2131689831;

    public static int manager_install_access=2131689832;

    public static int manager_install_permission_description=2131689833;

    public static int manager_installation_progress_will_be_displayed_after_downloading_or_updating_th=2131689834;

    public static int manager_installed_app=2131689835;

    public static int manager_installed_apps_loading_failed=2131689836;

    public static int manager_installed_short=2131689837;

    public static int manager_installed_version_format=2131689838;

    public static int manager_installing_2=2131689839;

    public static int manager_library_short=2131689840;

    public static int manager_loading_failed=2131689841;

    public static int manager_network_config=2131689842;

    public static int manager_network_settings_saved=2131689843;

    public static int manager_new_features=2131689844;

    public static int manager_no_application_yet=2131689845;

    public static int manager_no_application_yet_format=2131689846;

    public static int manager_no_description=2131689847;

    public static int manager_no_installation_package_address_yet=2131689848;

    public static int manager_no_installation_tasks_yet=2131689849;

    public static int manager_no_installed_apps_yet=2131689850;

    public static int manager_no_newer_catalog_versions=2131689851;

    public static int manager_no_release_notes=2131689852;

    public static int manager_not_now=2131689853;

    public static int manager_not_turned_on=2131689854;

    public static int manager_open=2131689855;

    public static int manager_opening_app=2131689856;

    public static int manager_package_name=2131689857;

    public static int manager_pause=2131689858;

    public static int manager_paused_click_to_continue=2131689859;

    public static int manager_permission_acquisition=2131689860;

    public static int manager_permissions_are_still_not_enabled=2131689861;

    public static int manager_please_allow_installation_of_applications_from_unknown_sources_in_system=2131689862;

    public static int manager_please_click_to_apply_for_permission_or_enter_the_system=2131689863;

    public static int manager_preparing_installation=2131689864;

    public static int manager_refresh_apps=2131689865;

    public static int manager_retry=2131689866;

    public static int manager_search=2131689867;

    public static int manager_size=2131689868;

    public static int manager_the_apk_file_is_invalid_please_download_again=2131689869;

    public static int manager_the_application_package_name_is_empty_and_cannot_be_opened=2131689870;

    public static int manager_the_application_package_name_is_empty_and_cannot_be_uninstalled=2131689871;

    public static int manager_the_server_has_not_yet_been_configured_to_install_applications=2131689872;

    public static int manager_there_are_currently_no_apps_to_display=2131689873;

    public static int manager_there_are_currently_no_updated_applications=2131689874;

    public static int manager_there_are_no_applications_to_display_under_the_current_first=2131689875;

    public static int manager_there_are_no_installable_applications_configured_under_this_second_level=2131689876;

    public static int manager_there_is_currently_no_application_for_secondary_classification=2131689877;

    public static int manager_there_is_currently_no_application_for_the_first_level_classification=2131689878;

    public static int manager_unable_to_grant_the_apk_installer_access_to_the_file=2131689879;

    public static int manager_unable_to_open_apk_installer=2131689880;

    public static int manager_unable_to_open_installation_permission_settings=2131689881;

    public static int manager_unable_to_open_uninstall_page=2131689882;

    public static int manager_unable_to_read_installation_permission_please_try_again_later=2131689883;

    public static int manager_uncategorized=2131689884;

    public static int manager_uninstall=2131689885;

    public static int manager_update=2131689886;

    public static int manager_update_catalog_empty=2131689887;

    public static int manager_update_versions_format=2131689888;

    public static int manager_used_to_open_the_system_installer_and_install_the_latest=2131689889;

    public static int manager_verifying_apk=2131689890;

    public static int manager_version_format=2131689891;

    public static int manager_waiting_for_download=2131689892;

    public static int manager_you_can_continue_to_the_app_store=2131689893;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_AppManager=2131755512;

    public static int Theme_AppManager_NavigationBar=2131755513;

    private style() {
    }
  }

  public static final class xml {
    public static int app_manager_file_paths=2131886080;

    public static int app_manager_network_security_config=2131886081;

    private xml() {
    }
  }
}
