package com.zalmerex;

public final class R {

    private R() {}

    public static final class anim {

        public static final int shutter_fade_in = 2130772012;

        public static final int shutter_fade_out = 2130772013;

        private anim() {}
    }

    public static final class color {

        public static final int alertDialogBackground = 2131099675;

        public static final int camera_carousel_preview_border = 2131099697;

        public static final int filter_preview_border = 2131099780;

        public static final int filter_preview_unselected_text = 2131099781;

        public static final int notice_banner_background = 2131100611;

        public static final int notice_banner_text = 2131100612;

        private color() {}
    }

    public static final class dimen {

        public static final int filter_preview_size = 2131165386;

        public static final int focus_indicator_size = 2131165388;

        public static final int focus_indicator_stroke_size = 2131165389;

        public static final int notice_banner_corner_radius = 2131166249;

        public static final int shutter_button_inner_circle_size = 2131166265;

        public static final int shutter_button_size = 2131166266;

        private dimen() {}
    }

    public static final class drawable {

        public static final int baseline_add_24 = 2131230842;

        public static final int baseline_blur_on_24 = 2131230843;

        public static final int baseline_close_24 = 2131230844;

        public static final int baseline_delete_24 = 2131230845;

        public static final int baseline_grid_view_24 = 2131230846;

        public static final int baseline_photo_filter_24 = 2131230847;

        public static final int baseline_photo_library_24 = 2131230848;

        public static final int distortion_grid = 2131230902;

        public static final int ic_baseline_fullscreen_24 = 2131230989;

        public static final int ic_baseline_fullscreen_exit_24 = 2131230990;

        public static final int ic_check_white_24dp = 2131230997;

        public static final int ic_crop_white_24dp = 2131231000;

        public static final int ic_flash_auto_white_24dp = 2131231003;

        public static final int ic_flash_off_white_24dp = 2131231004;

        public static final int ic_flash_on_white_24dp = 2131231005;

        public static final int ic_rotate_left_white_24dp = 2131231020;

        public static final int notice_banner_background = 2131231160;

        public static final int outline_arrow_back_24 = 2131231175;

        public static final int outline_crop_rotate_24 = 2131231176;

        public static final int outline_remove_selection_24 = 2131231177;

        public static final int outline_select_all_24 = 2131231178;

        public static final int outline_touch_app_24 = 2131231179;

        public static final int outline_view_array_24 = 2131231180;

        public static final int straightened_distortion_grid = 2131231182;

        public static final int test = 2131231183;

        public static final int test_landscape = 2131231184;

        public static final int demo_image = 2131231185;

        public static final int filtering_wand = 2131231186;

        public static final int ic_close_big = 2131231187;

        public static final int ic_delete_big = 2131231188;

        public static final int rotate_90_cw = 2131231189;

        private drawable() {}
    }

    public static final class id {

        public static final int barcode_overlay = 2131361898;

        public static final int batch_mode_bottom_sheet = 2131361901;

        public static final int bottom_toolbar = 2131361910;

        public static final int cancel_button = 2131361930;

        public static final int codes_recycler_view = 2131361950;

        public static final int container = 2131361969;

        public static final int done_button = 2131362005;

        public static final int empty_state_text = 2131362025;

        public static final int focus_indicator = 2131362109;

        public static final int image_layout = 2131362145;

        public static final int image_view = 2131362146;

        public static final int magnifier_view = 2131362176;

        public static final int overlay_surface = 2131362284;

        public static final int post_processing_view = 2131362303;

        public static final int preview_carousel = 2131362305;

        public static final int preview_layout = 2131362306;

        public static final int preview_surface_view = 2131362307;

        public static final int progress_bar = 2131362309;

        public static final int readability_warning_layout = 2131362314;

        public static final int scan_fragment_container = 2131362331;

        public static final int scan_fragment_layout = 2131362332;

        public static final int shutter_view = 2131362358;

        public static final int title_text = 2131362436;

        public static final int top_toolbar = 2131362443;

        public static final int topbar = 2131362444;

        public static final int user_guidance = 2131362463;

        private id() {}
    }

    public static final class layout {

        public static final int barcode_scan_activity = 2131558431;

        public static final int batch_mode_bottom_sheet = 2131558432;

        public static final int border_detection_fragment = 2131558433;

        public static final int camera_fragment = 2131558438;

        public static final int post_processing_fragment = 2131558553;

        public static final int scan_activity = 2131558554;

        public static final int scan_fragment = 2131558555;

        private layout() {}
    }

    public static final class plurals {

        public static final int gssdk_batch_mode_codes_detected = 2131755010;

        public static final int gssdk_flow_confirm_cancellation = 2131755011;

        private plurals() {}
    }

    public static final class raw {

        public static final int ocr_languages = 2131820547;

        private raw() {}
    }

    public static final class string {

        public static final int gssdk_action_back = 2131886278;

        public static final int gssdk_action_cancel = 2131886279;

