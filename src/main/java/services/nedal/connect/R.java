package services.nedal.connect;

public final class R {
    private R() {}

    public static final class drawable {
        public static int connect_logo = 2130968576;

        private drawable() {}
    }

    public static final class string {
        public static int account_sign_out = 2131230720;
        public static int acknowledge = 2131230721;
        public static int acknowledged = 2131230722;
        public static int alert_audience = 2131230723;
        public static int alert_audience_changed = 2131230724;
        public static int alert_branch = 2131230725;
        public static int alert_company = 2131230726;
        public static int alert_department = 2131230727;
        public static int alert_message = 2131230728;
        public static int alert_recipient_count = 2131230729;
        public static int alert_saved = 2131230730;
        public static int alert_sender = 2131230731;
        public static int build_version = 2131230733;
        public static int call_receipt_unknown = 2131230741;
        public static int channels = 2131230742;
        public static int check_credentials = 2131230743;
        public static int choose_voice_contact = 2131230744;
        public static int company = 2131230745;
        public static int company_options = 2131230746;
        public static int compose_alert = 2131230747;
        public static int confirm_alert = 2131230748;
        public static int delivered = 2131230749;
        public static int discard_recording = 2131230750;
        public static int dispatches = 2131230751;
        public static int email = 2131230752;
        public static int empty_voice_thread = 2131230753;
        public static int failed = 2131230754;
        public static int find_employee = 2131230755;
        public static int hide_company_options = 2131230756;
        public static int hide_password = 2131230757;
        public static int hide_server_options = 2131230758;
        public static int install_update = 2131230759;
        public static int join_call = 2131230761;
        public static int joining = 2131230762;
        public static int leave = 2131230763;
        public static int login_brand_description = 2131230764;
        public static int login_description = 2131230765;
        public static int login_email_invalid = 2131230766;
        public static int login_password_invalid = 2131230767;
        public static int login_rate_limited = 2131230768;
        public static int login_server_invalid = 2131230769;
        public static int mic = 2131230770;
        public static int no_alert_recipients = 2131230771;
        public static int no_alerts = 2131230772;
        public static int offline = 2131230773;
        public static int online = 2131230774;
        public static int password = 2131230775;
        public static int play_voice = 2131230776;
        public static int playback_double = 2131230777;
        public static int playback_fast = 2131230778;
        public static int playback_normal = 2131230779;
        public static int priority = 2131230780;
        public static int priority_alerts = 2131230781;
        public static int private_call = 2131230782;
        public static int ptt = 2131230783;
        public static int radio_busy = 2131230784;
        public static int radio_floor_holder = 2131230785;
        public static int radio_listening = 2131230786;
        public static int radio_reconnecting = 2131230787;
        public static int radio_transmitting = 2131230788;
        public static int radio_unavailable = 2131230789;
        public static int ready = 2131230790;
        public static int record = 2131230791;
        public static int refresh_alerts = 2131230792;
        public static int remember_device = 2131230793;
        public static int send_alert = 2131230794;
        public static int send_voice = 2131230795;
        public static int server_address = 2131230796;
        public static int server_options = 2131230797;
        public static int session_expired = 2131230798;
        public static int session_storage_failed = 2131230799;
        public static int show_password = 2131230800;
        public static int sign_in = 2131230801;
        public static int sign_in_options = 2131230802;
        public static int signing_in = 2131230803;
        public static int speaking = 2131230804;
        public static int stop_recording = 2131230806;
        public static int switch_language = 2131230807;
        public static int update_available = 2131230808;
        public static int update_download_page = 2131230809;
        public static int update_failed = 2131230810;
        public static int update_later = 2131230811;
        public static int update_ready = 2131230812;
        public static int update_signer_changed = 2131230813;
        public static int voice_incoming = 2131230814;
        public static int voice_message = 2131230815;
        public static int voice_outgoing = 2131230816;

        private string() {}
    }

    public static final class xml {
        public static int update_file_paths = 2131427328;

        private xml() {}
    }
}
