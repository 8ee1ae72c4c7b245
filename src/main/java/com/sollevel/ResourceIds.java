/*
 * Groups integer resource identifiers into nested holder classes by kind (dimensions, booleans,
 * layouts, views, arrays, strings and raw files), so other code can name a resource by a constant
 * instead of a bare number. The classes have no methods and hold nothing but these final int
 * fields. Nothing here loads or checks a resource. Each group keeps its own band of values, and no
 * two bands overlap. Inside a group the values rise in the same order as the alphabetically sorted
 * names. Some fields get their value inline and others in a static block, and Java treats the two
 * kinds differently.
 */
package com.sollevel;

/**
 * Resource IDs used by the core library.
 */
public final class ResourceIds
{
    /**
     * Resource IDs for integers.
     */
    public static final class DimenIds
    {
        /**
         * A field with a literal initializer, like this one, is a constant variable. It can serve
         * as a switch case label or an annotation value, and code in other classes that reads it
         * holds the number itself. A change to 2131361792 here therefore only reaches those
         * readers once they are rebuilt too.
         */
        public static final int abc_config_activityDefaultDur = 2131361792;
        public static final int abc_config_activityShortDur = 2131361793;
        /**
         * This blank final has no initializer and gets 2131361794 in the static block below. Any
         * outside read first triggers DimenIds initialization, so the reader always sees the
         * assigned value. The value sits between abc_config_activityShortDur (2131361793) and
         * autoconnect_disconnect_lag_interval (2131361796), matching the name order.
         */
        public static final int activity_detection_interval;
        public static final int autoconnect_disconnect_lag_interval;
        public static final int autoconnect_user_suspend_interval;
        public static final int cancel_button_image_alpha = 2131361799;
        public static final int design_snackbar_text_max_lines = 2131361802;
        public static final int google_play_services_version = 2131361803;
        public static final int inherited_geofence_signal_level;
        public static final int internal_memory_space;
        public static final int log_folder_size;
        public static final int max_interscan_interval;
        public static final int min_ac_dwell;
        public static final int min_ac_signal_level;
        public static final int min_signal_level = 2131361812;
        public static final int notification_snooze_timeout = 2131361813;
        public static final int relocation_interval;
        /**
         * This inline constant is 2131361815, one above relocation_interval (2131361814), which is
         * assigned in the static block. Inline and block-assigned fields interleave freely within
         * a group and are ordered only by name.
         */
        public static final int send_log_json_size_limit = 2131361815;
        public static final int service_checker_interval;
        public static final int status_bar_notification_info_maxnum = 2131361818;

        static {
            // Runs once, when DimenIds is first initialized. Each blank final above must be
            // assigned exactly once here or the class does not compile, so adding or removing a
            // blank field means editing this block as well. Readers fetch these fields at run time
            // rather than holding a copy of the number.
            activity_detection_interval = 2131361794;
            autoconnect_disconnect_lag_interval = 2131361796;
            autoconnect_user_suspend_interval = 2131361797;
            inherited_geofence_signal_level = 2131361805;
            internal_memory_space = 2131361806;
            log_folder_size = 2131361808;
            max_interscan_interval = 2131361809;
            min_ac_dwell = 2131361810;
            min_ac_signal_level = 2131361811;
            relocation_interval = 2131361814;
            service_checker_interval = 2131361816;
        }
    }


