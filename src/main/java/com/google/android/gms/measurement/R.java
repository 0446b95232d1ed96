package com.google.android.gms.measurement;

public final class R {

    public static final class id {

        public static final int wide = 2131755089;
        public static final int satellite = 2131755080;
        public static final int place_autocomplete_prediction_primary_text = 2131755320;
        public static final int icon_only = 2131755087;
        public static final int place_autocomplete_prediction_secondary_text = 2131755321;
        public static final int normal = 2131755030;
        public static final int hybrid = 2131755079;
        public static final int dark = 2131755091;
        public static final int wrap_content = 2131755094;
        public static final int place_autocomplete_powered_by_google = 2131755318;
        public static final int adjust_height = 2131755077;
        public static final int adjust_width = 2131755078;
        public static final int terrain = 2131755081;
        public static final int none = 2131755034;
        public static final int place_autocomplete_progress = 2131755319;
        public static final int place_autocomplete_search_button = 2131755314;
        public static final int place_autocomplete_separator = 2131755317;
        public static final int light = 2131755022;
        public static final int auto = 2131755090;
        public static final int standard = 2131755088;
        public static final int place_autocomplete_clear_button = 2131755316;
        public static final int place_autocomplete_search_input = 2131755315;
    }

    public static final class string {

        public static final int common_open_on_phone = 2131296301;
        public static final int common_signin_button_text_long = 2131296303;
        public static final int common_google_play_services_network_error_title = 2131296286;
        public static final int common_google_play_services_restricted_profile_text = 2131296288;
        public static final int common_google_play_services_wear_update_text = 2131296300;
        public static final int common_google_play_services_api_unavailable_text = 2131296275;
        public static final int common_google_play_services_restricted_profile_title = 2131296289;
        public static final int place_autocomplete_clear_button = 2131296304;
        public static final int common_google_play_services_enable_title = 2131296278;
        public static final int common_google_play_services_update_text = 2131296296;
        public static final int auth_google_play_services_client_facebook_display_name = 2131296321;
        public static final int common_google_play_services_install_title = 2131296282;
        public static final int common_signin_button_text = 2131296302;
        public static final int common_google_play_services_notification_ticker = 2131296287;
        public static final int common_google_play_services_sign_in_failed_text = 2131296290;
        public static final int common_google_play_services_enable_button = 2131296276;
        public static final int common_google_play_services_install_button = 2131296279;
        public static final int common_google_play_services_updating_text = 2131296298;
        public static final int common_google_play_services_unknown_issue = 2131296292;
        public static final int common_google_play_services_network_error_text = 2131296285;
        public static final int common_google_play_services_invalid_account_title = 2131296284;
        public static final int common_google_play_services_updating_title = 2131296299;
        public static final int common_google_play_services_install_text_tablet = 2131296281;
        public static final int auth_google_play_services_client_google_display_name = 2131296322;
        public static final int common_google_play_services_enable_text = 2131296277;
        public static final int common_google_play_services_install_text_phone = 2131296280;
        public static final int common_google_play_services_unsupported_title = 2131296294;
        public static final int common_google_play_services_invalid_account_text = 2131296283;
        public static final int common_google_play_services_unsupported_text = 2131296293;
        public static final int place_autocomplete_search_hint = 2131296305;
        public static final int common_google_play_services_update_title = 2131296297;
        public static final int common_google_play_services_sign_in_failed_title = 2131296291;
        public static final int common_google_play_services_update_button = 2131296295;
    }

    public static final class drawable {

