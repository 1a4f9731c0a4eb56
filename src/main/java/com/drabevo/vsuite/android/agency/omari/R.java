package com.drabevo.vsuite.android.agency.omari;

public final class R {

    private R() {
    }

    public static final class dimen {
        public static int layout_drawer_width = 2131099759;

        private dimen() {
        }
    }

    public static final class string {
        public static int action_bar_title = 2131689501;
        public static int app_auth_name = 2131689510;
        public static int app_id = 2131689511;
        public static int app_name = 2131689512;
        public static int back_end_url = 2131689521;
        public static int default_web_client_id = 2131689594;
        public static int dialog_confirm_enter_otp = 2131689603;
        public static int dialog_message_enter_otp = 2131689608;
        public static int dialog_title_device_validation = 2131689612;
        public static int documents_pending_upload = 2131689618;
        public static int gcm_defaultSenderId = 2131689638;
        public static int google_api_key = 2131689650;
        public static int google_app_id = 2131689651;
        public static int google_crash_reporting_api_key = 2131689652;
        public static int google_storage_bucket = 2131689653;
        public static int locale_country_code_phone = 2131689680;
        public static int login_enter_new_pin = 2131689685;
        public static int login_enter_pin_format = 2131689687;
        public static int login_enter_reset_pin_otp = 2131689688;
        public static int project_id = 2131689745;
        public static int simulate = 2131689776;
        public static int user_unhandled_exception = 2131689825;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131755015;
        public static int AppTheme_home = 2131755016;
        public static int button_form = 2131755375;
        public static int button_formField = 2131755376;
        public static int button_formField_photo = 2131755377;
        public static int button_formField_photo_capture = 2131755378;
        public static int checkBox = 2131755381;
        public static int checkBox_formField = 2131755382;
        public static int editText = 2131755384;
        public static int editText_formField = 2131755386;
        public static int editText_formField_resultStep = 2131755387;
        public static int editText_formField_resultStep_multiline = 2131755388;
        public static int editText_formField_text = 2131755389;
        public static int editText_formField_text_multiline = 2131755390;
        public static int imageView_flow = 2131755396;
        public static int imageView_flow_header = 2131755397;
        public static int imageView_flow_header_icon = 2131755398;
        public static int imageView_form = 2131755399;
        public static int imageView_formField = 2131755401;
        public static int imageView_formField_confirmStep = 2131755402;
        public static int imageView_formField_date = 2131755403;
        public static int imageView_formField_photo = 2131755404;
        public static int imageView_formField_photo_add = 2131755405;
        public static int imageView_formField_photo_confirmIcon = 2131755406;
        public static int imageView_formField_photo_display = 2131755407;
        public static int imageView_formField_signature = 2131755408;
        public static int imageView_formField_text = 2131755409;
        public static int imageView_formField_text_confirmIcon = 2131755410;
        public static int imageView_form_result = 2131755400;
        public static int imageView_home = 2131755411;
        public static int imageView_home_logo = 2131755412;
        public static int imageView_login_logo = 2131755414;
        public static int imageView_menuItem_icon = 2131755419;
        public static int label_formField = 2131755423;
        public static int label_login = 2131755428;
        public static int label_login_format = 2131755429;
        public static int layout_flow = 2131755434;
        public static int layout_flow_fragmentContainer = 2131755435;
        public static int layout_flow_header = 2131755436;
        public static int layout_flow_header_title = 2131755437;
        public static int layout_flow_root = 2131755438;
        public static int layout_form = 2131755439;
        public static int layout_formField = 2131755450;
        public static int layout_formField_confirmStep = 2131755451;
        public static int layout_formField_confirmStep_editViewWrapper = 2131755452;
        public static int layout_formField_date = 2131755453;
        public static int layout_formField_photo = 2131755454;
        public static int layout_formField_photo_container = 2131755455;
        public static int layout_formField_photo_root = 2131755456;
        public static int layout_formField_signature = 2131755457;
        public static int layout_formField_signature_display = 2131755458;
        public static int layout_formField_signature_root = 2131755459;
        public static int layout_formField_text = 2131755460;
        public static int layout_formField_text_container = 2131755461;
        public static int layout_form_buttonContainer = 2131755440;
        public static int layout_form_fieldContainer = 2131755441;
        public static int layout_form_header = 2131755442;
        public static int layout_form_header_progressBarComplete = 2131755443;
        public static int layout_form_header_progressBarInProgress = 2131755444;
        public static int layout_form_header_progressContainer = 2131755445;
        public static int layout_form_header_progressContainer_fail = 2131755446;
        public static int layout_form_header_progressContainer_success = 2131755447;
        public static int layout_form_header_title = 2131755448;
        public static int layout_form_insideScrollView = 2131755449;
        public static int layout_home_fragmentContainer = 2131755465;
        public static int layout_home_logo = 2131755466;
        public static int layout_login_logo = 2131755470;
        public static int scrollView_form = 2131755486;
        public static int spinner_formField = 2131755488;
        public static int spinner_formField_display = 2131755489;
        public static int textView = 2131755493;
        public static int textView_flow = 2131755497;
        public static int textView_flow_header = 2131755498;
        public static int textView_flow_header_step = 2131755499;
        public static int textView_flow_header_title = 2131755500;
        public static int textView_form = 2131755501;
        public static int textView_form_header = 2131755502;
        public static int textView_form_header_title = 2131755503;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131886080;
        public static int network_security_config = 2131886081;

