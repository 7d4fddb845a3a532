package com.qualavik.mylittlepet;

public final class R {

	/**
	 * String resource identifiers.
	 */
	public static final class string {
		public static final int situation_study_question=2131821825;
		public static final int situation_topic=2131821826;
		public static final int situation_topic_hint=2131821827;
		public static final int situation_topic_question=2131821828;
		public static final int situation_writing=2131821829;
		public static final int speech_lang=2131821830;
		public static final int spin_alert_no_spin=2131821831;
		public static final int spin_ui_desc=2131821832;
		public static final int spin_ui_item_count=2131821833;
		public static final int spin_ui_pet_spin_desc=2131821834;
		public static final int spin_ui_play_video=2131821835;
		public static final int spin_ui_result_message=2131821836;
		public static final int start_alert_adopted=2131821837;
		public static final int start_alert_connect_another_account=2131821838;
		public static final int start_alert_loaded_existing_account=2131821839;
		public static final int start_alert_loaded_new_account=2131821840;
		public static final int start_already_account=2131821841;
		public static final int start_button_visit_petpark=2131821842;
		public static final int start_intro_message_finish=2131821843;
		public static final int start_intro_message_info=2131821844;
		public static final int start_intro_message_myroom=2131821845;
		public static final int start_intro_message_petcafe=2131821846;
		public static final int start_intro_message_petpark=2131821847;
		public static final int start_intro_message_pets=2131821848;
		public static final int start_intro_message_ready=2131821849;
		public static final int start_intro_message_select=2131821850;
		public static final int start_intro_message_start=2131821851;
		public static final int start_intro_message_touch=2131821852;
		public static final int start_intro_message_voice=2131821853;
		public static final int start_ui_250_cookie=2131821854;
		public static final int start_ui_btn_facebook=2131821855;
		public static final int start_ui_btn_google_plus=2131821856;
		public static final int start_ui_connect_fail_retry=2131821857;
		public static final int start_ui_connect_sns=2131821858;
		public static final int start_ui_facebook=2131821859;
		public static final int start_ui_google=2131821860;
		public static final int start_ui_has_account=2131821861;
		public static final int start_ui_login=2131821862;
		public static final int start_ui_start_existing=2131821863;
		public static final int start_ui_start_existing_html=2131821864;
		public static final int start_ui_start_new=2131821865;
		public static final int start_ui_to_my_room=2131821866;
		public static final int start_ui_welcome=2131821867;
		public static final int state_completed=2131821868;
		public static final int state_connecting=2131821869;
		public static final int state_downloading=2131821870;
		public static final int state_failed=2131821871;
		public static final int state_failed_cancelled=2131821872;
		public static final int state_failed_fetching_url=2131821873;
		public static final int state_failed_sdcard_full=2131821874;
		public static final int state_failed_unlicensed=2131821875;
		public static final int state_fetching_url=2131821876;
		public static final int state_idle=2131821877;
		public static final int state_paused_by_request=2131821878;
		public static final int state_paused_network_setup_failure=2131821879;
		public static final int state_paused_network_unavailable=2131821880;
		public static final int state_paused_roaming=2131821881;
		public static final int state_paused_sdcard_unavailable=2131821882;
		public static final int state_paused_wifi_disabled=2131821883;
		public static final int state_paused_wifi_unavailable=2131821884;
		public static final int state_unknown=2131821885;
		public static final int store_ui_bonus_count=2131821887;
		public static final int store_ui_cookie_count=2131821888;
		public static final int store_ui_cookie_purchased=2131821889;
		public static final int store_ui_failed_price_query=2131821890;
		public static final int store_ui_no_price_info=2131821891;
		public static final int store_ui_spin_count=2131821892;
		public static final int store_ui_title=2131821893;
		public static final int tapjoy_key=2131821894;
		public static final int time_remaining=2131821895;
		public static final int time_remaining_notification=2131821896;
		public static final int toystore_alert_confirm_buy=2131821898;
		public static final int toystore_alert_failed_follow_twitter=2131821899;
		public static final int toystore_alert_more_cookie=2131821900;
		public static final int toystore_alert_no_next_reward=2131821901;
		public static final int toystore_alert_reward_balloon=2131821902;
		public static final int toystore_ui_click_like=2131821903;
		public static final int toystore_ui_connect_sns=2131821904;
		public static final int toystore_ui_facebook_like=2131821905;
		public static final int toystore_ui_facebook_link=2131821906;
		public static final int toystore_ui_follow_twitter=2131821907;
		public static final int toystore_ui_free_toy=2131821908;
		public static final int toystore_ui_purchased=2131821909;
		public static final int toystore_ui_store_desc=2131821910;
		public static final int toystore_ui_twitter_account=2131821911;
		public static final int toystore_ui_unit_count=2131821912;
		public static final int toystore_ui_use_time=2131821913;
		public static final int toystore_ui_watch_video1=2131821914;
		public static final int toystore_ui_watch_video2=2131821915;
		public static final int tutorial_ui_free_1=2131821916;
		public static final int tutorial_ui_free_2=2131821917;
		public static final int tutorial_ui_free_3=2131821918;
		public static final int tutorial_ui_guide_drag=2131821919;
		public static final int tutorial_ui_guide_petting=2131821920;
		public static final int tutorial_ui_guide_tap=2131821921;
		public static final int tutorial_ui_main_menu_friend=2131821922;
		public static final int tutorial_ui_main_menu_help=2131821923;
		public static final int tutorial_ui_main_menu_myroom=2131821924;
		public static final int tutorial_ui_main_menu_noti=2131821925;
		public static final int tutorial_ui_main_menu_opacity=2131821926;
		public static final int tutorial_ui_main_menu_petpark=2131821927;
		public static final int tutorial_ui_main_menu_photo=2131821928;
		public static final int tutorial_ui_main_menu_quick_menu=2131821929;
		public static final int tutorial_ui_main_menu_settings=2131821930;
		public static final int tutorial_ui_main_menu_size=2131821931;
		public static final int tutorial_ui_main_menu_touch_pet=2131821932;
		public static final int tutorial_ui_main_menu_view_pet=2131821933;
		public static final int tutorial_ui_page1_desc=2131821934;
		public static final int tutorial_ui_page1_title=2131821935;
		public static final int tutorial_ui_page2_desc=2131821936;
		public static final int tutorial_ui_page2_title=2131821937;
		public static final int tutorial_ui_page3_desc=2131821938;
		public static final int tutorial_ui_page3_title=2131821939;
		public static final int tutorial_ui_page4_desc=2131821940;
		public static final int tutorial_ui_page4_title=2131821941;
		public static final int tutorial_ui_page5_desc=2131821942;
		public static final int tutorial_ui_page5_title=2131821943;
		public static final int tutorial_ui_page6_title=2131821944;
		public static final int ui_lang=2131821945;
		public static final int unknown_error=2131821946;
		public static final int user_system_lang=2131821948;
		public static final int voice_error_busy=2131821949;
		public static final int voice_error_client=2131821950;
		public static final int voice_error_in_use_audio=2131821951;
		public static final int voice_error_network=2131821952;
		public static final int voice_error_permission=2131821953;
		public static final int voice_error_server=2131821954;
		public static final int voice_pattern_call1=2131821955;
		public static final int voice_pattern_call2=2131821956;
		public static final int voice_pattern_call3=2131821957;
		public static final int voice_pattern_call4=2131821958;
		public static final int voice_pattern_execute1=2131821959;
		public static final int voice_pattern_execute2=2131821960;
		public static final int voice_pattern_petname1=2131821961;
		public static final int voice_pattern_saying1=2131821962;
		public static final int voice_pattern_search1=2131821963;
		public static final int voice_pattern_search2=2131821964;
		public static final int voice_pattern_search3=2131821965;
		public static final int voice_pattern_sms1=2131821966;
		public static final int voice_pattern_sms2=2131821967;
		public static final int yes=2131821969;