    /**
     * Resource ID for BOOLEANs.
     */
    public static final class BoolIds
    {
        /**
         * Boolean ids lie in the band 2131034112 to 2131034127. Each is only an int handle for a
         * boolean resource; the true or false value itself is not stored in this class.
         */
        public static final int abc_action_bar_embed_tabs = 2131034112;
        public static final int abc_config_actionMenuItemAllCaps = 2131034114;
        public static final int abc_config_closeDialogWhenTouchOutside = 2131034115;
        public static final int abc_config_showMenuShortcutsWhenKeyboardPresent = 2131034116;
        /**
         * This field gets 2131034117 in the static block, placing it between
         * abc_config_showMenuShortcutsWhenKeyboardPresent (2131034116) and default_bundle
         * (2131034118). As a result the group runs without gaps from 2131034114 to 2131034127.
         */
        public static final int allow_themis_probe;
        public static final int default_bundle;
        public static final int ds_logging = 2131034119;
        public static final int ds_store_personal_creds_locally = 2131034120;
        public static final int enable_activation_help_link = 2131034121;
        public static final int iscore_brand = 2131034122;
        public static final int production_build;
        public static final int save_nb_networks;
        public static final int show_auto_connect_control;
        public static final int show_help = 2131034126;
        public static final int stop_notification;

        static {
            // Six of the fifteen boolean ids are assigned here instead of inline. They give the
            // same values when read, but unlike the inline ones they are not compile-time
            // constants and cannot label a switch case.
            allow_themis_probe = 2131034117;
            default_bundle = 2131034118;
            production_build = 2131034123;
            save_nb_networks = 2131034124;
            show_auto_connect_control = 2131034125;
            stop_notification = 2131034127;
        }
    }


    /**
     * Resource ID for layouts.
     */
    public static final class LayoutIds
    {
        /**
         * Layout ids lie in the band 2131427328 to 2131427446. Only fhis_webview in this group is
         * filled by the static block.
         */
        public static final int abc_action_bar_title_item = 2131427328;
        public static final int abc_action_bar_up_container = 2131427329;
        public static final int abc_action_menu_item_layout = 2131427330;
        public static final int abc_action_menu_layout = 2131427331;
        public static final int abc_action_mode_bar = 2131427332;
        public static final int abc_action_mode_close_item_material = 2131427333;
        public static final int abc_activity_chooser_view = 2131427334;
        public static final int abc_activity_chooser_view_list_item = 2131427335;
        public static final int abc_alert_dialog_material = 2131427337;
        public static final int abc_dialog_title_material = 2131427339;
        public static final int abc_expanded_menu_layout = 2131427340;
        public static final int abc_list_menu_item_checkbox = 2131427341;
        public static final int abc_list_menu_item_icon = 2131427342;
        public static final int abc_list_menu_item_layout = 2131427343;
        public static final int abc_list_menu_item_radio = 2131427344;
        public static final int abc_popup_menu_item_layout = 2131427346;
        public static final int abc_screen_content_include = 2131427347;
        public static final int abc_screen_simple = 2131427348;
        public static final int abc_screen_simple_overlay_action_mode = 2131427349;
        public static final int abc_screen_toolbar = 2131427350;
        public static final int abc_search_dropdown_item_icons_2line = 2131427351;
        public static final int abc_search_view = 2131427352;
        public static final int abc_select_dialog_material = 2131427353;
        /**
         * The value 2131427379 jumps from abc_select_dialog_material (2131427353). Layout values
         * follow name order but are not consecutive.
         */
        public static final int captcha_view = 2131427379;
        public static final int design_layout_snackbar = 2131427386;
        public static final int design_layout_snackbar_include = 2131427387;
        public static final int design_layout_tab_icon = 2131427388;
        public static final int design_layout_tab_text = 2131427389;
        public static final int design_navigation_item = 2131427391;
        public static final int design_navigation_item_header = 2131427392;
        public static final int design_navigation_item_separator = 2131427393;
        public static final int design_navigation_item_subheader = 2131427394;
        public static final int design_navigation_menu = 2131427395;
        /**
         * This blank final gets 2131427402 below. It sorts after design_navigation_menu
         * (2131427395) and before notification_action (2131427421), keeping the group's order.
         */
        public static final int fhis_webview;
        public static final int notification_action = 2131427421;
        public static final int notification_action_tombstone = 2131427422;
        public static final int notification_media_action = 2131427423;
        public static final int notification_media_cancel_action = 2131427424;
        public static final int notification_template_big_media = 2131427425;
        public static final int notification_template_big_media_narrow = 2131427427;
        public static final int notification_template_custom_big = 2131427429;
        public static final int notification_template_icon_group = 2131427430;
        public static final int notification_template_media = 2131427432;
        public static final int notification_template_part_chronometer = 2131427434;
        public static final int notification_template_part_time = 2131427435;
        public static final int place_autocomplete_fragment = 2131427436;
        public static final int place_autocomplete_item_powered_by_google = 2131427437;
        public static final int place_autocomplete_item_prediction = 2131427438;
        public static final int place_autocomplete_progress = 2131427439;
        public static final int select_dialog_item_material = 2131427441;
        public static final int select_dialog_multichoice_material = 2131427442;
        public static final int select_dialog_singlechoice_material = 2131427443;
        public static final int support_simple_spinner_dropdown_item = 2131427446;