        private xml() {
        }
    }

    public static final class color {
        public static int form_progress_bar_background = 2131034174;
        public static int form_progress_bar_complete = 2131034175;
        public static int form_progress_bar_fail = 2131034176;
        public static int form_progress_bar_in_progress = 2131034177;
        public static int form_progress_bar_success = 2131034178;
        public static int ic_launcher_background = 2131034181;
        public static int icon_upload_background = 2131034182;
        public static int theme_color_accent = 2131034218;
        public static int theme_color_background = 2131034219;
        public static int theme_color_background_button = 2131034220;
        public static int theme_color_background_editor = 2131034221;
        public static int theme_color_primary = 2131034223;
        public static int theme_color_primary_dark = 2131034224;
        public static int theme_color_status_bar = 2131034225;
        public static int theme_icon_tint_primary = 2131034226;
        public static int theme_text_color = 2131034228;
        public static int theme_text_color_button = 2131034229;
        public static int theme_text_color_editor = 2131034230;
        public static int theme_text_color_primary = 2131034231;
        public static int theme_text_color_secondary = 2131034232;
        public static int transparent = 2131034235;

        private color() {
        }
    }

    public static final class drawable {
        public static int background_button_primary = 2131165263;
        public static int background_edittext_primary = 2131165266;
        public static int background_edittext_primary_multiline = 2131165267;
        public static int background_menuitem = 2131165269;
        public static int background_photo_place_holder = 2131165270;
        public static int gradient_background = 2131165308;
        public static int ic_crop_black = 2131165315;
        public static int icon_logout = 2131165325;
        public static int icon_pending_documents = 2131165327;
        public static int icon_qr = 2131165328;
        public static int icon_sign_up = 2131165330;
        public static int images_omari_logo_1 = 2131165332;
        public static int images_omari_logo_2 = 2131165333;
        public static int imageview_actionbar_back = 2131165334;
        public static int imageview_actionbar_hamburger = 2131165335;
        public static int imageview_formfield_confirm = 2131165336;
        public static int imageview_home_logo = 2131165337;
        public static int imageview_login_logo = 2131165338;
        public static int imageview_splash_logo = 2131165341;
        public static int pin_code_round_full = 2131165362;

        private drawable() {
        }
    }

    public static final class id {
        public static int button_login = 2131296339;
        public static int document_action = 2131296379;
        public static int document_description_text = 2131296380;
        public static int document_owner_text = 2131296381;
        public static int document_timestamp_text = 2131296382;
        public static int documents_list_view = 2131296383;
        public static int fragment_container = 2131296404;
        public static int imageview_flow_icon = 2131296418;
        public static int label_login_msisdn = 2131296431;
        public static int label_login_not_registered = 2131296432;
        public static int label_login_pin = 2131296433;
        public static int label_login_pin_format = 2131296434;
        public static int menuitem_icon = 2131296451;
        public static int menuitem_title = 2131296452;
        public static int pull_to_refresh = 2131296492;
        public static int textview_flow_title = 2131296553;
        public static int textview_login_msisdn = 2131296555;
        public static int textview_login_pin = 2131296556;
        public static int textview_login_version = 2131296557;
        public static int upload_all_button = 2131296572;

        private id() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class font {
        public static int montserrat_regular = 2131230720;

        private font() {
        }
    }

    public static final class layout {
        public static int activity_flow = 2131492892;
        public static int activity_home = 2131492893;
        public static int activity_login = 2131492894;
        public static int activity_pending_documents = 2131492895;
        public static int formfield_spinner = 2131492919;
        public static int menuitem_drawer = 2131492933;
        public static int menuitem_home = 2131492934;
        public static int pending_document_item = 2131492951;

        private layout() {
        }
    }

    public static final class integer {
        public static int http_read_timeout = 2131361797;
        public static int max_login_attempts = 2131361798;
        public static int msisdn_min_length = 2131361799;
        public static int otp_min_length = 2131361800;
        public static int pin_length = 2131361801;

        private integer() {
        }
    }
}
