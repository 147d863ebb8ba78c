package androidx.lifecycle.extensions;

public final class R {

    private R() {}

    public static final class anim {
        private anim() {}
        public static int fragment_fast_out_extra_slow_in = 2130771996;
    }

    public static final class attr {
        private attr() {}
        public static int alpha = 2130968621;
        public static int font = 2130969013;
        public static int fontProviderAuthority = 2130969015;
        public static int fontProviderCerts = 2130969016;
        public static int fontProviderFetchStrategy = 2130969017;
        public static int fontProviderFetchTimeout = 2130969018;
        public static int fontProviderPackage = 2130969019;
        public static int fontProviderQuery = 2130969020;
        public static int fontStyle = 2130969022;
        public static int fontVariationSettings = 2130969023;
        public static int fontWeight = 2130969024;
        public static int ttcIndex = 2130969593;
    }

    public static final class color {
        private color() {}
        public static int notification_action_color_filter = 2131100271;
        public static int notification_icon_bg_color = 2131100272;
        public static int ripple_material_light = 2131100311;
        public static int secondary_text_default_material_light = 2131100317;
    }

    public static final class dimen {
        private dimen() {}
        public static int compat_button_inset_horizontal_material = 2131165275;
        public static int compat_button_inset_vertical_material = 2131165276;
        public static int compat_button_padding_horizontal_material = 2131165277;
        public static int compat_button_padding_vertical_material = 2131165278;
        public static int compat_control_corner_material = 2131165279;
        public static int compat_notification_large_icon_max_height = 2131165280;
        public static int compat_notification_large_icon_max_width = 2131165281;
        public static int notification_action_icon_size = 2131165753;
        public static int notification_action_text_size = 2131165754;
        public static int notification_big_circle_margin = 2131165755;
        public static int notification_content_margin_start = 2131165756;
        public static int notification_large_icon_height = 2131165757;
        public static int notification_large_icon_width = 2131165758;
        public static int notification_main_column_padding_top = 2131165759;
        public static int notification_media_narrow_margin = 2131165760;
        public static int notification_right_icon_size = 2131165761;
        public static int notification_right_side_padding_top = 2131165762;
        public static int notification_small_icon_background_padding = 2131165763;
        public static int notification_small_icon_size_as_large = 2131165764;
        public static int notification_subtext_size = 2131165765;
        public static int notification_top_pad = 2131165766;
        public static int notification_top_pad_large_text = 2131165767;
    }

    public static final class drawable {
        private drawable() {}
        public static int notification_action_background = 2131230938;
        public static int notification_bg = 2131230939;
        public static int notification_bg_low = 2131230940;
        public static int notification_bg_low_normal = 2131230941;
        public static int notification_bg_low_pressed = 2131230942;
        public static int notification_bg_normal = 2131230943;
        public static int notification_bg_normal_pressed = 2131230944;
        public static int notification_icon_background = 2131230945;
        public static int notification_template_icon_bg = 2131230946;
        public static int notification_template_icon_low_bg = 2131230947;
        public static int notification_tile_bg = 2131230948;
        public static int notify_panel_notification_icon_bg = 2131230949;
    }

