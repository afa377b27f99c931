package com.quatedor.svglib;

public final class R {
    public static final class drawable {
        public static final int ic_action_search=0x7f02000a;
        public static final int ic_launcher=0x7f02000b;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
    }
    public static final class style {
        public static final int AppTheme=0x7f070000;
    }
    public static final class styleable {
        public static final int[] AnimationDrawable = {
            0x01010194, 0x01010195, 0x01010197
        };
        public static final int AnimationDrawable_android_visible = 0;
        public static final int AnimationDrawable_android_variablePadding = 1;
        public static final int AnimationDrawable_android_oneshot = 2;
        public static final int[] AnimationDrawableItem = {
            0x01010198, 0x01010199
        };
        public static final int AnimationDrawableItem_android_duration = 0;
        public static final int AnimationDrawableItem_android_drawable = 1;
    };
}