        public static final int common_plus_signin_btn_icon_light_pressed = 2130837621;
        public static final int common_google_signin_btn_text_light_focused = 2130837608;
        public static final int common_plus_signin_btn_icon_light_normal = 2130837620;
        public static final int common_plus_signin_btn_icon_dark_pressed = 2130837616;
        public static final int common_google_signin_btn_icon_dark_disabled = 2130837592;
        public static final int common_google_signin_btn_icon_light_normal = 2130837599;
        public static final int common_plus_signin_btn_text_light = 2130837627;
        public static final int common_google_signin_btn_text_light = 2130837606;
        public static final int common_plus_signin_btn_text_light_pressed = 2130837631;
        public static final int common_plus_signin_btn_icon_dark = 2130837612;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837593;
        public static final int common_plus_signin_btn_icon_light = 2130837617;
        public static final int common_ic_googleplayservices = 2130837611;
        public static final int common_full_open_on_phone = 2130837590;
        public static final int common_google_signin_btn_text_light_pressed = 2130837610;
        public static final int common_google_signin_btn_text_dark = 2130837601;
        public static final int places_ic_clear = 2130837656;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837594;
        public static final int powered_by_google_light = 2130837659;
        public static final int common_google_signin_btn_text_dark_focused = 2130837603;
        public static final int powered_by_google_dark = 2130837658;
        public static final int common_google_signin_btn_icon_dark_pressed = 2130837595;
        public static final int common_plus_signin_btn_text_dark_pressed = 2130837626;
        public static final int common_plus_signin_btn_text_light_disabled = 2130837628;
        public static final int common_google_signin_btn_icon_light_disabled = 2130837597;
        public static final int common_plus_signin_btn_icon_light_disabled = 2130837618;
        public static final int common_google_signin_btn_icon_light_focused = 2130837598;
        public static final int places_ic_search = 2130837657;
        public static final int common_plus_signin_btn_text_dark = 2130837622;
        public static final int common_google_signin_btn_icon_light = 2130837596;
        public static final int common_plus_signin_btn_text_light_normal = 2130837630;
        public static final int common_google_signin_btn_text_dark_pressed = 2130837605;
        public static final int common_plus_signin_btn_text_dark_disabled = 2130837623;
        public static final int common_plus_signin_btn_text_light_focused = 2130837629;
        public static final int common_plus_signin_btn_text_dark_focused = 2130837624;
        public static final int common_google_signin_btn_text_dark_disabled = 2130837602;
        public static final int common_plus_signin_btn_icon_dark_disabled = 2130837613;
        public static final int common_plus_signin_btn_icon_dark_focused = 2130837614;
        public static final int common_google_signin_btn_text_dark_normal = 2130837604;
        public static final int common_plus_signin_btn_text_dark_normal = 2130837625;
        public static final int common_google_signin_btn_text_light_disabled = 2130837607;
        public static final int common_google_signin_btn_text_light_normal = 2130837609;
        public static final int common_plus_signin_btn_icon_light_focused = 2130837619;
        public static final int common_google_signin_btn_icon_dark = 2130837591;
        public static final int common_google_signin_btn_icon_light_pressed = 2130837600;
        public static final int common_plus_signin_btn_icon_dark_normal = 2130837615;
    }

    public static final class dimen {

        public static final int place_autocomplete_separator_start = 2131427456;
        public static final int place_autocomplete_powered_by_google_height = 2131427448;
        public static final int place_autocomplete_prediction_primary_text = 2131427452;
        public static final int place_autocomplete_progress_horizontal_margin = 2131427454;
        public static final int place_autocomplete_button_padding = 2131427447;
        public static final int place_autocomplete_progress_size = 2131427455;
        public static final int place_autocomplete_prediction_horizontal_margin = 2131427451;
        public static final int place_autocomplete_prediction_secondary_text = 2131427453;
        public static final int place_autocomplete_powered_by_google_start = 2131427449;
        public static final int place_autocomplete_prediction_height = 2131427450;
    }

    public static final class style {
    }

    public static final class color {

        public static final int common_google_signin_btn_text_light_default = 2131689508;
        public static final int common_plus_signin_btn_text_light = 2131689622;
        public static final int common_plus_signin_btn_text_dark_pressed = 2131689515;
        public static final int common_google_signin_btn_text_dark_focused = 2131689506;
        public static final int place_autocomplete_separator = 2131689578;
        public static final int place_autocomplete_search_text = 2131689577;
        public static final int common_google_signin_btn_text_light = 2131689620;
        public static final int common_plus_signin_btn_text_light_pressed = 2131689519;
        public static final int common_plus_signin_btn_text_light_default = 2131689516;
        public static final int place_autocomplete_prediction_primary_text_highlight = 2131689574;
        public static final int common_google_signin_btn_text_dark_pressed = 2131689507;
        public static final int common_action_bar_splitter = 2131689503;
        public static final int place_autocomplete_prediction_secondary_text = 2131689575;
        public static final int common_plus_signin_btn_text_dark_disabled = 2131689513;
        public static final int common_google_signin_btn_text_light_pressed = 2131689511;
        public static final int common_plus_signin_btn_text_dark_focused = 2131689514;
        public static final int common_google_signin_btn_text_dark_disabled = 2131689505;
        public static final int place_autocomplete_search_hint = 2131689576;
        public static final int place_autocomplete_prediction_primary_text = 2131689573;
        public static final int common_google_signin_btn_text_light_focused = 2131689510;
        public static final int common_plus_signin_btn_text_dark_default = 2131689512;
        public static final int common_plus_signin_btn_text_light_focused = 2131689518;
        public static final int common_google_signin_btn_text_dark = 2131689619;
        public static final int common_google_signin_btn_text_dark_default = 2131689504;
        public static final int common_plus_signin_btn_text_light_disabled = 2131689517;
        public static final int common_plus_signin_btn_text_dark = 2131689621;
        public static final int common_google_signin_btn_text_light_disabled = 2131689509;
    }

