package com.dortelio.imos_poc;

/**
 * Automatic resource constant definitions.
 */
public final class R {
  private R() {}

  public static final class color {
    public static int btn_gold_bg = 0x7f050027;
    public static int btn_gold_text = 0x7f050028;
    public static int btn_navy_bg = 0x7f050029;
    public static int btn_navy_text = 0x7f05002a;
    public static int imos_amber = 0x7f050063;
    public static int imos_amber_bg = 0x7f050064;
    public static int imos_bg = 0x7f050065;
    public static int imos_chip_bg = 0x7f050066;
    public static int imos_gold = 0x7f050067;
    public static int imos_gray = 0x7f050068;
    public static int imos_gray_light = 0x7f050069;
    public static int imos_green = 0x7f05006a;
    public static int imos_green_bg = 0x7f05006b;
    public static int imos_line = 0x7f05006c;
    public static int imos_navy = 0x7f05006d;
    public static int imos_navy_bg = 0x7f05006e;
    public static int imos_offline = 0x7f05006f;
    public static int imos_online = 0x7f050070;
    public static int imos_red = 0x7f050071;
    public static int imos_red_bg = 0x7f050072;
    public static int imos_text = 0x7f050073;
    public static int white = 0x7f05031a;
    private color() {}
  }

  public static final class dimen {
    public static int button_height = 0x7f060052;
    public static int card_radius = 0x7f060053;
    public static int header_height = 0x7f060095;
    public static int space_lg = 0x7f06031e;
    public static int space_md = 0x7f06031f;
    public static int space_screen = 0x7f060320;
    public static int space_sm = 0x7f060321;
    public static int tag_hero_size = 0x7f060322;
    public static int tag_icon_size = 0x7f060323;
    public static int text_body = 0x7f060324;
    public static int text_body_sm = 0x7f060325;
    public static int text_button = 0x7f060326;
    public static int text_caption = 0x7f060327;
    public static int text_display = 0x7f060328;
    public static int text_headline = 0x7f060329;
    public static int text_subtitle = 0x7f06032a;
    public static int text_title = 0x7f06032b;
    public static int touch_min = 0x7f060334;
    private dimen() {}
  }

  public static final class drawable {
    public static int bg_chat_bar = 0x7f070079;
    public static int bg_chat_bot = 0x7f07007a;
    public static int bg_chat_link = 0x7f07007b;
    public static int bg_chat_send = 0x7f07007c;
    public static int bg_chat_user = 0x7f07007d;
    public static int bg_chip_amber = 0x7f07007e;
    public static int bg_chip_gray = 0x7f07007f;
    public static int bg_chip_green = 0x7f070080;
    public static int bg_chip_red = 0x7f070081;
    public static int bg_dot = 0x7f070082;
    public static int bg_input = 0x7f070083;
    public static int ic_power = 0x7f0700a2;
    public static int ic_thumb_up = 0x7f0700a4;
    public static int img_nfc_charger = 0x7f0700a5;
    public static int img_nfc_equipment = 0x7f0700a6;
    public static int logo_cleancare = 0x7f0700a8;
    private drawable() {}
  }

