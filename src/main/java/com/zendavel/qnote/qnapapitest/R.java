package com.zendavel.qnote.qnapapitest;

public final class R {
    public static final class dimen {
        public static final int activity_horizontal_margin = 2131230735;
        public static final int activity_vertical_margin = 2131230736;
    }
    public static final class drawable {
        public static final int ic_launcher = 2130837954;
    }
    public static final class id {
        public static final int action_settings = 2131362574;
    }
    public static final class layout {
        public static final int activity_main = 2130903072;
    }
    public static final class menu {
        public static final int main = 2131558400;
    }
    public static final class string {
        public static final int action_settings = 2131427342;
        public static final int app_name = 2131427341;
        public static final int hello_world = 2131427343;
    }
    public static final class style {
        public static final int AppBaseTheme = 2131492953;
        public static final int AppTheme = 2131492954;
    }
}