    public static final class styleable {

        public static final int MapAttrs_uiRotateGestures = 8;
        public static final int MapAttrs_uiCompass = 7;
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int MapAttrs_ambientEnabled = 16;
        public static final int MapAttrs_zOrderOnTop = 14;
        public static final int MapAttrs_uiMapToolbar = 15;
        public static final int SignInButton_scopeUris = 2;
        public static final int SignInButton_buttonSize = 0;
        public static final int MapAttrs_cameraZoom = 5;
        public static final int MapAttrs_cameraTilt = 4;
        public static final int[] MapAttrs = new int[]{
                2130772120, 2130772121, 2130772122, 2130772123, 2130772124,
                2130772125, 2130772126, 2130772127, 2130772128, 2130772129,
                2130772130, 2130772131, 2130772132, 2130772133, 2130772134,
                2130772135, 2130772136
        };
        public static final int MapAttrs_uiScrollGestures = 9;
        public static final int MapAttrs_liteMode = 6;
        public static final int MapAttrs_cameraBearing = 1;
        public static final int MapAttrs_useViewLifecycle = 13;
        public static final int SignInButton_colorScheme = 1;
        public static final int[] LoadingImageView = new int[]{2130772117, 2130772118, 2130772119};
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] SignInButton = new int[]{2130772178, 2130772179, 2130772180};
        public static final int MapAttrs_cameraTargetLng = 3;
        public static final int MapAttrs_uiTiltGestures = 10;
        public static final int MapAttrs_cameraTargetLat = 2;
        public static final int MapAttrs_uiZoomControls = 11;
        public static final int MapAttrs_uiZoomGestures = 12;
        public static final int MapAttrs_mapType = 0;
    }

    public static final class layout {

        public static final int place_autocomplete_fragment = 2130968658;
        public static final int place_autocomplete_item_prediction = 2130968660;
        public static final int place_autocomplete_item_powered_by_google = 2130968659;
        public static final int place_autocomplete_progress = 2130968661;
    }

    public static final class integer {

        public static final int google_play_services_version = 2131558405;
    }

    public static final class raw {

        public static final int gtm_analytics = 2131230721;
    }

    public static final class attr {

        public static final int circleCrop = 2130772119;
        public static final int scopeUris = 2130772180;
        public static final int uiMapToolbar = 2130772135;
        public static final int colorScheme = 2130772179;
        public static final int uiZoomControls = 2130772131;
        public static final int mapType = 2130772120;
        public static final int ambientEnabled = 2130772136;
        public static final int cameraTargetLat = 2130772122;
        public static final int uiScrollGestures = 2130772129;
        public static final int cameraTilt = 2130772124;
        public static final int liteMode = 2130772126;
        public static final int cameraTargetLng = 2130772123;
        public static final int uiCompass = 2130772127;
        public static final int cameraZoom = 2130772125;
        public static final int imageAspectRatioAdjust = 2130772117;
        public static final int uiRotateGestures = 2130772128;
        public static final int uiZoomGestures = 2130772132;
        public static final int zOrderOnTop = 2130772134;
        public static final int buttonSize = 2130772178;
        public static final int cameraBearing = 2130772121;
        public static final int imageAspectRatio = 2130772118;
        public static final int uiTiltGestures = 2130772130;
        public static final int useViewLifecycle = 2130772133;
    }
}