		private string() {}
	}
	public static final class style {
		public static final int ActionBarTheme=2131886080;
		public static final int ButtonBackground=2131886355;
		public static final int CapsuleButton=2131886356;
		public static final int CenterOKButton=2131886360;
		public static final int ChatBotImage=2131886361;
		public static final int ChatBotImage_small=2131886362;
		public static final int ChatButton=2131886363;
		public static final int ChatMenuInput=2131886364;
		public static final int ChatMenuInputBorder=2131886365;
		public static final int ChatMenuText=2131886366;
		public static final int ChatNewSession=2131886367;
		public static final int InfoButton=2131886370;
		public static final int LargeActionButton=2131886371;
		public static final int LargeRoundButton=2131886372;
		public static final int ListChatbotIntro=2131886373;
		public static final int ListChatbotName=2131886374;
		public static final int ListDate=2131886375;
		public static final int ListLastMessage=2131886376;
		public static final int MainTheme=2131886377;
		public static final int MoundTheme=2131886397;
		public static final int NavLayer=2131886398;
		public static final int NavTitle=2131886399;
		public static final int NewCancelButton=2131886400;
		public static final int NewOKButton=2131886401;
		public static final int NotificationText=2131886402;
		public static final int NotificationTextShadow=2131886403;
		public static final int NotificationTitle=2131886404;
		public static final int PhotoTheme=2131886406;
		public static final int PopupMenuItem=2131886421;
		public static final int RectActionButton=2131886423;
		public static final int RectLargeButton=2131886424;
		public static final int RectLargeButtonDiabled=2131886425;
		public static final int RectLargeButtonLightGray=2131886426;
		public static final int RightCancelButton=2131886427;
		public static final int RoundBox=2131886428;
		public static final int Space=2131886492;
		public static final int TextAppearance_TabPageIndicator=2131886612;
		public static final int Theme_HelloPet=2131886644;
		public static final int TransPopup=2131886824;
		public static final int Widget=2131886825;
		public static final int Widget_IconPageIndicator=2131886912;

