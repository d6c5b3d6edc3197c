package com.TalneZa.TalneZa;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {}

        public static final int staticSplashScreenBackgroundColor=2130771968;
    }

    public static final class id {
        private id() {}

        public static final int unitySurfaceView=2130837504;
    }

    public static final class mipmap {
        private mipmap() {}

        public static final int app_icon=2130903040;
        public static final int app_icon_round=2130903041;
    }

    public static final class string {
        private string() {}

        public static final int FreeformWindowOrientation_landscape=2130968576;
        public static final int FreeformWindowOrientation_portrait=2130968577;
        public static final int FreeformWindowSize_maximize=2130968578;
        public static final int FreeformWindowSize_phone=2130968579;
        public static final int FreeformWindowSize_tablet=2130968580;
        public static final int app_name=2130968581;
        public static final int game_view_content_description=2130968582;
    }

    public static final class style {
        private style() {}

        public static final int BaseUnityTheme=2131034112;
        public static final int UnityThemeSelector=2131034113;
        public static final int UnityThemeSelector_Translucent=2131034114;
    }
}
