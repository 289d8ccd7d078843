package com.pelvolin.warframemobile;

public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static int com_google_firebase_crashlytics_build_ids_arch = 2130903041;

        public static int com_google_firebase_crashlytics_build_ids_build_id = 2130903042;

        public static int com_google_firebase_crashlytics_build_ids_lib = 2130903043;
    }

    public static final class color {
        private color() {}

        public static int colorAccent = 2131099696;

        public static int colorPrimary = 2131099697;

        public static int colorPrimaryDark = 2131099698;

        public static int ic_launcher_background = 2131099758;

        public static int transparent = 2131100608;
    }

    public static final class drawable {
        private drawable() {}

        public static int crash_handler = 2131230872;

        public static int crash_uploader_bg = 2131230873;

        public static int crash_uploader_side_img = 2131230874;

        public static int ic_launcher_background = 2131230896;

        public static int ic_launcher_foreground = 2131230897;
    }

    public static final class id {
        private id() {}

        public static int edit_text = 2131296434;

        public static int launcherWebView = 2131296502;
    }

    public static final class layout {
        private layout() {}

        public static int activity_keyboard = 2131492892;

        public static int dialog_launcher = 2131492909;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623936;

        public static int ic_launcher_background = 2131623937;

        public static int ic_launcher_foreground = 2131623938;

        public static int ic_launcher_round = 2131623939;
    }

    public static final class string {
        private string() {}

        public static int GFX_Caption_UnsupportedDevice = 2131820544;

        public static int GFX_Info_NoExtensions = 2131820545;

        public static int GFX_Info_Requirements = 2131820546;

        public static int GFX_Info_UnsupportedDevice = 2131820547;

        public static int PERM_Caption_PermRequired = 2131820548;

        public static int PERM_Info_ApproveSettings = 2131820549;

        public static int PERM_Info_android_permission_READ_EXTERNAL_STORAGE = 2131820550;

        public static int PERM_Info_android_permission_WRITE_EXTERNAL_STORAGE = 2131820551;

        public static int PERM_OK = 2131820552;

        public static int PERM_Quit = 2131820553;

        public static int PERM_Settings = 2131820554;

        public static int PERM_SettingsName_android_permission_READ_EXTERNAL_STORAGE = 2131820555;

        public static int PERM_SettingsName_android_permission_WRITE_EXTERNAL_STORAGE = 2131820556;

        public static int app_name = 2131820587;

        public static int com_google_firebase_crashlytics_mapping_file_id = 2131820605;

        public static int com_google_firebase_crashlytics_version_control_info = 2131820606;

        public static int gcm_defaultSenderId = 2131820639;

        public static int google_api_key = 2131820643;

        public static int google_app_id = 2131820644;

        public static int google_crash_reporting_api_key = 2131820645;

        public static int google_storage_bucket = 2131820646;

        public static int project_id = 2131820762;

        public static int title_activity_keyboard = 2131820770;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131886091;

        public static int CrashUploaderDialog = 2131886374;

        public static int LauncherAnimtion = 2131886375;

        public static int LauncherWebViewDialog = 2131886376;

        public static int TransparentTheme = 2131886902;
    }

    public static final class xml {
        private xml() {}

        public static int filepaths = 2132017153;

        public static int locales_config = 2132017154;
    }
}