    public static final class id {
        private id() {}
        public static int accessibility_action_clickable_span = 2131296271;
        public static int accessibility_custom_action_0 = 2131296272;
        public static int accessibility_custom_action_1 = 2131296273;
        public static int accessibility_custom_action_10 = 2131296274;
        public static int accessibility_custom_action_11 = 2131296275;
        public static int accessibility_custom_action_12 = 2131296276;
        public static int accessibility_custom_action_13 = 2131296277;
        public static int accessibility_custom_action_14 = 2131296278;
        public static int accessibility_custom_action_15 = 2131296279;
        public static int accessibility_custom_action_16 = 2131296280;
        public static int accessibility_custom_action_17 = 2131296281;
        public static int accessibility_custom_action_18 = 2131296282;
        public static int accessibility_custom_action_19 = 2131296283;
        public static int accessibility_custom_action_2 = 2131296284;
        public static int accessibility_custom_action_20 = 2131296285;
        public static int accessibility_custom_action_21 = 2131296286;
        public static int accessibility_custom_action_22 = 2131296287;
        public static int accessibility_custom_action_23 = 2131296288;
        public static int accessibility_custom_action_24 = 2131296289;
        public static int accessibility_custom_action_25 = 2131296290;
        public static int accessibility_custom_action_26 = 2131296291;
        public static int accessibility_custom_action_27 = 2131296292;
        public static int accessibility_custom_action_28 = 2131296293;
        public static int accessibility_custom_action_29 = 2131296294;
        public static int accessibility_custom_action_3 = 2131296295;
        public static int accessibility_custom_action_30 = 2131296296;
        public static int accessibility_custom_action_31 = 2131296297;
        public static int accessibility_custom_action_4 = 2131296298;
        public static int accessibility_custom_action_5 = 2131296299;
        public static int accessibility_custom_action_6 = 2131296300;
        public static int accessibility_custom_action_7 = 2131296301;
        public static int accessibility_custom_action_8 = 2131296302;
        public static int accessibility_custom_action_9 = 2131296303;
        public static int action_container = 2131296312;
        public static int action_divider = 2131296314;
        public static int action_image = 2131296315;
        public static int action_text = 2131296323;
        public static int actions = 2131296324;
        public static int async = 2131296341;
        public static int blocking = 2131296350;
        public static int chronometer = 2131296378;
        public static int dialog_button = 2131296412;
        public static int forever = 2131296471;
        public static int fragment_container_view_tag = 2131296472;
        public static int icon = 2131296498;
        public static int icon_group = 2131296499;
        public static int info = 2131296509;
        public static int italic = 2131296512;
        public static int line1 = 2131296543;
        public static int line3 = 2131296544;
        public static int normal = 2131296657;
        public static int notification_background = 2131296658;
        public static int notification_main_column = 2131296659;
        public static int notification_main_column_container = 2131296660;
        public static int right_icon = 2131296700;
        public static int right_side = 2131296701;
        public static int tag_accessibility_actions = 2131296766;
        public static int tag_accessibility_clickable_spans = 2131296767;
        public static int tag_accessibility_heading = 2131296768;
        public static int tag_accessibility_pane_title = 2131296769;
        public static int tag_screen_reader_focusable = 2131296773;
        public static int tag_transition_group = 2131296775;
        public static int tag_unhandled_key_event_manager = 2131296776;
        public static int tag_unhandled_key_listeners = 2131296777;
        public static int text = 2131296783;
        public static int text2 = 2131296784;
        public static int time = 2131296802;
        public static int title = 2131296803;
        public static int visible_removing_fragment_view_tag = 2131296850;
    }

    public static final class integer {
        private integer() {}
        public static int status_bar_notification_info_maxnum = 2131361845;
    }

    public static final class layout {
        private layout() {}
        public static int custom_dialog = 2131492899;
        public static int notification_action = 2131492976;
        public static int notification_action_tombstone = 2131492977;
        public static int notification_template_custom_big = 2131492984;
        public static int notification_template_icon_group = 2131492985;
        public static int notification_template_part_chronometer = 2131492989;
        public static int notification_template_part_time = 2131492990;
    }

    public static final class string {
        private string() {}
        public static int status_bar_notification_info_overflow = 2131755382;
    }

    public static final class style {
        private style() {}
        public static int TextAppearance_Compat_Notification = 2131820992;
        public static int TextAppearance_Compat_Notification_Info = 2131820993;
        public static int TextAppearance_Compat_Notification_Line2 = 2131820995;
        public static int TextAppearance_Compat_Notification_Time = 2131820998;
        public static int TextAppearance_Compat_Notification_Title = 2131821000;
        public static int Widget_Compat_NotificationActionContainer = 2131821344;
        public static int Widget_Compat_NotificationActionText = 2131821345;
    }

    public static final class styleable {
        private styleable() {}