        static {
            // This is the only statement in the initializer. Because fhis_webview is not a
            // constant variable, a switch over layout ids cannot use it as a case label, while
            // every other layout id here can.
            fhis_webview = 2131427402;
        }
    }


    /**
     * Resource Id  for  VIEW ELEMENTS.
     */
    public static final class ViewIds
    {
        /**
         * Each view name maps to a distinct value. View ids span 2131296262 to 2131296811, and no
         * other group uses that range, so a value from it cannot collide with a dimension, layout
         * or string id.
         */
        public static final int action0 = 2131296262;
        public static final int action_bar = 2131296263;
        public static final int action_bar_activity_content = 2131296264;
        public static final int action_bar_container = 2131296265;
        public static final int action_bar_root = 2131296266;
        public static final int action_bar_spinner = 2131296267;
        public static final int action_bar_subtitle = 2131296268;
        public static final int action_bar_title = 2131296269;
        public static final int action_container = 2131296270;
        public static final int action_context_bar = 2131296271;
        public static final int action_divider = 2131296272;
        public static final int action_image = 2131296273;
        public static final int action_menu_divider = 2131296274;
        public static final int action_menu_presenter = 2131296275;
        public static final int action_mode_bar = 2131296276;
        public static final int action_mode_bar_stub = 2131296277;
        public static final int action_mode_close_button = 2131296278;
        public static final int action_text = 2131296283;
        public static final int actions = 2131296284;
        public static final int activity_chooser_view_content = 2131296285;
        public static final int adjust_height = 2131296289;
        public static final int adjust_width = 2131296290;
        public static final int alertTitle = 2131296291;
        public static final int always = 2131296293;
        public static final int async = 2131296296;
        public static final int auto = 2131296297;
        public static final int beginning = 2131296300;
        public static final int blocking = 2131296301;
        public static final int bottom = 2131296302;
        public static final int buttonClose = 2131296349;
        public static final int buttonDone = 2131296350;
        public static final int buttonPanel = 2131296351;
        public static final int buttonRefresh = 2131296352;
        public static final int cancel_action = 2131296354;
        public static final int center = 2131296356;
        public static final int center_horizontal = 2131296357;
        public static final int center_vertical = 2131296358;
        public static final int checkbox = 2131296360;
        public static final int chronometer = 2131296361;
        public static final int clip_horizontal = 2131296362;
        public static final int clip_vertical = 2131296363;
        public static final int collapseActionView = 2131296364;
        public static final int contentPanel = 2131296367;
        public static final int custom = 2131296372;
        public static final int customPanel = 2131296373;
        public static final int dark = 2131296374;
        public static final int decor_content_parent = 2131296375;
        public static final int default_activity_button = 2131296376;
        public static final int disableHome = 2131296382;
        public static final int edit_query = 2131296383;
        public static final int end = 2131296384;
        public static final int end_padder = 2131296385;
        public static final int enterAlways = 2131296386;
        public static final int enterAlwaysCollapsed = 2131296387;
        public static final int errorTextView = 2131296388;
        public static final int exitUntilCollapsed = 2131296429;
        public static final int expand_activities_button = 2131296430;
        public static final int expanded_menu = 2131296431;
        public static final int fill = 2131296433;
        public static final int fill_horizontal = 2131296434;
        public static final int fill_vertical = 2131296435;
        public static final int fixed = 2131296436;
        public static final int forever = 2131296439;
        public static final int home = 2131296442;
        public static final int homeAsUp = 2131296443;
        public static final int hybrid = 2131296454;
        public static final int icon = 2131296457;
        public static final int icon_group = 2131296458;
        public static final int icon_only = 2131296459;
        public static final int ifRoom = 2131296460;
        public static final int image = 2131296461;
        public static final int imageView1 = 2131296462;
        public static final int info = 2131296463;
        public static final int inputTextView1 = 2131296464;
        public static final int italic = 2131296472;
        public static final int left = 2131296498;
        public static final int light = 2131296499;
        public static final int line1 = 2131296500;
        public static final int line3 = 2131296501;
        public static final int listMode = 2131296502;
        public static final int list_item = 2131296503;
        public static final int media_actions = 2131296522;
        public static final int middle = 2131296524;
        public static final int mini = 2131296525;
        public static final int multiply = 2131296526;
        public static final int never = 2131296529;
        public static final int none = 2131296530;
        public static final int normal = 2131296531;
        public static final int notification_background = 2131296532;
        public static final int notification_main_column = 2131296533;
        public static final int notification_main_column_container = 2131296534;
        public static final int parallax = 2131296536;
        public static final int parentPanel = 2131296538;
        public static final int pin = 2131296553;
        public static final int place_autocomplete_clear_button = 2131296554;
        public static final int place_autocomplete_powered_by_google = 2131296556;
        public static final int place_autocomplete_prediction_primary_text = 2131296557;
        public static final int place_autocomplete_prediction_secondary_text = 2131296558;
        public static final int place_autocomplete_progress = 2131296559;
        public static final int place_autocomplete_search_button = 2131296560;
        public static final int place_autocomplete_search_input = 2131296561;
        public static final int place_autocomplete_separator = 2131296562;
        public static final int progress_circular = 2131296565;
        public static final int progress_horizontal = 2131296566;
        public static final int radio = 2131296567;
        public static final int right = 2131296568;
        public static final int right_icon = 2131296569;
        public static final int right_side = 2131296570;
        public static final int satellite = 2131296607;
        public static final int screen = 2131296611;
        public static final int scroll = 2131296612;
        public static final int scrollView = 2131296615;
        public static final int scrollable = 2131296616;
        public static final int search_badge = 2131296617;
        public static final int search_bar = 2131296618;
        public static final int search_button = 2131296619;
        public static final int search_close_btn = 2131296620;
        public static final int search_edit_frame = 2131296621;
        public static final int search_go_btn = 2131296622;
        public static final int search_mag_icon = 2131296623;
        public static final int search_plate = 2131296624;
        public static final int search_src_text = 2131296625;
        public static final int search_voice_btn = 2131296626;
        public static final int select_dialog_listview = 2131296628;
        public static final int shortcut = 2131296634;
        public static final int showCustom = 2131296635;
        public static final int showHome = 2131296636;
        public static final int showTitle = 2131296637;
        public static final int snackbar_action = 2131296639;
        public static final int snackbar_text = 2131296640;
        public static final int split_action_bar = 2131296643;
        public static final int src_atop = 2131296646;
        public static final int src_in = 2131296647;
        public static final int src_over = 2131296648;
        public static final int standard = 2131296649;
        public static final int start = 2131296650;
        public static final int status_bar_latest_event_content = 2131296651;
        public static final int submit_area = 2131296653;
        public static final int tabMode = 2131296661;
        public static final int terrain = 2131296664;
        public static final int text = 2131296665;
        public static final int text2 = 2131296666;
        public static final int textSpacerNoButtons = 2131296667;
        public static final int text_description = 2131296669;
        public static final int text_header = 2131296670;
        public static final int time = 2131296691;
        public static final int title = 2131296692;
        public static final int title_template = 2131296694;
        public static final int top = 2131296709;
        public static final int topPanel = 2131296710;
        public static final int up = 2131296800;
        public static final int useLogo = 2131296801;
        public static final int view_offset_helper = 2131296802;
        /**
         * This field gets 2131296804 in the block below, between view_offset_helper (2131296802)
         * and wide (2131296806).
         */
        public static final int webkit;
        public static final int wide = 2131296806;
        public static final int withText = 2131296809;
        public static final int wrap_content = 2131296811;

