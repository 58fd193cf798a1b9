package com.syralia.tv;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131099681;
        public static int btn_focused = 2131099688;
        public static int btn_pressed = 2131099689;
        public static int control_backgorund = 2131099698;
        public static int control_backgorund_disable = 2131099699;
        public static int white = 2131100432;

        private color() {
        }
    }

    public static final class dimen {
        public static int btn_background_padding = 2131165266;
        public static int btn_control_radius = 2131165267;
        public static int btn_control_size = 2131165268;
        public static int ch_name_padding = 2131165272;
        public static int exo_icon_padding_bottom = 2131165339;
        public static int player_info_margin_space = 2131166011;
        public static int player_info_margin_start = 2131166012;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int banner_tv = 2131230841;
        public static int banner_tv_img = 2131230842;
        public static int bg_card_livetv_3d = 2131230843;
        public static int bg_card_movies_3d = 2131230844;
        public static int bg_card_series_3d = 2131230845;
        public static int bg_control_button_focus = 2131230846;
        public static int bg_control_button_selector = 2131230847;
        public static int bg_custom_loader = 2131230848;
        public static int bg_dialog_item_blue = 2131230849;
        public static int bg_focus_dark = 2131230850;
        public static int bg_glass_3d_card_livetv = 2131230851;
        public static int bg_glass_3d_card_movies = 2131230852;
        public static int bg_glass_3d_card_series = 2131230853;
        public static int bg_glass_3d_item = 2131230854;
        public static int bg_glass_3d_sidebar = 2131230855;
        public static int bg_glass_3d_topbar_item = 2131230856;
        public static int bg_glass_card = 2131230857;
        public static int bg_glass_card_blue = 2131230858;
        public static int bg_glass_card_gray = 2131230859;
        public static int bg_group_chip = 2131230860;
        public static int bg_group_transparent_grey_focus = 2131230861;
        public static int bg_input_box = 2131230862;
        public static int bg_live_item_selector = 2131230863;
        public static int bg_login_button = 2131230864;
        public static int bg_login_wave = 2131230865;
        public static int bg_logout_button = 2131230866;
        public static int bg_main_dark = 2131230867;
        public static int bg_main_dark_blue_red = 2131230868;
        public static int bg_nav_active_indicator = 2131230869;
        public static int bg_play_pause_glowing = 2131230870;
        public static int bg_player_controls_dark = 2131230871;
        public static int bg_poster_card_focus = 2131230872;
        public static int bg_sidebar_group_dark = 2131230873;
        public static int bg_sidebar_icon_focus = 2131230874;
        public static int bg_tile_kids = 2131230875;
        public static int bg_tile_livetv = 2131230876;
        public static int bg_tile_more = 2131230877;
        public static int bg_tile_movies = 2131230878;
        public static int bg_tile_series = 2131230879;
        public static int bg_tile_sports = 2131230880;
        public static int bg_toast_ivory = 2131230881;
        public static int bg_top_rated_blue = 2131230882;
        public static int bg_top_rated_dark = 2131230883;
        public static int bg_top_rated_orange = 2131230884;
        public static int bg_top_rated_purple = 2131230885;
        public static int bg_top_rated_text_blue = 2131230886;
        public static int bg_top_rated_text_cyan = 2131230887;
        public static int bg_top_rated_text_orange = 2131230888;
        public static int bg_top_rated_text_red = 2131230889;
        public static int bg_topbar_icon_focus = 2131230890;
        public static int bg_tv_badge = 2131230891;
        public static int button_channel = 2131230900;
        public static int button_channel_on_player = 2131230901;
        public static int button_control_background = 2131230902;
        public static int calendar = 2131230903;
        public static int clock = 2131230904;
        public static int ic_aspect_ratio = 2131230990;
        public static int ic_calendar = 2131230991;
        public static int ic_cc_subtitles = 2131230998;
        public static int ic_clock = 2131231000;
        public static int ic_custom_loader_vector = 2131231002;
        public static int ic_eye = 2131231003;
        public static int ic_folder = 2131231004;
        public static int ic_forward_10 = 2131231005;
        public static int ic_forward_15 = 2131231006;
        public static int ic_fullscreen_expand = 2131231007;
        public static int ic_heart = 2131231008;
        public static int ic_home = 2131231009;
        public static int ic_kids = 2131231011;
        public static int ic_lock = 2131231012;
        public static int ic_lock_open = 2131231013;
        public static int ic_login = 2131231014;
        public static int ic_more = 2131231018;
        public static int ic_movie = 2131231019;
        public static int ic_pause_icon = 2131231024;
        public static int ic_person = 2131231025;
        public static int ic_person_login = 2131231026;
        public static int ic_play_arrow = 2131231027;
        public static int ic_player_close = 2131231028;
        public static int ic_player_forward = 2131231029;
        public static int ic_player_next = 2131231030;
        public static int ic_player_pause = 2131231031;
        public static int ic_player_play = 2131231032;
        public static int ic_player_previous = 2131231033;
        public static int ic_player_rewind = 2131231034;
        public static int ic_rewind_10 = 2131231035;
        public static int ic_rewind_15 = 2131231036;
        public static int ic_search = 2131231037;
        public static int ic_search_input = 2131231039;
        public static int ic_series = 2131231040;
        public static int ic_settings = 2131231041;
        public static int ic_skip_next = 2131231042;
        public static int ic_skip_previous = 2131231043;
        public static int ic_sports = 2131231044;
        public static int ic_star = 2131231045;
        public static int ic_track_selector = 2131231046;
        public static int ic_tv = 2131231047;
        public static int ic_volume_on = 2131231048;
        public static int ic_wifi = 2131231049;
        public static int ic_youtube = 2131231050;
        public static int logo = 2131231051;
        public static int splash_tv = 2131231124;
        public static int view_control_background = 2131231128;

        private drawable() {
        }
    }

    public static final class font {
        public static int just_sans_exbold = 2131296256;
        public static int matcha_style = 2131296257;

        private font() {
        }
    }

    public static final class id {
        public static int btnAccountInfo = 2131361891;
        public static int btnAspectCinema = 2131361892;
        public static int btnAspectClose = 2131361893;
        public static int btnAspectNormal = 2131361894;
        public static int btnAspectStretch = 2131361895;
        public static int btnAspectZoomIn = 2131361896;
        public static int btnAspectZoomOut = 2131361897;
        public static int btnAudioSubClose = 2131361898;
        public static int btnCategoryNext = 2131361899;
        public static int btnCategoryPrev = 2131361900;
        public static int btnExitNo = 2131361901;
        public static int btnExitYes = 2131361902;
        public static int btnExpiredLogout = 2131361903;
        public static int btnLiveGroupNext = 2131361904;
        public static int btnLiveGroupPrev = 2131361905;
        public static int btnLiveTv = 2131361906;
        public static int btnLogin = 2131361907;
        public static int btnModeNextGroup = 2131361908;
        public static int btnModeOriginGroup = 2131361909;
        public static int btnMovies = 2131361910;
        public static int btnNavAccount = 2131361911;
        public static int btnNavFavorites = 2131361912;
        public static int btnNavHome = 2131361913;
        public static int btnNavSettings = 2131361914;
        public static int btnNavStar = 2131361915;
        public static int btnNavYouTube = 2131361916;
        public static int btnProAccount = 2131361917;
        public static int btnProFavorites = 2131361918;
        public static int btnProHistory = 2131361919;
        public static int btnProSearch = 2131361920;
        public static int btnResClose = 2131361921;
        public static int btnSaveSettings = 2131361922;
        public static int btnSearch = 2131361923;
        public static int btnSearchCancel = 2131361924;
        public static int btnSeries = 2131361925;
        public static int btnSettingsClose = 2131361926;
        public static int btnToggleAutoStart = 2131361927;
        public static int button_forward = 2131361929;
        public static int button_next = 2131361930;
        public static int button_play_pause = 2131361931;
        public static int button_previous = 2131361932;
        public static int button_rewind = 2131361933;
        public static int button_vod_audio_subtitle = 2131361934;
        public static int button_vod_resolution = 2131361935;
        public static int button_vod_screen_size = 2131361936;
        public static int centerDateTimeLayout = 2131361944;
        public static int custom_control = 2131361976;
        public static int dialogBtnLogout = 2131361990;
        public static int dialogTxtDeviceName = 2131361991;
        public static int dialogTxtExpDate = 2131361992;
        public static int dialogTxtMacAddress = 2131361993;
        public static int dialogTxtOsVersion = 2131361994;
        public static int etPassword = 2131362026;
        public static int etSearchQuery = 2131362027;
        public static int etUsername = 2131362028;
        public static int footerLayout = 2131362097;
        public static int framePosterBox = 2131362100;
        public static int frame_logo_box = 2131362101;
        public static int headerLayout = 2131362113;
        public static int header_separator_line = 2131362114;
        public static int iconAutoStart = 2131362123;
        public static int iconModeNextGroup = 2131362124;
        public static int iconModeOriginGroup = 2131362125;
        public static int image_logo = 2131362131;
        public static int imgBackgroundWallpaper = 2131362132;
        public static int imgChannelLogo = 2131362133;
        public static int imgPoster = 2131362134;
        public static int imgProChannelLogo = 2131362135;
        public static int imgSearchLogo = 2131362136;
        public static int imgSplashBackground = 2131362137;
        public static int layoutActiveGroupHeader = 2131362151;
        public static int layoutChannelCard = 2131362152;
        public static int layoutChannelGridCard = 2131362153;
        public static int layoutGroupSidebarItem = 2131362154;
        public static int layoutPosterCardRoot = 2131362155;
        public static int layoutResDialogRoot = 2131362156;
        public static int layoutSearchRoot = 2131362157;
        public static int layoutTopRatedFrame = 2131362158;
        public static int layoutWallpaperSettings = 2131362159;
        public static int layout_bottom_vod_panel = 2131362160;
        public static int layout_category_switcher = 2131362161;
        public static int layout_channel = 2131362162;
        public static int layout_left_live_panel = 2131362163;
        public static int layout_live_group_header = 2131362164;
        public static int layout_live_item = 2131362165;
        public static int layout_radio_overlay = 2131362166;
        public static int layout_search_item = 2131362167;
        public static int layout_top_left_info = 2131362168;
        public static int layout_vod_setting_menu = 2131362169;
        public static int mainAccountContainer = 2131362179;
        public static int mainDashboardContainer = 2131362180;
        public static int mainFavoritesContainer = 2131362181;
        public static int mainHistoryContainer = 2131362182;
        public static int mainSettingsContainer = 2131362183;
        public static int navSidebar = 2131362245;
        public static int overlayWebView = 2131362284;
        public static int playerProgressBar = 2131362298;
        public static int player_root_container = 2131362299;
        public static int player_view = 2131362300;
        public static int progressBar = 2131362305;
        public static int progressProEpg = 2131362306;
        public static int radioAutoStartDisable = 2131362310;
        public static int radioAutoStartEnable = 2131362311;
        public static int radioFocusNext = 2131362312;
        public static int radioFocusOrigin = 2131362313;
        public static int radioGroupAutoStart = 2131362314;
        public static int radioGroupFocusNav = 2131362315;
        public static int radioGroupTheme = 2131362316;
        public static int radioGroupTopRated = 2131362317;
        public static int radioThemeGlass = 2131362318;
        public static int radioThemeStandard = 2131362319;
        public static int radioTopRatedBlue = 2131362320;
        public static int radioTopRatedDark = 2131362321;
        public static int radioTopRatedOrange = 2131362322;
        public static int radioTopRatedPurple = 2131362323;
        public static int radioWall1 = 2131362324;
        public static int radioWall2 = 2131362325;
        public static int radioWall3 = 2131362326;
        public static int radioWall4 = 2131362327;
        public static int radioWall5 = 2131362328;
        public static int radioWallRandom = 2131362329;
        public static int recyclerAudioTracks = 2131362332;
        public static int recyclerChannels = 2131362333;
        public static int recyclerDialogGroups = 2131362334;
        public static int recyclerFavorites = 2131362335;
        public static int recyclerGroups = 2131362336;
        public static int recyclerHistory = 2131362337;
        public static int recyclerResOptions = 2131362338;
        public static int recyclerSearchHits = 2131362339;
        public static int recyclerSubtitleTracks = 2131362340;
        public static int recyclerTopRated = 2131362341;
        public static int rv_channels = 2131362350;
        public static int rv_live_channels = 2131362351;
        public static int sidebarBtnLogout = 2131362381;
        public static int sidebarTxtDeviceName = 2131362382;
        public static int sidebarTxtExpDate = 2131362383;
        public static int sidebarTxtMacAddress = 2131362384;
        public static int sidebarTxtOsVersion = 2131362385;
        public static int sidebarTxtPassword = 2131362386;
        public static int sidebarTxtUsername = 2131362387;
        public static int stickyHeaderContainer = 2131362417;
        public static int textChannelName = 2131362440;
        public static int textChipName = 2131362441;
        public static int textGroupOptionLabel = 2131362443;
        public static int textGroupTitle = 2131362444;
        public static int textHome = 2131362445;
        public static int textPosterTitle = 2131362446;
        public static int textPosterYear = 2131362447;
        public static int textProChannelName = 2131362448;
        public static int textProChannelNum = 2131362449;
        public static int textProEpgInfo = 2131362450;
        public static int textProTimeRange = 2131362451;
        public static int textRating = 2131362452;
        public static int textSidebarGroupCount = 2131362453;
        public static int textSidebarGroupName = 2131362454;
        public static int textSubtitle = 2131362458;
        public static int textTitle = 2131362459;
        public static int textTopRatedHeader = 2131362461;
        public static int textTv = 2131362462;
        public static int text_channel = 2131362463;
        public static int toastLogo = 2131362478;
        public static int toastText = 2131362479;
        public static int toast_icon = 2131362480;
        public static int toast_root = 2131362481;
        public static int toast_text = 2131362482;
        public static int topBar = 2131362485;
        public static int txtActiveChannelCount = 2131362496;
        public static int txtActiveGroupName = 2131362497;
        public static int txtAutoStartTitle = 2131362498;
        public static int txtBlockedMessage = 2131362499;
        public static int txtClock = 2131362500;
        public static int txtCurrentAspectMode = 2131362501;
        public static int txtEmptyFavorites = 2131362502;
        public static int txtEmptyHistory = 2131362503;
        public static int txtExpiredMsg = 2131362504;
        public static int txtExpiredTitle = 2131362505;
        public static int txtGroupCount = 2131362506;
        public static int txtGroupHeader = 2131362507;
        public static int txtHeaderClock = 2131362508;
        public static int txtHeaderDate = 2131362509;
        public static int txtHeaderUsername = 2131362510;
        public static int txtLiveCount = 2131362511;
        public static int txtLiveGroupName = 2131362512;
        public static int txtLiveItemBadge = 2131362513;
        public static int txtLiveItemName = 2131362514;
        public static int txtLiveItemNumber = 2131362515;
        public static int txtMoviesCount = 2131362516;
        public static int txtPlayerCategoryName = 2131362517;
        public static int txtPlayerChannelTitle = 2131362518;
        public static int txtPlayerGroupTitle = 2131362519;
        public static int txtPlayerResolution = 2131362520;
        public static int txtProClock = 2131362521;
        public static int txtProDate = 2131362522;
        public static int txtResCurrentInfo = 2131362523;
        public static int txtResDialogTitle = 2131362524;
        public static int txtSearchGroup = 2131362525;
        public static int txtSearchName = 2131362526;
        public static int txtSeriesCount = 2131362527;
        public static int txt_radio_title = 2131362528;
        public static int youtubeWebView = 2131362554;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_blocked = 2131558428;
        public static int activity_channel_list = 2131558429;
        public static int activity_login = 2131558430;
        public static int activity_main = 2131558431;
        public static int activity_player = 2131558432;
        public static int activity_splash = 2131558433;
        public static int activity_youtube = 2131558434;
        public static int custom_control = 2131558435;
        public static int dialog_account_info = 2131558452;
        public static int dialog_audio_subtitle_setting = 2131558453;
        public static int dialog_exit_confirm = 2131558454;
        public static int dialog_expired = 2131558455;
        public static int dialog_resolution_setting = 2131558456;
        public static int dialog_screen_size_setting = 2131558457;
        public static int dialog_search = 2131558458;
        public static int dialog_select_group = 2131558459;
        public static int dialog_settings = 2131558460;
        public static int item_channel = 2131558473;
        public static int item_channel_card_pro = 2131558474;
        public static int item_channel_grid = 2131558475;
        public static int item_channel_live = 2131558476;
        public static int item_channel_player = 2131558477;
        public static int item_dialog_group = 2131558478;
        public static int item_group_chip = 2131558479;
        public static int item_group_sidebar = 2131558480;
        public static int item_poster_card = 2131558481;
        public static int item_search_result = 2131558482;
        public static int layout_custom_toast = 2131558483;
        public static int toast_custom = 2131558554;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_Sky86TV = 2131820664;
        public static int ImageButtonBase = 2131820867;
        public static int ImageButtonClose = 2131820868;
        public static int ImageButtonControl = 2131820869;
        public static int Theme_Sky86TV = 2131821210;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2131951616;

        private xml() {
        }
    }
}
