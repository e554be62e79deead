package com.raldarel.bykb;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int bg=0x7f040003;
        public static final int colorAccent=0x7f040002;
        public static final int colorPrimary=0x7f040000;
        public static final int colorPrimaryDark=0x7f040001;
        public static final int textPrimary=0x7f040004;
        public static final int textSecondary=0x7f040005;
    }
    public static final class drawable {
        public static final int bg_btn_outline=0x7f020000;
        public static final int bg_btn_primary=0x7f020001;
        public static final int bg_btn_text=0x7f020002;
        public static final int bg_btn_topbar=0x7f020003;
        public static final int bg_card=0x7f020004;
        public static final int bg_choice_normal=0x7f020005;
        public static final int bg_choice_selected=0x7f020006;
        public static final int bg_dialog=0x7f020007;
        public static final int bg_status=0x7f020008;
        public static final int bg_toast=0x7f020009;
        public static final int bg_window_rounded=0x7f02000a;
        public static final int ic_launcher=0x7f02000b;
    }
    public static final class id {
        public static final int btn_back=0x7f07000f;
        public static final int btn_close=0x7f070011;
        public static final int btn_confirm=0x7f070018;
        public static final int btn_delete=0x7f070017;
        public static final int btn_next=0x7f07000d;
        public static final int btn_pick=0x7f070004;
        public static final int btn_prev=0x7f07000b;
        public static final int btn_replace=0x7f070003;
        public static final int btn_search=0x7f070007;
        public static final int btn_use=0x7f07000e;
        public static final int dlg_cancel=0x7f070024;
        public static final int dlg_choice_a=0x7f07001a;
        public static final int dlg_choice_b=0x7f07001b;
        public static final int dlg_choice_c=0x7f07001d;
        public static final int dlg_choice_cancel=0x7f07001c;
        public static final int dlg_choice_d=0x7f07001e;
        public static final int dlg_choice_e=0x7f07001f;
        public static final int dlg_input=0x7f070023;
        public static final int dlg_msg=0x7f070020;
        public static final int dlg_neg=0x7f070021;
        public static final int dlg_ok=0x7f070025;
        public static final int dlg_pos=0x7f070022;
        public static final int dlg_title=0x7f070019;
        public static final int et_keyword=0x7f070006;
        public static final int flipper=0x7f070014;
        public static final int lv_files=0x7f070012;
        public static final int lv_music=0x7f070016;
        public static final int lv_result=0x7f070009;
        public static final int pager_layout=0x7f07000a;
        public static final int toast_msg=0x7f07002b;
        public static final int tv_check=0x7f07002a;
        public static final int tv_dur=0x7f070027;
        public static final int tv_empty=0x7f070013;
        public static final int tv_icon=0x7f070029;
        public static final int tv_mode=0x7f070001;
        public static final int tv_name=0x7f070026;
        public static final int tv_page=0x7f07000c;
        public static final int tv_path=0x7f070010;
        public static final int tv_perm=0x7f070002;
        public static final int tv_playing=0x7f070015;
        public static final int tv_shizuku=0x7f070005;
        public static final int tv_status=0x7f070008;
        public static final int tv_target=0x7f070000;
        public static final int tv_title=0x7f070028;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int activity_music_search=0x7f030001;
        public static final int activity_pick=0x7f030002;
        public static final int activity_qq_file_browser=0x7f030003;
        public static final int activity_replace=0x7f030004;
        public static final int dialog_choice=0x7f030005;
        public static final int dialog_choice3=0x7f030006;
        public static final int dialog_choice4=0x7f030007;
        public static final int dialog_choice5=0x7f030008;
        public static final int dialog_common=0x7f030009;
        public static final int dialog_input=0x7f03000a;
        public static final int item_music_replace=0x7f03000b;
        public static final int item_music_search=0x7f03000c;
        public static final int item_qq_file=0x7f03000d;
        public static final int toast_success=0x7f03000e;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
    }
    public static final class style {
        public static final int AppTheme=0x7f060000;
        public static final int RoundedWindowTheme=0x7f060001;
    }
}