		private style() {}
	}
	public static final class styleable {
		public static final int[] CirclePageIndicator= {
			16842948, 16842964, 2130968735, 2130969034, 2130969438, 2130969478, 2130969548, 2130969579, 2130969580
		};

		public static final int[] CustomFontTextView= {
			2130969072
		};

		public static final int[] HtmlTextView= {
			2130969121
		};

		public static final int[] LinePageIndicator= {
			16842964, 2130968735, 2130969094, 2130969271, 2130969511, 2130969580, 2130969772
		};

		public static final int[] TitlePageIndicator= {
			16842901, 16842904, 16842964, 2130968782, 2130969083, 2130969084, 2130969085, 2130969086, 2130969087, 2130969088, 2130969269, 2130969510, 2130969511, 2130969730, 2130969746
		};

		public static final int[] UnderlinePageIndicator= {
			16842964, 2130969026, 2130969027, 2130969028, 2130969511
		};

		public static final int[] ViewPagerIndicator= {
			2130969786, 2130969787, 2130969788, 2130969789, 2130969790, 2130969791
		};

		public static final int CirclePageIndicator_android_background=1;
		public static final int CirclePageIndicator_android_orientation=0;
		public static final int CirclePageIndicator_centered=2;
		public static final int CirclePageIndicator_fillColor=3;
		public static final int CirclePageIndicator_pageColor=4;
		public static final int CirclePageIndicator_radius=5;
		public static final int CirclePageIndicator_snap=6;
		public static final int CirclePageIndicator_strokeColor=7;
		public static final int CirclePageIndicator_strokeWidth=8;
		public static final int CustomFontTextView_fontName=0;
		public static final int HtmlTextView_html=0;
		public static final int LinePageIndicator_android_background=0;
		public static final int LinePageIndicator_centered=1;
		public static final int LinePageIndicator_gapWidth=2;
		public static final int LinePageIndicator_lineWidth=3;
		public static final int LinePageIndicator_selectedColor=4;
		public static final int LinePageIndicator_strokeWidth=5;
		public static final int LinePageIndicator_unselectedColor=6;
		public static final int TitlePageIndicator_android_background=2;
		public static final int TitlePageIndicator_android_textColor=1;
		public static final int TitlePageIndicator_android_textSize=0;
		public static final int TitlePageIndicator_clipPadding=3;
		public static final int TitlePageIndicator_footerColor=4;
		public static final int TitlePageIndicator_footerIndicatorHeight=5;
		public static final int TitlePageIndicator_footerIndicatorStyle=6;
		public static final int TitlePageIndicator_footerIndicatorUnderlinePadding=7;
		public static final int TitlePageIndicator_footerLineHeight=8;
		public static final int TitlePageIndicator_footerPadding=9;
		public static final int TitlePageIndicator_linePosition=10;
		public static final int TitlePageIndicator_selectedBold=11;
		public static final int TitlePageIndicator_selectedColor=12;
		public static final int TitlePageIndicator_titlePadding=13;
		public static final int TitlePageIndicator_topPadding=14;
		public static final int UnderlinePageIndicator_android_background=0;
		public static final int UnderlinePageIndicator_fadeDelay=1;
		public static final int UnderlinePageIndicator_fadeLength=2;
		public static final int UnderlinePageIndicator_fades=3;
		public static final int UnderlinePageIndicator_selectedColor=4;
		public static final int ViewPagerIndicator_vpiCirclePageIndicatorStyle=0;
		public static final int ViewPagerIndicator_vpiIconPageIndicatorStyle=1;
		public static final int ViewPagerIndicator_vpiLinePageIndicatorStyle=2;
		public static final int ViewPagerIndicator_vpiTabPageIndicatorStyle=3;
		public static final int ViewPagerIndicator_vpiTitlePageIndicatorStyle=4;
		public static final int ViewPagerIndicator_vpiUnderlinePageIndicatorStyle=5;

		private styleable() {}
	}
	public static final class xml {
		public static final int provider_paths=2132017153;
		public static final int wallpaper=2132017154;

		private xml() {}
	}
}