  public static final class id {
    public static int addRoleManager = 0x7f080044;
    public static int addRoleUser = 0x7f080045;
    public static int appVersion = 0x7f08004c;
    public static int btnAddPhoto = 0x7f08005b;
    public static int btnAddUser = 0x7f08005c;
    public static int btnChatClose = 0x7f08005d;
    public static int btnChatSend = 0x7f08005e;
    public static int btnComplete = 0x7f08005f;
    public static int btnHome = 0x7f080060;
    public static int btnLogin = 0x7f080061;
    public static int btnNfcDiag = 0x7f080062;
    public static int btnPowerOff = 0x7f080063;
    public static int btnPowerOn = 0x7f080064;
    public static int btnRegister = 0x7f080065;
    public static int btnSheetSend = 0x7f080066;
    public static int btnStartInspection = 0x7f080067;
    public static int btnSummary = 0x7f080068;
    public static int btnToggle = 0x7f080069;
    public static int btnViewLog = 0x7f08006a;
    public static int cardAccent = 0x7f08006d;
    public static int cardSubtitle = 0x7f08006e;
    public static int cardTitle = 0x7f08006f;
    public static int chatBar = 0x7f080077;
    public static int chatInput = 0x7f080078;
    public static int chatList = 0x7f080079;
    public static int chatScroll = 0x7f08007a;
    public static int checkItems = 0x7f08007b;
    public static int checklistContainer = 0x7f08007e;
    public static int checklistProgressNote = 0x7f08007f;
    public static int chipRow = 0x7f080080;
    public static int clearButton = 0x7f080083;
    public static int countLabel = 0x7f080091;
    public static int countNum = 0x7f080092;
    public static int cpConfirm = 0x7f080094;
    public static int cpError = 0x7f080095;
    public static int cpNew = 0x7f080096;
    public static int cpSubmit = 0x7f080097;
    public static int doneSummary = 0x7f0800ae;
    public static int errorButton = 0x7f0800c2;
    public static int errorIcon = 0x7f0800c3;
    public static int errorMessage = 0x7f0800c4;
    public static int errorTagUid = 0x7f0800c5;
    public static int errorTitle = 0x7f0800c6;
    public static int fragmentContainer = 0x7f0800d9;
    public static int headerOnline = 0x7f0800e3;
    public static int headerRoot = 0x7f0800e4;
    public static int headerTitle = 0x7f0800e5;
    public static int headerUser = 0x7f0800e6;
    public static int homeCards = 0x7f0800ec;
    public static int homeGreeting = 0x7f0800ed;
    public static int homeRoleLabel = 0x7f0800ee;
    public static int infoEquipment = 0x7f0800f8;
    public static int infoInspector = 0x7f0800f9;
    public static int infoSerial = 0x7f0800fa;
    public static int infoSite = 0x7f0800fb;
    public static int infoTag = 0x7f0800fc;
    public static int inputId = 0x7f0800fd;
    public static int inputLoginId = 0x7f0800fe;
    public static int inputName = 0x7f0800ff;
    public static int inputPassword = 0x7f080100;
    public static int inputPw = 0x7f080101;
    public static int itemBadge = 0x7f080105;
    public static int itemCard = 0x7f080106;
    public static int itemDetail = 0x7f080107;
    public static int itemHeader = 0x7f080108;
    public static int itemIconNote = 0x7f080109;
    public static int itemIconPhoto = 0x7f08010a;
    public static int itemName = 0x7f08010b;
    public static int itemNote = 0x7f08010c;
    public static int kindCharger = 0x7f080110;
    public static int kindEquipment = 0x7f080111;
    public static int kindGroup = 0x7f080112;
    public static int listNotice = 0x7f08011c;
    public static int listScroll = 0x7f08011d;
    public static int logAction = 0x7f08011f;
    public static int logEmpty = 0x7f080120;
    public static int logList = 0x7f080121;
    public static int logMeta = 0x7f080122;
    public static int logScroll = 0x7f080123;
    public static int logStatus = 0x7f080124;
    public static int logText = 0x7f080125;
    public static int loginError = 0x7f080126;
    public static int modeText = 0x7f080143;
    public static int nfcStatus = 0x7f08016b;
    public static int noticeBox = 0x7f08016f;
    public static int noticeText = 0x7f080170;
    public static int offlineBanner = 0x7f080175;
    public static int photoCount = 0x7f080192;
    public static int photoStrip = 0x7f080193;
    public static int recordingNote = 0x7f08019c;
    public static int roleGroup = 0x7f0801a4;
    public static int rowDot = 0x7f0801a6;
    public static int rowName = 0x7f0801a7;
    public static int rowStatus = 0x7f0801a8;
    public static int scanState = 0x7f0801ae;
    public static int searchInput = 0x7f0801b5;
    public static int segGroup = 0x7f0801c0;
    public static int segMaint = 0x7f0801c1;
    public static int segNormal = 0x7f0801c2;
    public static int segReplace = 0x7f0801c3;
    public static int selectedMeta = 0x7f0801c6;
    public static int selectedName = 0x7f0801c7;
    public static int serverInfo = 0x7f0801c9;
    public static int sheetInput = 0x7f0801ca;
    public static int siteSelector = 0x7f0801d0;
    public static int stageNotice = 0x7f0801e1;
    public static int startButton = 0x7f0801e4;
    public static int stepBar = 0x7f0801ea;
    public static int stepChip = 0x7f0801eb;
    public static int stopButton = 0x7f0801ed;
    public static int summaryCounts = 0x7f0801f1;
    public static int summaryList = 0x7f0801f2;
    public static int tagImage = 0x7f0801f4;
    public static int tagPanel = 0x7f0801f5;
    public static int tagSubtitle = 0x7f0801f6;
    public static int tagTitle = 0x7f0801f7;
    public static int tagUidText = 0x7f0801f8;
    public static int targetList = 0x7f080206;
    public static int userHeader = 0x7f08022f;
    public static int userList = 0x7f080230;
    public static int userName = 0x7f080231;
    public static int userRole = 0x7f080232;
    public static int userStatus = 0x7f080233;
    private id() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f0b001c;
    public static int dialog_add_user = 0x7f0b002d;
    public static int dialog_checklist_item = 0x7f0b002e;
    public static int fragment_change_password = 0x7f0b002f;
    public static int fragment_checklist = 0x7f0b0030;
    public static int fragment_error = 0x7f0b0031;
    public static int fragment_home = 0x7f0b0032;
    public static int fragment_inspection_done = 0x7f0b0033;
    public static int fragment_inspection_summary = 0x7f0b0034;
    public static int fragment_inspection_tag = 0x7f0b0035;
    public static int fragment_login = 0x7f0b0036;
    public static int fragment_nfc_diagnostics = 0x7f0b0037;
    public static int fragment_startup_precheck = 0x7f0b0038;
    public static int fragment_startup_tag = 0x7f0b0039;
    public static int fragment_tag_register = 0x7f0b003a;
    public static int fragment_user_management = 0x7f0b003b;
    public static int fragment_visit_confirmed = 0x7f0b003c;
    public static int fragment_work_log = 0x7f0b003d;
    public static int sheet_chatbot = 0x7f0b007c;
    public static int view_action_card = 0x7f0b007e;
    public static int view_checklist_row = 0x7f0b007f;
    public static int view_count_card = 0x7f0b0080;
    public static int view_power_bar = 0x7f0b0081;
    public static int view_summary_row = 0x7f0b0082;
    public static int view_user_row = 0x7f0b0083;
    public static int view_work_log_row = 0x7f0b0084;
    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;
    public static int ic_launcher_foreground = 0x7f0d0001;
    public static int ic_launcher_round = 0x7f0d0002;
    private mipmap() {}
  }

  public static final class string {
    public static int aid_group_desc = 0x7f0f001b;
    public static int app_name = 0x7f0f001d;
    public static int service_desc = 0x7f0f00a5;
    private string() {}
  }

  public static final class style {
    public static int Button_Imos = 0x7f10011f;
    public static int Button_Imos_Gold = 0x7f100120;
    public static int Button_Imos_Navy = 0x7f100121;
    public static int Button_Imos_Outlined = 0x7f100122;
    public static int Text_Imos = 0x7f100197;
    public static int Text_Imos_Body = 0x7f100198;
    public static int Text_Imos_Caption = 0x7f100199;
    public static int Text_Imos_Title = 0x7f10019a;
    public static int ThemeOverlay_Imos_Dialog = 0x7f100287;
    public static int Theme_ImosPoc = 0x7f10022f;
    private style() {}
  }

  public static final class xml {
    public static int apduservice = 0x7f120000;
    public static int file_paths = 0x7f120001;
    public static int network_security_config = 0x7f120002;
    private xml() {}
  }
}
