package com.evtalor.supportsystem;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int black = 2131099681;
        public static final int gray = 2131099776;
        public static final int purple_200 = 2131100448;
        public static final int purple_500 = 2131100449;
        public static final int purple_700 = 2131100450;
        public static final int teal_200 = 2131100470;
        public static final int teal_700 = 2131100471;
        public static final int white = 2131100476;

        private color() {
        }
    }

    public static final class drawable {
        public static final int drag_handle_bg = 2131230884;
        public static final int edittext_background = 2131230886;
        public static final int ic_baseline_close_24 = 2131230982;
        public static final int icon = 2131231040;
        public static final int main_rounded = 2131231054;

        private drawable() {
        }
    }

    public static final class id {
        public static final int bottomSheetHandle = 2131361910;
        public static final int dialog_main = 2131361987;
        public static final int inputCard = 2131362156;
        public static final int line = 2131362180;
        public static final int reason = 2131362339;
        public static final int send = 2131362386;
        public static final int showDetails = 2131362394;
        public static final int title = 2131362498;

        private id() {
        }
    }

    public static final class layout {
        public static final int send_dialog = 2131558545;

        private layout() {
        }
    }

    public static final class string {
        public static final int additional_file_name = 2131820578;
        public static final int app_name = 2131820582;
        public static final int bug_detail_hint = 2131820594;
        public static final int bug_summary_hint = 2131820595;
        public static final int bug_zip_file_name = 2131820596;
        public static final int chooser_title = 2131820610;
        public static final int detail_missing_error = 2131820640;
        public static final int dialog_title = 2131820641;
        public static final int email_subject = 2131820647;
        public static final int final_log_name = 2131820719;
        public static final int minimum_characters_error = 2131820796;
        public static final int send = 2131820937;
        public static final int show_details = 2131820943;

        private string() {
        }
    }

    public static final class style {
        public static final int InputCardStyle = 2131886409;
        public static final int TextInputEditTextOutlineStyle = 2131886652;
        public static final int Theme_SupportSystem = 2131886760;

        private style() {
        }
    }

    public static final class xml {
        public static final int provider_path = 2132017155;

        private xml() {
        }
    }
}
