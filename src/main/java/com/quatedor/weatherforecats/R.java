package com.quatedor.weatherforecats;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int app_bottom_bar=0x7f08000f;
        public static final int app_bubble_fill=0x7f080006;
        public static final int app_bubble_stroke=0x7f080005;
        public static final int app_day_text=0x7f080008;
        public static final int app_weather_text=0x7f080007;
        public static final int app_foggy_ground=0x7f080011;
        public static final int app_ground_text_dark=0x7f08000a;
        public static final int app_ground_text_light=0x7f080009;
        public static final int app_more_background_black=0x7f08000d;
        public static final int app_more_background_white=0x7f08000b;
        public static final int app_more_stroke_black=0x7f08000e;
        public static final int app_more_stroke_white=0x7f08000c;
        public static final int app_sunny_ground=0x7f080010;
        public static final int black=0x7f080012;
        public static final int white=0x7f080013;
        public static final int widget_background=0x7f080000;
        public static final int widget_background_stroke=0x7f080001;
        public static final int widget_bottom_background=0x7f080003;
        public static final int widget_bottom_stroke=0x7f080004;
        public static final int widget_inner_stroke=0x7f080002;
    }
    public static final class dimen {
        public static final int padding_large=0x7f090002;
        public static final int padding_medium=0x7f090001;
        public static final int padding_small=0x7f090000;
        public static final int widget_margin=0x7f090003;
    }
    public static final class drawable {
        public static final int catjuggle=0x7f020000;
        public static final int catjuggle1=0x7f020001;
        public static final int catjuggle2=0x7f020002;
        public static final int catjuggle3=0x7f020003;
        public static final int catpyramid2=0x7f020004;
        public static final int dashtile=0x7f020005;
        public static final int dashtileimg=0x7f020006;
        public static final int errorcat=0x7f020007;
        public static final int forecats_bubble=0x7f020008;
        public static final int get_more_cats_03=0x7f020009;
        public static final int ic_action_search=0x7f02000a;
        public static final int ic_launcher=0x7f02000b;
        public static final int more_button_black=0x7f02000c;
        public static final int more_button_white=0x7f02000d;
        public static final int refresh_vector=0x7f02000e;
        public static final int refresh_vector1=0x7f02000f;
        public static final int refresh_vector10=0x7f020010;
        public static final int refresh_vector11=0x7f020011;
        public static final int refresh_vector12=0x7f020012;
        public static final int refresh_vector13=0x7f020013;
        public static final int refresh_vector14=0x7f020014;
        public static final int refresh_vector15=0x7f020015;
        public static final int refresh_vector16=0x7f020016;
        public static final int refresh_vector17=0x7f020017;
        public static final int refresh_vector2=0x7f020018;
        public static final int refresh_vector3=0x7f020019;
        public static final int refresh_vector4=0x7f02001a;
        public static final int refresh_vector5=0x7f02001b;
        public static final int refresh_vector6=0x7f02001c;
        public static final int refresh_vector7=0x7f02001d;
        public static final int refresh_vector8=0x7f02001e;
        public static final int refresh_vector9=0x7f02001f;
        public static final int widget_back=0x7f020020;
        public static final int widget_bottom=0x7f020021;
        public static final int widget_inner=0x7f020022;
        public static final int widget_preview=0x7f020023;
    }
    public static final class id {
        public static final int app_accuweather_logo=0x7f0a0029;
        public static final int app_bottom_bar=0x7f0a0027;
        public static final int app_cat=0x7f0a000a;
        public static final int app_cat_label=0x7f0a000f;
        public static final int app_cat_name=0x7f0a0010;
        public static final int app_cat_of_the_day=0x7f0a000e;
        public static final int app_current_icon=0x7f0a002c;
        public static final int app_current_temp=0x7f0a0013;
        public static final int app_current_text=0x7f0a0012;
        public static final int app_day_1=0x7f0a0017;
        public static final int app_day_1_day=0x7f0a0019;
        public static final int app_day_1_hi_low=0x7f0a001a;
        public static final int app_day_1_icon=0x7f0a0018;
        public static final int app_day_2=0x7f0a001b;
        public static final int app_day_2_day=0x7f0a001d;
        public static final int app_day_2_hi_low=0x7f0a001e;
        public static final int app_day_2_icon=0x7f0a001c;
        public static final int app_day_3=0x7f0a001f;
        public static final int app_day_3_day=0x7f0a0021;
        public static final int app_day_3_hi_low=0x7f0a0022;
        public static final int app_day_3_icon=0x7f0a0020;
        public static final int app_day_4=0x7f0a0023;
        public static final int app_day_4_day=0x7f0a0025;
        public static final int app_day_4_hi_low=0x7f0a0026;
        public static final int app_day_4_icon=0x7f0a0024;
        public static final int app_forecats_bubble=0x7f0a0007;
        public static final int app_forecats_text=0x7f0a0008;
        public static final int app_four_day=0x7f0a0016;
        public static final int app_four_day_text=0x7f0a002d;
        public static final int app_get_more=0x7f0a0009;
        public static final int app_hi_low=0x7f0a0011;
        public static final int app_location=0x7f0a0015;
        public static final int app_more=0x7f0a000c;
        public static final int app_refresh=0x7f0a0028;
        public static final int app_show_saved=0x7f0a000d;
        public static final int app_status=0x7f0a002a;
        public static final int app_top_layout=0x7f0a0001;
        public static final int app_weather_details=0x7f0a0014;
        public static final int app_weather_ground=0x7f0a0004;
        public static final int app_weather_ground_fill=0x7f0a0005;
        public static final int app_weather_sky=0x7f0a0002;
        public static final int bottomFiller=0x7f0a002b;
        public static final int bubble_zone=0x7f0a0006;
        public static final int groundPlaceHolder=0x7f0a0003;
        public static final int menu_toggle_units=0x7f0a0034;
        public static final int uri_link=0x7f0a0000;
        public static final int weather_data_zone=0x7f0a000b;
        public static final int widgetAppUI=0x7f0a002e;
        public static final int widget_accuweather=0x7f0a0033;
        public static final int widget_cat=0x7f0a0031;
        public static final int widget_lastCheck=0x7f0a0032;
        public static final int widget_loading_text=0x7f0a0030;
        public static final int widget_weather=0x7f0a002f;
    }
    public static final class layout {
        public static final int activity_weather_forecats=0x7f030000;
        public static final int appwidget=0x7f030001;
    }
    public static final class menu {
        public static final int activity_weather_forecats=0x7f0b0000;
    }
    public static final class raw {
        public static final int accuweatherblack2=0x7f050000;
        public static final int accuweatherwhite=0x7f050001;
        public static final int catjuggle1=0x7f050002;
        public static final int foggyground=0x7f050003;
        public static final int foggysky=0x7f050004;
        public static final int refresh_static=0x7f050005;
        public static final int sunnyground=0x7f050006;
        public static final int sunnysky=0x7f050007;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int app_ok=0x7f060018;
        public static final int app_purchase_error=0x7f06001a;
        public static final int app_purremium_thanks=0x7f060019;
        public static final int app_upgrade=0x7f060016;
        public static final int app_upgrade_teaser=0x7f060017;
        public static final int cat_prefix=0x7f06000d;
        public static final int checked=0x7f060010;
        public static final int currently=0x7f06000f;
        public static final int error=0x7f060015;
        public static final int forecats_prefix=0x7f06000e;
        public static final int four_day=0x7f060013;
        public static final int hello_world=0x7f060001;
        public static final int loading=0x7f06000c;
        public static final int menu_active_location=0x7f060005;
        public static final int menu_passive_location=0x7f060006;
        public static final int menu_settings=0x7f060002;
        public static final int menu_use_celsius=0x7f060003;
        public static final int menu_use_farenheit=0x7f060004;
        public static final int more=0x7f060011;
        public static final int show_saved=0x7f060012;
        public static final int title_activity_weather_forecats=0x7f060007;
        public static final int try_again=0x7f060014;
        public static final int update_finished=0x7f06000b;
        public static final int update_waiting=0x7f06000a;
        public static final int weather_data_uri=0x7f060009;
        public static final int widget_desc=0x7f060008;
    }
    public static final class style {
        public static final int AppTheme=0x7f070000;
        public static final int dayText=0x7f070001;
        public static final int dayTextHoriz=0x7f070003;
        public static final int dayTextHoriz_hiLow=0x7f070004;
        public static final int dayText_hiLow=0x7f070002;
        public static final int weatherForecats=0x7f070005;
    }
    public static final class styleable {
        public static final int[] AnimationDrawable={
            0x01010194, 0x01010195, 0x01010197
        };
        public static final int AnimationDrawable_android_visible=0;
        public static final int AnimationDrawable_android_variablePadding=1;
        public static final int AnimationDrawable_android_oneshot=2;
        public static final int[] AnimationDrawableItem={
            0x01010198, 0x01010199
        };
        public static final int AnimationDrawableItem_android_duration=0;
        public static final int AnimationDrawableItem_android_drawable=1;
    };
    public static final class xml {
        public static final int weatherforecats_app_widget_info=0x7f040000;
    }
}
