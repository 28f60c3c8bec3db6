package com.melvarex.website;

/**
 * 资源引用类。
 */
public final class R {

    private R() {}

    /** 动画资源 */
    public static final class anim {
        public static int share_in  = 0x7f01002C;
        public static int share_out = 0x7f01002D;

        private anim() {}
    }

    /** 颜色资源 */
    public static final class color {
        public static int bg_gray         = 0x7f050021;
        public static int black           = 0x7f050022;
        public static int card_shadow     = 0x7f05002D;
        public static int err_red             = 0x7f05005C;
        public static int ok_green            = 0x7f0502F3;
        public static int primary_blue        = 0x7f0502F4;
        public static int primary_blue_dark   = 0x7f0502F5;
        public static int primary_blue_light  = 0x7f0502F6;
        public static int step_pending        = 0x7f050305;
        public static int step_pending_text   = 0x7f050306;
        public static int text_main           = 0x7f05030D;
        public static int text_sub            = 0x7f05030E;
        public static int white               = 0x7f050311;
        public static int white_text          = 0x7f050312;

        private color() {}
    }

    /** 图片/可绘制资源 */
    public static final class drawable {
        public static int bg_back_btn     = 0x7f070079;
        public static int bg_bar_blue     = 0x7f07007A;
        public static int bg_bar_gray     = 0x7f07007B;
        public static int bg_bar_green    = 0x7f07007C;
        public static int bg_bar_orange   = 0x7f07007D;
        public static int bg_bar_purple   = 0x7f07007E;
        public static int bg_bar_red      = 0x7f07007F;
        public static int bg_bar_teal     = 0x7f070080;
        public static int bg_brand_card   = 0x7f070081;
        public static int bg_btn_close        = 0x7f070082;
        public static int bg_btn_close_light  = 0x7f070083;
        public static int bg_btn_outline      = 0x7f070084;
        public static int bg_btn_outline_soft = 0x7f070085;
        public static int bg_btn_primary      = 0x7f070086;
        public static int bg_card         = 0x7f070087;
        public static int bg_chip_blue    = 0x7f070088;
        public static int bg_chip_indigo  = 0x7f070089;
        public static int bg_countdown    = 0x7f07008A;
        public static int bg_cover_round  = 0x7f07008B;
        public static int bg_diag         = 0x7f07008C;
        public static int bg_dlg_icon      = 0x7f07008D;
        public static int bg_dlg_round     = 0x7f07008E;
        public static int bg_dot_round     = 0x7f07008F;
        public static int bg_douyin_bg     = 0x7f070090;
        public static int bg_douyin_card   = 0x7f070091;
        public static int bg_douyin_qr_card = 0x7f070092;
        public static int bg_header        = 0x7f070093;
        public static int bg_header_round  = 0x7f070094;
        public static int bg_panel_light   = 0x7f070095;
        public static int bg_panel_topbar  = 0x7f070096;
        public static int bg_push_card    = 0x7f070097;
        public static int bg_share_panel   = 0x7f070098;
        public static int bg_tab_selected  = 0x7f070099;
        public static int bg_tab_unselected = 0x7f07009A;
        public static int bg_tool_card     = 0x7f07009B;
        public static int bg_tool_card_dash = 0x7f07009C;
        public static int bg_tool_icon_blue   = 0x7f07009D;
        public static int bg_tool_icon_gray  = 0x7f07009E;
        public static int bg_tool_icon_green = 0x7f07009F;
        public static int bg_tool_icon_indigo = 0x7f0700A0;
        public static int bg_tool_icon_orange = 0x7f0700A1;
        public static int bg_tool_icon_purple = 0x7f0700A2;
        public static int bg_tool_icon_red    = 0x7f0700A3;
        public static int bg_tool_icon_teal   = 0x7f0700A4;
        public static int bg_tool_icon_white = 0x7f0700A5;
        public static int bg_update_btn_ghost  = 0x7f0700A6;
        public static int bg_update_btn_primary = 0x7f0700A7;
        public static int bg_update_dialog    = 0x7f0700A8;
        public static int bg_update_header    = 0x7f0700A9;
        public static int bg_version_chip     = 0x7f0700AA;
        public static int ic_back_arrow      = 0x7f0700B9;
        public static int ic_chenglianhui    = 0x7f0700C0;
        public static int ic_dl               = 0x7f0700C3;
        public static int ic_launcher        = 0x7f0700C5;
        public static int ic_panel_arrow     = 0x7f0700CD;
        public static int ic_share           = 0x7f0700CF;
        public static int ic_share_moments   = 0x7f0700D0;
        public static int ic_share_wx        = 0x7f0700D1;
        public static int ic_site_logo       = 0x7f0700D2;
        public static int ic_stat_push       = 0x7f0700D3;
        public static int ic_tici_local      = 0x7f0700D4;
        public static int ic_tici_net        = 0x7f0700D5;
        public static int ic_tool_browser   = 0x7f0700D6;
        public static int ic_tool_chenglianhui = 0x7f0700D7;
        public static int ic_tool_dl        = 0x7f0700D8;
        public static int ic_tool_douyin    = 0x7f0700D9;
        public static int ic_tool_home      = 0x7f0700DA;
        public static int ic_tool_people    = 0x7f0700DB;
        public static int ic_tool_tici       = 0x7f0700DC;
        public static int ic_tool_tici_local = 0x7f0700DD;
        public static int ic_tool_update    = 0x7f0700DE;
        public static int ic_tool_web        = 0x7f0700DF;
        public static int ic_toolbox         = 0x7f0700E0;
        public static int ic_update_rocket   = 0x7f0700E1;
        public static int qr_douyin          = 0x7f07012B;