        public static final int gssdk_action_capture = 2131886280;

        public static final int gssdk_action_change_filter = 2131886281;

        public static final int gssdk_action_clear_selection = 2131886282;

        public static final int gssdk_action_crop = 2131886283;

        public static final int gssdk_action_delete = 2131886284;

        public static final int gssdk_action_discard = 2131886285;

        public static final int gssdk_action_distortion = 2131886286;

        public static final int gssdk_action_done = 2131886287;

        public static final int gssdk_action_edit = 2131886288;

        public static final int gssdk_action_edit_pages = 2131886289;

        public static final int gssdk_action_filters = 2131886290;

        public static final int gssdk_action_keep = 2131886291;

        public static final int gssdk_action_next = 2131886292;

        public static final int gssdk_action_recrop = 2131886293;

        public static final int gssdk_action_retake = 2131886294;

        public static final int gssdk_action_retry = 2131886295;

        public static final int gssdk_action_rotate = 2131886296;

        public static final int gssdk_action_rotate_left = 2131886297;

        public static final int gssdk_action_select = 2131886298;

        public static final int gssdk_action_select_all = 2131886299;

        public static final int gssdk_action_show_grid_view = 2131886300;

        public static final int gssdk_action_show_list_view = 2131886301;

        public static final int gssdk_action_submit = 2131886302;

        public static final int gssdk_action_unselect = 2131886303;

        public static final int gssdk_batch_mode_no_code_found = 2131886304;

        public static final int gssdk_batch_mode_title = 2131886305;

        public static final int gssdk_camera_permission_denied_message = 2131886306;

        public static final int gssdk_camera_permission_denied_title = 2131886307;

        public static final int gssdk_crop_autodetect = 2131886308;

        public static final int gssdk_crop_maximize = 2131886309;

        public static final int gssdk_distortion_correction = 2131886310;

        public static final int gssdk_edit_pages_reorder_hint = 2131886311;

        public static final int gssdk_filter_automatic = 2131886312;

        public static final int gssdk_filter_automatic_black_and_white = 2131886313;

        public static final int gssdk_filter_automatic_color = 2131886314;

        public static final int gssdk_filter_automatic_monochrome = 2131886315;

        public static final int gssdk_filter_black_and_white = 2131886316;

        public static final int gssdk_filter_color = 2131886317;

        public static final int gssdk_filter_dark_background = 2131886318;

        public static final int gssdk_filter_instructions = 2131886319;

        public static final int gssdk_filter_monochrome = 2131886320;

        public static final int gssdk_filter_none = 2131886321;

        public static final int gssdk_filter_photo = 2131886322;

        public static final int gssdk_filter_soft_black_and_white = 2131886323;

        public static final int gssdk_filter_soft_color = 2131886324;

        public static final int gssdk_filter_strong_black_and_white = 2131886325;

        public static final int gssdk_filter_strong_color = 2131886326;

        public static final int gssdk_filter_strong_monochrome = 2131886327;

        public static final int gssdk_flash_mode = 2131886328;

        public static final int gssdk_flash_mode_auto = 2131886329;

        public static final int gssdk_flash_mode_off = 2131886330;

        public static final int gssdk_flash_mode_on = 2131886331;

        public static final int gssdk_flow_add_page = 2131886332;

        public static final int gssdk_flow_add_pages = 2131886333;

        public static final int gssdk_flow_cancel = 2131886334;

        public static final int gssdk_flow_confirm_cancellation_keep_scanning = 2131886335;

        public static final int gssdk_flow_done = 2131886336;

        public static final int gssdk_flow_page = 2131886337;

        public static final int gssdk_off = 2131886338;

        public static final int gssdk_on = 2131886339;

        public static final int gssdk_page_count = 2131886340;

        public static final int gssdk_photo_library_button = 2131886341;

        public static final int gssdk_progress_generating_document = 2131886342;

        public static final int gssdk_progress_processing = 2131886343;

        public static final int gssdk_progress_recognizing_text = 2131886344;

        public static final int gssdk_review_and_submit = 2131886345;

        public static final int gssdk_settings = 2131886346;

        public static final int gssdk_user_guidance_document_found = 2131886347;

        public static final int gssdk_user_guidance_readability = 2131886348;

        public static final int gssdk_user_guidance_searching = 2131886349;

        public static final int license_key_api_url = 2131886355;

        public static final int gssdk_action_choose_filter = 2131886356;

        public static final int gssdk_action_choose_filter_short = 2131886357;

        public static final int gssdk_action_close = 2131886358;

        public static final int gssdk_action_rotate90 = 2131886359;

        public static final int gssdk_action_rotate90_short = 2131886360;

        private string() {}
    }

    public static final class style {

        public static final int MaterialAlertDialog_App = 2131951958;

        public static final int SDKTheme = 2131952017;

        public static final int ThemeOverlay_App_MaterialAlertDialog = 2131952374;

        public static final int Widget_App_Button = 2131952495;

        private style() {}
    }
}