        static {
            // This is the sole static assignment in ViewIds. The first access to a non-constant
            // field such as webkit triggers this class's initialization. Reading a constant field
            // like wide does not trigger it, because the value is already known where it is read.
            webkit = 2131296804;
        }
    }


    /**
     * Resource ID for Arrays.
     */
    public static final class ArrayIds
    {
        /**
         * All three array ids are blank finals, so no array id can label a switch case. They are
         * consecutive, 2130903040 through 2130903042, and form the lowest band of any group.
         */
        public static final int beta_customer;
        public static final int packages_analytic_off;
        public static final int packages_ipass;

        static {
            // Runs on the first read of any ArrayIds field, since none of them is a constant. The
            // three assignments do not depend on one another, so their order here does not affect
            // the values.
            beta_customer = 2130903040;
            packages_analytic_off = 2130903041;
            packages_ipass = 2130903042;
        }
    }


    /**
     * Resource Id  for Strings
     */
    public static final class StringIds
    {
        /**
         * String ids occupy 2131689472 to 2131689733, the highest band in the class. The number
         * only names the string resource; the text itself is not held here.
         */
        public static final int abc_action_bar_home_description = 2131689472;
        public static final int abc_action_bar_up_description = 2131689473;
        public static final int abc_action_menu_overflow_description = 2131689474;
        public static final int abc_action_mode_done = 2131689475;
        public static final int abc_activity_chooser_view_see_all = 2131689476;
        public static final int abc_activitychooserview_choose_application = 2131689477;
        public static final int abc_search_hint = 2131689492;
        public static final int abc_searchview_description_clear = 2131689493;
        public static final int abc_searchview_description_query = 2131689494;
        public static final int abc_searchview_description_search = 2131689495;
        public static final int abc_searchview_description_submit = 2131689496;
        public static final int abc_searchview_description_voice = 2131689497;
        public static final int abc_shareactionprovider_share_with = 2131689498;
        public static final int abc_shareactionprovider_share_with_application = 2131689499;
        public static final int abc_toolbar_collapse_description = 2131689500;
        public static final int activation_help_link_url = 2131689510;
        public static final int activation_logger_url = 2131689511;
        /**
         * This blank final gets 2131689557 in the static block, between activation_logger_url
         * (2131689511) and answer (2131689559).
         */
        public static final int am_i_on_url;
        public static final int answer = 2131689559;
        public static final int app_name = 2131689560;
        public static final int app_usage_other = 2131689561;
        public static final int appbar_scrolling_view_behavior = 2131689562;
        public static final int bite;
        public static final int captcha = 2131689584;
        public static final int captcha_description = 2131689585;
        public static final int captcha_error = 2131689586;
        public static final int captcha_title = 2131689587;
        public static final int common_google_play_services_enable_button = 2131689593;
        public static final int common_google_play_services_enable_text = 2131689594;
        public static final int common_google_play_services_enable_title = 2131689595;
        public static final int common_google_play_services_install_button = 2131689596;
        public static final int common_google_play_services_install_title = 2131689598;
        public static final int common_google_play_services_notification_ticker = 2131689600;
        public static final int common_google_play_services_unknown_issue = 2131689601;
        public static final int common_google_play_services_unsupported_text = 2131689602;
        public static final int common_google_play_services_update_button = 2131689603;
        public static final int common_google_play_services_update_text = 2131689604;
        public static final int common_google_play_services_update_title = 2131689605;
        public static final int common_google_play_services_updating_text = 2131689606;
        public static final int common_google_play_services_wear_update_text = 2131689607;
        public static final int common_open_on_phone = 2131689608;
        public static final int common_signin_button_text = 2131689609;
        public static final int common_signin_button_text_long = 2131689610;
        public static final int connecting_notification_title = 2131689611;
        public static final int ds_reachability_domain = 2131689620;
        public static final int entity_name;
        /**
         * exabyte, gigabyte, kilobyte, megabyte, petabyte, terabyte and zetabyte are separate ids,
         * not size multipliers. Their values follow name order, not magnitude: for example
         * kilobyte is 2131689671 and megabyte is 2131689675.
         */
        public static final int exabyte;
        public static final int ga_trackingId;
        public static final int gigabyte;
        public static final int hotspot_finder_url = 2131689651;
        public static final int ipass_configuration_version;
        public static final int ipass_internal_version_number;
        public static final int kilobyte;
        public static final int log_upload_battery_threshold;
        public static final int log_version_code;
        public static final int megabyte;
        public static final int petabyte;
        public static final int place_autocomplete_clear_button = 2131689686;
        public static final int place_autocomplete_search_hint = 2131689687;
        public static final int privacy_policy_link_url = 2131689690;
        public static final int product_name = 2131689692;
        public static final int product_url = 2131689693;
        public static final int product_url_name = 2131689694;
        public static final int response_sub_string;
        public static final int sdk_trackerId;
        public static final int sendlogs_emailaddress = 2131689701;
        public static final int status_bar_notification_info_overflow = 2131689702;
        public static final int target_class;
        public static final int terabyte;
        public static final int web_activation_url = 2131689731;
        /**
         * At 2131689733 this is the highest value in the class. It is assigned in the static block
         * and is the last string id both by name and by number, above web_activation_url
         * (2131689731).
         */
        public static final int zetabyte;