        private drawable() {}
    }

    /** 控件 ID */
    public static final class id {

        public static int scrollMain     = 0x7f0801AE;
        public static int cardDownload    = 0x7f080080;
        public static int llCountdown     = 0x7f08011D;
        public static int tvCountNum      = 0x7f08021C;
        public static int tvStatus        = 0x7f080225;
        public static int pbLoading       = 0x7f080190;
        public static int etInput         = 0x7f0800D6;
        public static int btnParse        = 0x7f08006C;
        public static int btnPaste        = 0x7f08006D;
        public static int cardResult      = 0x7f080081;
        public static int ivCover         = 0x7f080109;
        public static int tvTitle         = 0x7f080228;
        public static int tvAuthor        = 0x7f08021B;
        public static int cardSteps       = 0x7f080082;
        public static int dot1            = 0x7f0800BA;
        public static int dot2            = 0x7f0800BB;
        public static int dot3            = 0x7f0800BC;
        public static int dot4            = 0x7f0800BD;
        public static int dot5            = 0x7f0800BE;
        public static int status1         = 0x7f0801DF;
        public static int status2         = 0x7f0801E0;
        public static int status3         = 0x7f0801E1;
        public static int status4         = 0x7f0801E2;
        public static int status5         = 0x7f0801E3;
        public static int pbParse         = 0x7f080191;
        public static int tvDlProgress    = 0x7f08021E;
        public static int pbDownload      = 0x7f08018F;
        public static int tvDiagnose      = 0x7f08021D;
        public static int layForceTip     = 0x7f080113;
        public static int panelMask       = 0x7f080186;
        public static int panelBody       = 0x7f080185;
        public static int tvPanelTip      = 0x7f080222;
        public static int llPanelTools    = 0x7f08011F;
        public static int btnClosePanel   = 0x7f080064;
        public static int btnMainBack     = 0x7f08006B;
        public static int tvVersion       = 0x7f08022E;
        public static int guideCard       = 0x7f0800F3;
        public static int loadOverlay     = 0x7f080121;
        public static int tvLoadProgress  = 0x7f08021F;
        public static int tvNetStatus     = 0x7f080221;
        public static int btnDownload     = 0x7f08006A;
        public static int tvPushBack      = 0x7f080223;
        public static int tvPushRefresh   = 0x7f080224;
        public static int llDynamic       = 0x7f08011E;
        public static int llPushList      = 0x7f080120;
        public static int tvTabAgr        = 0x7f080226;
        public static int tvTabPrivacy    = 0x7f080227;
        public static int tvAgrEntry      = 0x7f08021A;
        public static int tvMoreLoading = 0x7f080220;

        public static int wvDouyin        = 0x7f080248;
        public static int btnDouyinBack   = 0x7f080068;
        public static int btnDouyinBrowser = 0x7f080069;

        public static int tvUpdateTitle   = 0x7f08022C;
        public static int btnUpdateOk     = 0x7f08007B;
        public static int btnUpdateLater  = 0x7f08007A;
        public static int ivUpdateIcon    = 0x7f08010F;
        public static int tvUpdateVersion = 0x7f08022D;
        public static int tvUpdateMsg     = 0x7f08022B;

        public static int btnShareSession       = 0x7f080072;
        public static int btnShareTimeline      = 0x7f080073;
        public static int btnShareCancel        = 0x7f080071;

        public static int btnBack         = 0x7f080063;
        public static int tvWebTitle      = 0x7f08022F;
        public static int wvAgreement     = 0x7f080247; // 协议WebView

