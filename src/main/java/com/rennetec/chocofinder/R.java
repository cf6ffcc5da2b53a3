package com.rennetec.chocofinder;

public final class R {
    public static final class anim {
        public static final int bbase_fade_in=0x7f040000;
        public static final int bbase_fade_out=0x7f040001;
        public static final int transition_fade_in=0x7f040002;
        public static final int transition_fade_out=0x7f040003;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int divider=0x7f090000;
    }
    public static final class drawable {
        public static final int bbase_bg_location_bar_content=0x7f020000;
        public static final int bbase_bg_location_bar_handle=0x7f020001;
        public static final int bbase_bg_location_bar_handle_normal=0x7f020002;
        public static final int bbase_bg_location_bar_handle_pressed=0x7f020003;
        public static final int bbase_bg_map_bubble=0x7f020004;
        public static final int bbase_bg_map_bubble_normal=0x7f020005;
        public static final int bbase_bg_map_bubble_pressed=0x7f020006;
        public static final int bbase_ic_locate_me=0x7f020007;
        public static final int bbase_ic_maps_indicator_current_position=0x7f020008;
        public static final int bbase_ic_maps_indicator_current_position_anim=0x7f020009;
        public static final int bbase_ic_maps_indicator_current_position_anim1=0x7f02000a;
        public static final int bbase_ic_maps_indicator_current_position_anim2=0x7f02000b;
        public static final int bbase_ic_maps_indicator_current_position_anim3=0x7f02000c;
        public static final int bbase_ic_my_location=0x7f02000d;
        public static final int bbase_locate_small=0x7f02000e;
        public static final int bg_about=0x7f02000f;
        public static final int bg_actionbar=0x7f020010;
        public static final int bg_all=0x7f020011;
        public static final int bg_location_bar=0x7f020012;
        public static final int bg_photo_frame=0x7f020013;
        public static final int bg_section=0x7f020014;
        public static final int bg_small_title=0x7f020015;
        public static final int bg_small_title_dark=0x7f020016;
        public static final int bg_title=0x7f020017;
        public static final int bg_title_normal=0x7f020018;
        public static final int bg_title_pressed=0x7f020019;
        public static final int brown_ratingbar=0x7f02001a;
        public static final int default_photo=0x7f02001b;
        public static final int ic_actionbar_add=0x7f02001c;
        public static final int ic_actionbar_list=0x7f02001d;
        public static final int ic_actionbar_map=0x7f02001e;
        public static final int ic_actionbar_map_disabled=0x7f02001f;
        public static final int ic_actionbar_map_normal=0x7f020020;
        public static final int ic_ikalogo=0x7f020021;
        public static final int ic_launcher=0x7f020022;
        public static final int ic_map_pin=0x7f020023;
        public static final int ic_map_pin_small=0x7f020024;
        public static final int ic_menu_refresh=0x7f020025;
        public static final int rate_star_half=0x7f020026;
        public static final int rate_star_off=0x7f020027;
        public static final int rate_star_on=0x7f020028;
        public static final int splash=0x7f020029;
    }
    public static final class id {
        public static final int about=0x7f0a0045;
        public static final int about_text=0x7f0a0002;
        public static final int acquire_location=0x7f0a0024;
        public static final int acquire_location_progress=0x7f0a0025;
        public static final int action_bar=0x7f0a0019;
        public static final int action_container=0x7f0a001b;
        public static final int addLocation=0x7f0a0007;
        public static final int add_photo_clickable=0x7f0a0038;
        public static final int add_photo_progress=0x7f0a0039;
        public static final int add_store=0x7f0a0042;
        public static final int address=0x7f0a0032;
        public static final int ads_image=0x7f0a0018;
        public static final int cancel=0x7f0a0016;
        public static final int container=0x7f0a001c;
        public static final int developed=0x7f0a0003;
        public static final int did_you_mean=0x7f0a0009;
        public static final int distance=0x7f0a003e;
        public static final int editInput=0x7f0a0006;
        public static final int edit_address=0x7f0a000d;
        public static final int edit_city=0x7f0a000e;
        public static final int edit_country=0x7f0a000f;
        public static final int edit_name=0x7f0a000b;
        public static final int edit_phone=0x7f0a0013;
        public static final int edit_postal=0x7f0a0012;
        public static final int edit_prov=0x7f0a0010;
        public static final int edit_suite=0x7f0a000c;
        public static final int edit_website=0x7f0a0014;
        public static final int empty_progress=0x7f0a0017;
        public static final int empty_text=0x7f0a003f;
        public static final int error_message=0x7f0a001f;
        public static final int go=0x7f0a0027;
        public static final int goDetailPage=0x7f0a000a;
        public static final int go_progress=0x7f0a0028;
        public static final int grid=0x7f0a002c;
        public static final int ikalogo=0x7f0a0004;
        public static final int image=0x7f0a001d;
        public static final int loading=0x7f0a001e;
        public static final int location=0x7f0a0026;
        public static final int location_editor=0x7f0a0023;
        public static final int logo=0x7f0a002a;
        public static final int map=0x7f0a002b;
        public static final int mini_bar=0x7f0a0020;
        public static final int mini_bar_text=0x7f0a0022;
        public static final int mini_location_bar=0x7f0a0040;
        public static final int my_location_icon=0x7f0a0021;
        public static final int my_rating=0x7f0a003b;
        public static final int my_rating_clickable=0x7f0a003a;
        public static final int name=0x7f0a0031;
        public static final int name_address_clickable=0x7f0a0030;
        public static final int phone_number=0x7f0a0033;
        public static final int photo=0x7f0a002d;
        public static final int photo_gallery=0x7f0a0037;
        public static final int progress=0x7f0a001a;
        public static final int rating=0x7f0a002f;
        public static final int rating_count=0x7f0a0036;
        public static final int refresh=0x7f0a0043;
        public static final int save=0x7f0a0015;
        public static final int search=0x7f0a0044;
        public static final int search_progress=0x7f0a0008;
        public static final int search_result_summary=0x7f0a002e;
        public static final int set_location=0x7f0a0041;
        public static final int spinner_prov=0x7f0a0011;
        public static final int store_item=0x7f0a003d;
        public static final int store_name_title=0x7f0a0005;
        public static final int store_notes=0x7f0a003c;
        public static final int tag_ad_link_url=0x7f0a0000;
        public static final int title=0x7f0a0029;
        public static final int version=0x7f0a0001;
        public static final int website=0x7f0a0035;
        public static final int website_clickable=0x7f0a0034;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int add_store=0x7f030001;
        public static final int add_store_detail=0x7f030002;
        public static final int ads=0x7f030003;
        public static final int bbase_action_bar=0x7f030004;
        public static final int bbase_image_viewer=0x7f030005;
        public static final int bbase_mini_location_bar=0x7f030006;
        public static final int bbase_simple_map_bubble=0x7f030007;
        public static final int bbase_splash=0x7f030008;
        public static final int choco_map=0x7f030009;
        public static final int divider=0x7f03000a;
        public static final int photo_grid=0x7f03000b;
        public static final int photo_item=0x7f03000c;
        public static final int search_result_summary=0x7f03000d;
        public static final int set_rating_dialog=0x7f03000e;
        public static final int store_detail=0x7f03000f;
        public static final int store_item=0x7f030010;
        public static final int store_list=0x7f030011;
        public static final int title_bar=0x7f030012;
        public static final int title_bar_dark=0x7f030013;
    }
    public static final class menu {
        public static final int main_list=0x7f0b0000;
    }
    public static final class raw {
        public static final int country=0x7f060000;
        public static final int states=0x7f060001;
    }
    public static final class string {
        public static final int about_message=0x7f07001f;
        public static final int acquiring_location=0x7f07000c;
        public static final int acquiring_location_or_tap=0x7f07000d;
        public static final int add_photo=0x7f070019;
        public static final int address=0x7f07002c;
        public static final int app_name=0x7f070000;
        public static final int cancel=0x7f070034;
        public static final int cannot_geocode_your_location=0x7f070006;
        public static final int choose_action=0x7f07002a;
        public static final int choose_from_gallery=0x7f07001b;
        public static final int city=0x7f07002d;
        public static final int could_not_determine_location=0x7f070003;
        public static final int country=0x7f07002e;
        public static final int did_you_mean=0x7f070005;
        public static final int distance_text=0x7f070012;
        public static final int enter_address=0x7f07000b;
        public static final int enter_keywords=0x7f070015;
        public static final int error=0x7f070008;
        public static final int failed_to_upload_photo_message=0x7f07001e;
        public static final int go=0x7f070009;
        public static final int go_back=0x7f070026;
        public static final int hello=0x7f070011;
        public static final int image_not_available=0x7f070004;
        public static final int invalid_location=0x7f070007;
        public static final int location_not_enabled=0x7f070001;
        public static final int map_key=0x7f07000f;
        public static final int my_rating=0x7f070039;
        public static final int name=0x7f07002b;
        public static final int near_location=0x7f07000a;
        public static final int network_problem=0x7f070002;
        public static final int no_photos=0x7f070022;
        public static final int nothing_found=0x7f07003e;
        public static final int optional=0x7f070017;
        public static final int phone=0x7f070031;
        public static final int pref_acceptable_accuracy=0x7f070010;
        public static final int prov=0x7f07002f;
        public static final int rate_it=0x7f07001c;
        public static final int rating1_label=0x7f070021;
        public static final int ratings_label=0x7f070013;
        public static final int required=0x7f070018;
        public static final int save=0x7f070033;
        public static final int search=0x7f070035;
        public static final int search_hint=0x7f07003c;
        public static final int search_hint_2=0x7f07003d;
        public static final int search_result_summary=0x7f070014;
        public static final int server_connection_error=0x7f070025;
        public static final int shop_name=0x7f070036;
        public static final int shop_name_=0x7f070037;
        public static final int show_notes=0x7f07003a;
        public static final int some_fields_missing=0x7f070027;
        public static final int specific_location_hint=0x7f070029;
        public static final int store_added_successfully=0x7f070024;
        public static final int store_name=0x7f070016;
        public static final int suite_unit_=0x7f070020;
        public static final int take_a_picture=0x7f07001a;
        public static final int this_store_has_been_removed=0x7f070023;
        public static final int try_again=0x7f07001d;
        public static final int unknown_location=0x7f07000e;
        public static final int upload_photo=0x7f07003f;
        public static final int uploading_photo=0x7f070040;
        public static final int user_rating=0x7f07003b;
        public static final int website=0x7f070032;
        public static final int website_=0x7f070038;
        public static final int working_please_wait=0x7f070028;
        public static final int zip=0x7f070030;
    }
    public static final class style {
        public static final int ActionItem=0x7f080007;
        public static final int ActionLabelText=0x7f080006;
        public static final int BrownRatingBar_Indicator=0x7f080008;
        public static final int ImageFramed=0x7f080009;
        public static final int PrimaryTitleText=0x7f080004;
        public static final int SecondaryTitleText=0x7f080005;
        public static final int StoreItemPrimaryText=0x7f080003;
        public static final int Theme_Main=0x7f080002;
        public static final int clickable=0x7f080000;
        public static final int clickable_focusable=0x7f080001;
    }
    public static final class xml {
        public static final int searchable=0x7f050000;
    }
}