        static {
            // Eighteen of the string ids are assigned here. Any new blank final string id needs a
            // line in this block, since a blank static final left unassigned stops the class from
            // compiling.
            am_i_on_url = 2131689557;
            bite = 2131689563;
            entity_name = 2131689622;
            exabyte = 2131689630;
            ga_trackingId = 2131689637;
            gigabyte = 2131689640;
            ipass_configuration_version = 2131689661;
            ipass_internal_version_number = 2131689662;
            kilobyte = 2131689671;
            log_upload_battery_threshold = 2131689673;
            log_version_code = 2131689674;
            megabyte = 2131689675;
            petabyte = 2131689685;
            response_sub_string = 2131689696;
            sdk_trackerId = 2131689697;
            target_class = 2131689707;
            terabyte = 2131689708;
            zetabyte = 2131689733;
        }
    }

    /**
     * Resource Id  for RAW objects
     */
    public static final class RawIds
    {
        /**
         * Raw ids run consecutively from build (2131623956) to serverconfig (2131623964), nine
         * values for nine fields. Only demeterschema has an inline value, so it alone among them
         * is a compile-time constant.
         */
        public static final int build;
        public static final int demeterschema = 2131623957;
        public static final int logback;
        public static final int omclientconfig;
        public static final int omconfig;
        public static final int open_mobile_profile;
        public static final int partnerconfig;
        public static final int profileconfig;
        public static final int serverconfig;

        static {
            // These eight assignments fill every raw id except demeterschema. Its value,
            // 2131623957, falls between build here and logback.
            build = 2131623956;
            logback = 2131623958;
            omclientconfig = 2131623959;
            omconfig = 2131623960;
            open_mobile_profile = 2131623961;
            partnerconfig = 2131623962;
            profileconfig = 2131623963;
            serverconfig = 2131623964;
        }
    }
}