        public static int btnShare        = 0x7f080070;
        public static int tvToolName      = 0x7f080229; // 工具名称
        public static int tvToolType      = 0x7f08022A; // 工具类型
        public static int ivToolIcon      = 0x7f08010D;
        public static int ivToolImg       = 0x7f08010E;
        public static int ivTool1Img      = 0x7f08010A;
        public static int ivTool2Img      = 0x7f08010B;
        public static int ivTool3Img      = 0x7f08010C;
        public static int btnShowPanel    = 0x7f080074;

        public static int btnSiteApp      = 0x7f080075;
        public static int btnSiteBrowser  = 0x7f080076;
        public static int wvSite          = 0x7f080249;

        public static int btnTiciBack     = 0x7f080077;
        public static int pbTici          = 0x7f080192;
        public static int webTici         = 0x7f08023E;

        public static int btnTiciLocal     = 0x7f080078;
        public static int btnTiciLocalBack = 0x7f080079;
        public static int webTiciLocal     = 0x7f08023F;

        public static int btnAgree        = 0x7f080062;
        public static int btnDisagree     = 0x7f080065;
        public static int btnDlgNo        = 0x7f080066;
        public static int btnDlgOk        = 0x7f080067;

        public static int btnPermOk        = 0x7f08006F;
        public static int btnPermLater    = 0x7f08006E;

        private id() {}
    }

    /** 布局资源 */
    public static final class layout {
        public static int activity_main          = 0x7f0b001E;
        public static int activity_push          = 0x7f0b001F;
        public static int activity_splash        = 0x7f0b0020;
        public static int activity_tici          = 0x7f0b0021;
        public static int activity_tici_local    = 0x7f0b0022;
        public static int activity_home          = 0x7f0b001D;
        public static int activity_web           = 0x7f0b0023;
        public static int activity_douyin        = 0x7f0b001C;
        public static int dialog_perm_guide    = 0x7f0b0034;
        public static int dialog_share         = 0x7f0b0035;
        public static int dialog_update        = 0x7f0b0036;
        public static int dlg_agreement         = 0x7f0b0037;
        public static int dlg_disclaimer        = 0x7f0b0038;
        public static int item_tool             = 0x7f0b003B;
        public static int item_tool_panel       = 0x7f0b003C;

        private layout() {}
    }

    /** 字符串资源 */
    public static final class string {
        public static int agr_agree = 0x7f10001B;
        public static int agr_disagree = 0x7f10001C;
        public static int agreement_title = 0x7f10001D;
        public static int app_installed = 0x7f10001F;
        public static int app_name = 0x7f100020;
        public static int app_name_full     = 0x7f100021;
        public static int app_not_installed = 0x7f100022;
        
        public static int btn_download = 0x7f10002A;
        public static int btn_open_browser = 0x7f10002B;
        public static int btn_open_in_app = 0x7f10002C;
        public static int btn_parse = 0x7f10002D;
        public static int btn_paste = 0x7f10002E;
        public static int btn_web_tools = 0x7f10002F;
        public static int dlg_disclaimer_msg = 0x7f10003B;
        public static int dlg_disclaimer_no = 0x7f10003C;
        public static int dlg_disclaimer_ok = 0x7f10003D;
        public static int dlg_disclaimer_title = 0x7f10003E;
        public static int download_apk = 0x7f10003F;
        
        public static int downloading = 0x7f100040;
        public static int downloading_apk = 0x7f100041;
        public static int footer_note = 0x7f100047;
        public static int hint_input = 0x7f100049;
        public static int install_now = 0x7f10004B;
        public static int net_off = 0x7f1000B1;
        public static int net_ok = 0x7f1000B2;
        public static int privacy_title = 0x7f1000B8;
        public static int rate_limit_toast = 0x7f1000B9;
        public static int status_idle = 0x7f1000C1;
        public static int sub_title = 0x7f1000C2;
        public static int tool_1_name = 0x7f1000C3;
        public static int tool_2_name = 0x7f1000C4;
        public static int tool_3_name = 0x7f1000C5;
        public static int tools_refreshed = 0x7f1000C6;
        public static int update_available = 0x7f1000C7;
        public static int update_later = 0x7f1000C8;
        public static int update_now = 0x7f1000C9;

        private string() {}
    }

    /** 样式资源 */
    public static final class style {
        public static int Theme_App          = 0x7f11020C;
        public static int Theme_Splash       = 0x7f110276;
        public static int Theme_UpdateDialog = 0x7f110277;
        public static int Animation_SharePanel = 0x7f11000B;

        private style() {}
    }

    /** 原始资源 */
    public static final class raw {
        public static int push_sound = 0x7f0f0000;

        private raw() {}
    }

    /** XML 资源 */
    public static final class xml {
        public static int file_paths = 0x7f130000;

        private xml() {}
    }

    /** Mipmap 资源 */
    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;

        private mipmap() {}
    }
}
