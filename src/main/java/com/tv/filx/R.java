package com.tv.filx;

public final class R {
    private R() {}

    public static final class anim {
        public static int k_zoom = 2130771993;
        public static int rotate_loader = 2130771996;
        private anim() {}
    }

    public static final class drawable {
        public static int control_button_bg = 0x7f080057;
        public static int gesture_slider_bg = 0x7f0800a9;
        public static int gradient_bottom = 0x7f0800aa;
        public static int gradient_top = 0x7f0800ab;
        public static int ic_brightness_high = 0x7f0800ac;
        public static int ic_brightness_low = 0x7f0800ad;
        public static int ic_forward = 0x7f0800b4;
        public static int ic_fullscreen = 0x7f0800b5;
        public static int ic_fullscreen_exit = 0x7f0800b6;
        public static int ic_launcher_background = 0x7f0800b7;
        public static int ic_launcher_foreground = 0x7f0800b8;
        public static int ic_lock = 0x7f0800b9;
        public static int ic_lock_open = 0x7f0800ba;
        public static int ic_pause = 0x7f0800bb;
        public static int ic_pip = 0x7f0800bc;
        public static int ic_play = 0x7f0800bd;
        public static int ic_rewind = 0x7f0800be;
        public static int ic_settings = 0x7f0800bf;
        public static int ic_speed = 0x7f0800c0;
        public static int ic_subtitle = 0x7f0800c1;
        public static int ic_volume_high = 0x7f0800c2;
        public static int ic_volume_mute = 0x7f0800c3;
        public static int netflix_play = 0x7f0800f6;
        public static int netflix_skip_back = 0x7f0800f7;
        public static int netflix_skip_forward = 0x7f0800f8;
        public static int pause = 0x7f080106;
        public static int scrubber_circle = 0x7f080107;
        public static int speed_badge_bg = 0x7f080108;
        public static int state_button_bg = 0x7f080109;
        public static int top_chip_bg = 0x7f08010d;
        private drawable() {}
    }

    public static final class id {
        public static int audio_subtitle_control = 0x7f0b004a;
        public static int bottom_controls = 0x7f0b0056;
        public static int brand_container = 0x7f0b0058;
        public static int brightness_fill = 0x7f0b0059;
        public static int brightness_icon = 0x7f0b005a;
        public static int brightness_percent_text = 0x7f0b005b;
        public static int brightness_slider_overlay = 0x7f0b005c;
        public static int btn_forward = 0x7f0b0066;
        public static int btn_forward_center = 0x7f0b0067;
        public static int btn_forward_state = 0x7f0b0068;
        public static int btn_fullscreen = 0x7f0b0069;
        public static int btn_pip = 0x7f0b006a;
        public static int btn_play_pause = 0x7f0b006b;
        public static int btn_play_pause_center = 0x7f0b006c;
        public static int btn_play_pause_state = 0x7f0b006d;
        public static int btn_rewind = 0x7f0b006e;
        public static int btn_rewind_center = 0x7f0b006f;
        public static int btn_rewind_state = 0x7f0b0070;
        public static int btn_settings = 0x7f0b0071;
        public static int btn_volume = 0x7f0b0072;
        public static int buffered_bar = 0x7f0b0073;
        public static int center_controls = 0x7f0b0079;
        public static int center_play_pause_icon = 0x7f0b007b;
        public static int current_speed_text = 0x7f0b0090;
        public static int current_volume = 0x7f0b0092;
        public static int double_tap_left_overlay = 0x7f0b00a7;
        public static int double_tap_right_overlay = 0x7f0b00a8;
        public static int fullscreen_icon = 0x7f0b00f2;
        public static int hover_container = 0x7f0b0112;
        public static int hover_time = 0x7f0b0113;
        public static int intro_overlay = 0x7f0b011f;
        public static int intro_progress = 0x7f0b0120;
        public static int loading_spinner = 0x7f0b014a;
        public static int lock_control = 0x7f0b014b;
        public static int lock_icon = 0x7f0b014c;
        public static int lock_overlay_btn = 0x7f0b014d;
        public static int main_webview = 0x7f0b0154;
        public static int play_pause_icon = 0x7f0b0175;
        public static int player_view = 0x7f0b017a;
        public static int progress_bar = 0x7f0b017d;
        public static int progress_container = 0x7f0b017f;
        public static int scrubber = 0x7f0b0190;
        public static int speed_boost_overlay = 0x7f0b01a8;
        public static int speed_control = 0x7f0b01a9;
        public static int state_play_pause_icon = 0x7f0b01b0;
        public static int time_current = 0x7f0b01ca;
        public static int time_total = 0x7f0b01cb;
        public static int top_controls = 0x7f0b01d4;
        public static int txt_brand_name = 0x7f0b01d8;
        public static int txt_zoom_k = 0x7f0b01d9;
        public static int volume_fill = 0x7f0b01e6;
        public static int volume_gesture_icon = 0x7f0b01e7;
        public static int volume_icon = 0x7f0b01e8;
        public static int volume_percent_text = 0x7f0b01e9;
        public static int volume_slider_container = 0x7f0b01ea;
        public static int volume_slider_overlay = 0x7f0b01eb;
        private id() {}
    }

    public static final class layout {
        public static int activity_liveplayer = 0x7f0e001c;
        public static int activity_main = 0x7f0e001d;
        public static int activity_player = 0x7f0e001e;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0f0000;
        public static int ic_launcher_foreground = 0x7f0f0001;
        public static int ic_launcher_round = 0x7f0f0002;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f12001c;
        private string() {}
    }

    public static final class style {
        public static int Theme_AppCompat_NoActionBar_FullScreen = 0x7f130147;
        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f160000;
        private xml() {}
    }
}