        // ColorStateListItem
        public static int[] ColorStateListItem = new int[]{
            16843173, // android_color
            16843551, // android_alpha
            16844359, // android_lStar
            2130968621, // alpha
            2130969108, // lStar
        };
        public static int ColorStateListItem_android_color = 0;
        public static int ColorStateListItem_android_alpha = 1;
        public static int ColorStateListItem_android_lStar = 2;
        public static int ColorStateListItem_alpha = 3;
        public static int ColorStateListItem_lStar = 4;

        // FontFamily
        public static int[] FontFamily = new int[]{
            2130969015, // fontProviderAuthority
            2130969016, // fontProviderCerts
            2130969017, // fontProviderFetchStrategy
            2130969018, // fontProviderFetchTimeout
            2130969019, // fontProviderPackage
            2130969020, // fontProviderQuery
            2130969021, // fontProviderSystemFontFamily
        };
        public static int FontFamily_fontProviderAuthority = 0;
        public static int FontFamily_fontProviderCerts = 1;
        public static int FontFamily_fontProviderFetchStrategy = 2;
        public static int FontFamily_fontProviderFetchTimeout = 3;
        public static int FontFamily_fontProviderPackage = 4;
        public static int FontFamily_fontProviderQuery = 5;
        public static int FontFamily_fontProviderSystemFontFamily = 6;

        // FontFamilyFont
        public static int[] FontFamilyFont = new int[]{
            16844082, // android_font
            16844083, // android_fontWeight
            16844095, // android_fontStyle
            16844143, // android_ttcIndex
            16844144, // android_fontVariationSettings
            2130969013, // font
            2130969022, // fontStyle
            2130969023, // fontVariationSettings
            2130969024, // fontWeight
            2130969593, // ttcIndex
        };
        public static int FontFamilyFont_android_font = 0;
        public static int FontFamilyFont_android_fontWeight = 1;
        public static int FontFamilyFont_android_fontStyle = 2;
        public static int FontFamilyFont_android_fontVariationSettings = 4;
        public static int FontFamilyFont_android_ttcIndex = 3;
        public static int FontFamilyFont_font = 5;
        public static int FontFamilyFont_fontStyle = 6;
        public static int FontFamilyFont_fontVariationSettings = 7;
        public static int FontFamilyFont_fontWeight = 8;
        public static int FontFamilyFont_ttcIndex = 9;

        // Fragment
        public static int[] Fragment = new int[]{
            16842755, // android_name
            16842960, // android_id
            16842961, // android_tag
        };
        public static int Fragment_android_name = 0;
        public static int Fragment_android_id = 1;
        public static int Fragment_android_tag = 2;

        // FragmentContainerView
        public static int[] FragmentContainerView = new int[]{
            16842755, // android_name
            16842961, // android_tag
        };
        public static int FragmentContainerView_android_name = 0;
        public static int FragmentContainerView_android_tag = 1;

        // GradientColor
        public static int[] GradientColor = new int[]{
            16843165, // android_startColor
            16843166, // android_endColor
            16843169, // android_type
            16843170, // android_centerX
            16843171, // android_centerY
            16843172, // android_gradientRadius
            16843265, // android_tileMode
            16843275, // android_centerColor
            16844048, // android_startX
            16844049, // android_startY
            16844050, // android_endX
            16844051, // android_endY
        };
        public static int GradientColor_android_startColor = 0;
        public static int GradientColor_android_endColor = 1;
        public static int GradientColor_android_type = 2;
        public static int GradientColor_android_centerX = 3;
        public static int GradientColor_android_centerY = 4;
        public static int GradientColor_android_gradientRadius = 5;
        public static int GradientColor_android_tileMode = 6;
        public static int GradientColor_android_centerColor = 7;
        public static int GradientColor_android_startX = 8;
        public static int GradientColor_android_startY = 9;
        public static int GradientColor_android_endX = 10;
        public static int GradientColor_android_endY = 11;

        // GradientColorItem
        public static int[] GradientColorItem = new int[]{
            16843173, // android_color
            16844052, // android_offset
        };
        public static int GradientColorItem_android_color = 0;
        public static int GradientColorItem_android_offset = 1;
    }
}
