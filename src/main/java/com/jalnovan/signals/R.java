package com.jalnovan.signals;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f10001c;
        public static int new_signal = 0x7f1000b3;
        public static int gcm_defaultSenderId = 0x7f100047;
        public static int google_api_key = 0x7f100048;
        public static int google_app_id = 0x7f100049;
        public static int google_crash_reporting_api_key = 0x7f10004a;
        public static int google_storage_bucket = 0x7f10004b;
        public static int project_id = 0x7f1000b9;
    }

    public static final class style {
        private style() {}
        public static int Theme_JalnoVan = 0x7f110275;
        public static int Base_Theme_JalnoVanSignals = 0x7f110078;
    }

    public static final class color {
        private color() {}
        public static int bg = 0x7f050021;
        public static int brand = 0x7f050022;
        public static int brand_dark = 0x7f050023;
        public static int ink = 0x7f05006d;
        public static int white = 0x7f050314;
    }

    public static final class layout {
        private layout() {}
        public static int activity_alert = 0x7f0b001c;
        public static int activity_main = 0x7f0b001d;
        public static int item_signal = 0x7f0b0030;
    }

    public static final class id {
        private id() {}
        public static int rvSignals = 0x7f08017d;
        public static int tvEmpty = 0x7f0801ef;
        public static int tvTitle = 0x7f0801f6;
        public static int colView = 0x7f08007d;
        public static int rowPairDir = 0x7f08017a;
        public static int tvPair = 0x7f0801f2;
        public static int tvBadge = 0x7f0801ec;
        public static int tvDir = 0x7f0801ee;
        public static int rowPrices = 0x7f08017b;
        public static int tvEntry = 0x7f0801f0;
        public static int panelPrices = 0x7f08015e;
        public static int tvTp = 0x7f0801f7;
        public static int tvSl = 0x7f0801f4;
        public static int tvNote = 0x7f0801f1;
        public static int tvTime = 0x7f0801f5;
        public static int tvSignature = 0x7f0801f3;
        public static int tvDateTime = 0x7f0801ed;
        public static int btnShare = 0x7f080065;
        public static int btnDismiss = 0x7f080064;
        public static int btnView = 0x7f080066;
    }

    public static final class drawable {
        private drawable() {}
        public static int badge_short = 0x7f07007c;
        public static int badge_occasion = 0x7f07007b;
        public static int badge_investment = 0x7f07007a;
        public static int badge_urgent = 0x7f07007d;
        public static int panel_bg = 0x7f070106;
        public static int dir_sell = 0x7f0700a4;
        public static int card_bg = 0x7f07008a;
        public static int btn_dismiss = 0x7f070082;
        public static int btn_view = 0x7f070089;
        public static int ic_signal = 0x7f0700bb;
        public static int dir_buy = 0x7f0700a3;
        public static int btn_share_card = 0x7f070088;
        public static int note_bg = 0x7f0700f8;
        public static int ic_launcher_foreground = 0x7f0700b2;
        public static int ic_launcher_background = 0x7f0700b1;
        public static int btn_share = 0x7f070087;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
    }
}
