package ru.dorvatra.rhythmerr;

public final class R {
    private R() {}

    public static final class array {
        public static int calibration_typical_problems=0x7f030000;
        public static int metronome_sound_ids=0x7f030001;
        public static int metronome_sound_variants=0x7f030002;
        public static int pattern_sound_ids=0x7f030003;
        public static int pattern_sound_variants=0x7f030004;
        public static int purchase_dismiss_reasons=0x7f030005;
        public static int purchase_dismiss_reasons_old=0x7f030006;
        public static int survey__app_problems=0x7f030007;
        public static int survey__how_did_you_know_about_app__channels=0x7f030008;
        public static int survey__nps_items=0x7f030009;
        public static int survey__user_details__instrument=0x7f03000a;
        public static int survey__user_details__level=0x7f03000b;
        public static int survey__user_details__skill=0x7f03000c;
        public static int survey__what_problem_is_slowing_your_skill_improvement__problems=0x7f03000d;
        public static int survey__why_did_you_stop_practicing__problems=0x7f03000e;
        public static int survey__yes_no=0x7f03000f;
        public static int survey__yes_no_dont_know=0x7f030010;

        private array() {}
    }

    public static final class color {
        public static int action_color=0x7f06001b;
        public static int alt_action_color=0x7f06001c;
        public static int attention_bg=0x7f060025;
        public static int brand_alt_color=0x7f06002a;
        public static int brand_color=0x7f06002b;
        public static int brand_text_color=0x7f06002c;
        public static int darken=0x7f060042;
        public static int debug_text=0x7f060043;
        public static int disabled_bg=0x7f060048;
        public static int hint_bg=0x7f06004f;
        public static int level_group_header_bg=0x7f060050;
        public static int light_text_color=0x7f060051;
        public static int message_bg=0x7f06005e;
        public static int negative_button=0x7f06005f;
        public static int positive_button=0x7f060062;
        public static int text_bg_color=0x7f060077;
        public static int text_bg_highlight_color=0x7f060078;
        public static int text_color=0x7f060079;
        public static int text_hint=0x7f06007a;
        public static int touch_ripple=0x7f06007d;
        public static int touch_ripple_border=0x7f06007e;
        public static int transparent=0x7f06007f;
        public static int transparent_dialog_bg=0x7f060080;
        private color() {}
    }

    public static final class dimen {
        public static int activity_margin=0x7f070051;
        public static int answer_review_horizontal_padding=0x7f070052;
        public static int app_focus_text_size=0x7f070053;
        public static int app_summary_text_size=0x7f070054;
        public static int beat_pad_font_size=0x7f070055;
        public static int beat_pad_height=0x7f070056;
        public static int button_padding=0x7f070057;
        public static int count_in_big_radius=0x7f07005f;
        public static int count_in_height=0x7f070060;
        public static int count_in_small_radius=0x7f070061;
        public static int count_in_text_size=0x7f070062;
        public static int count_in_timesig_width=0x7f070063;
        public static int count_in_width=0x7f070064;
        public static int cursor_height=0x7f070065;
        public static int cursor_icon_height=0x7f070066;
        public static int cycle_icon_height=0x7f070067;
        public static int cycle_icon_width=0x7f070068;
        public static int description_text_size=0x7f070069;
        public static int figure_list_item_heigth=0x7f07006c;
        public static int figure_name_in_list=0x7f07006d;
        public static int grid_padding=0x7f07006e;
        public static int intro_font_size=0x7f070076;
        public static int intro_image_margin=0x7f070077;
        public static int label_text_size=0x7f070078;
        public static int level_list_icon_margin=0x7f070079;
        public static int level_list_icon_size=0x7f07007a;
        public static int level_menu_item_padding=0x7f07007b;
        public static int level_notes_height=0x7f07007c;
        public static int level_params_row_margin=0x7f07007d;
        public static int level_params_text_size=0x7f07007e;
        public static int measure_row_height=0x7f07007f;
        public static int prompt_text_size=0x7f07008f;
        public static int reading_answer_row_height=0x7f070090;
        public static int rhythm_counter_font_size=0x7f070091;
        public static int rhythm_display_height=0x7f070092;
        public static int rhythm_side_margin=0x7f070093;
        public static int small_button_font_size=0x7f070094;
        public static int small_button_size=0x7f070095;
        public static int small_note_text_size=0x7f070096;
        public static int splash_title_text_size=0x7f070097;
        public static int survey_option_row_height=0x7f070098;
        public static int tap_pad_padding_top=0x7f070099;

        private dimen() {}
    }

    public static final class drawable {
        public static int active_circle_button=0x7f08004f;
        public static int active_line_frame=0x7f080050;
        public static int bluetooth_warning=0x7f080055;
        public static int btn_change=0x7f080056;
        public static int btn_feedback=0x7f08005b;
        public static int btn_levels=0x7f08005c;
        public static int btn_pause=0x7f08005d;
        public static int btn_play=0x7f08005e;
        public static int btn_restart=0x7f080063;
        public static int count_in_bg=0x7f080077;
        public static int disabled_circle_button=0x7f080078;
        public static int flat_button=0x7f080079;
        public static int icon=0x7f080082;
        public static int icon_listen=0x7f080083;
        public static int icon_small=0x7f080084;
        public static int icon_tap=0x7f080085;
        public static int inactive_circle_button=0x7f080086;
        public static int intro_1=0x7f080087;
        public static int intro_2=0x7f080088;
        public static int intro_3=0x7f080089;
        public static int intro_drum=0x7f08008a;
        public static int level_current=0x7f08008b;
        public static int level_finished=0x7f08008c;
        public static int level_iap=0x7f08008d;
        public static int level_locked=0x7f08008e;
        public static int level_paused=0x7f08008f;
        public static int music_size_3_4=0x7f080090;
        public static int music_size_4_4=0x7f080091;
        public static int music_size_4_4_beats=0x7f080092;
        public static int music_size_4_4_value=0x7f080093;
        public static int options_list_item=0x7f0800a1;
        public static int pad_signal_passed=0x7f0800a2;
        public static int pad_signal_warning=0x7f0800a3;
        public static int pad_signal_wrong_answer=0x7f0800a4;
        public static int pattern_bg=0x7f0800a5;
        public static int pattern_bg_middle=0x7f0800a6;
        public static int pressed_circle_button=0x7f0800a7;
        public static int repeat_with_me_frame=0x7f0800a8;
        public static int round_button=0x7f0800a9;
        public static int round_checkbox=0x7f0800aa;
        public static int round_corners_attention_bg=0x7f0800ab;
        public static int round_corners_bg=0x7f0800ac;
        public static int round_corners_hint_bg=0x7f0800ad;
        public static int round_corners_list_bg=0x7f0800ae;
        public static int round_corners_message_bg=0x7f0800af;
        public static int round_corners_negative_btn=0x7f0800b0;
        public static int round_corners_positive_btn=0x7f0800b1;
        public static int skill_test_intro_1=0x7f0800b2;
        public static int skill_test_intro_2=0x7f0800b3;
        public static int skill_test_intro_3=0x7f0800b4;
        public static int splash_photo=0x7f0800b5;
        public static int toast_ok=0x7f0800b7;
        public static int toast_wrong=0x7f0800b8;
        public static int touch_ripple=0x7f0800bb;
        public static int transparent=0x7f0800bc;

        private drawable() {}
    }

    public static final class id {
        public static int action_buttons_block=0x7f09002e;
        public static int action_calibrate=0x7f09002f;
        public static int action_calibration_feedback=0x7f090030;
        public static int action_cancel_purchase=0x7f090031;
        public static int action_feedback=0x7f090035;
        public static int action_pause=0x7f09003c;
        public static int action_preferences=0x7f09003d;
        public static int action_reset_max_achieved_level=0x7f09003e;
        public static int action_reset_surveys=0x7f09003f;
        public static int activeRowFrame=0x7f090042;
        public static int activity_toolbar=0x7f090044;
        public static int agree=0x7f090048;
        public static int altAction=0x7f09004a;
        public static int answerIcon=0x7f090051;
        public static int answerReview=0x7f090052;
        public static int appFocusText=0x7f090053;
        public static int appNameText=0x7f090054;
        public static int appSummaryText=0x7f090055;
        public static int attentionToast=0x7f090057;
        public static int beatNumberView=0x7f090059;
        public static int button_restart=0x7f09005e;
        public static int button_resume=0x7f09005f;
        public static int buttons_group=0x7f090060;
        public static int continueButton=0x7f090068;
        public static int countInView=0x7f090069;
        public static int currentAnswerReview=0x7f09006a;
        public static int currentMeasurePattern=0x7f09006b;
        public static int discard=0x7f090073;
        public static int displayPlaceholder=0x7f090074;
        public static int exerciseMode=0x7f090078;
        public static int exerciseViewHolder=0x7f090079;
        public static int figureIndex=0x7f09007c;
        public static int figureName=0x7f09007d;
        public static int figureStatus=0x7f09007e;
        public static int hint_text_view=0x7f090083;
        public static int image=0x7f09008a;
        public static int image_comment=0x7f09008b;
        public static int installRecordingApp=0x7f09008d;
        public static int isAlreadyRecording=0x7f09008e;
        public static int items_list=0x7f090090;
        public static int levels_background=0x7f090091;
        public static int listenIcon=0x7f090097;
        public static int mainAction=0x7f090098;
        public static int manyFiguresLabel=0x7f090099;
        public static int midiSupportMessage=0x7f09009c;
        public static int nextMeasurePattern=0x7f09009f;
        public static int pager=0x7f0900a7;
        public static int passedAnswerReview=0x7f0900a9;
        public static int passedMeasurePattern=0x7f0900aa;
        public static int patternAnswerView=0x7f0900ab;
        public static int patternMeasure=0x7f0900ac;
        public static int progressBar=0x7f0900ad;
        public static int questionAnswer=0x7f0900b0;
        public static int questionOptions=0x7f0900b1;
        public static int questionText=0x7f0900b2;
        public static int quetionOptionText=0x7f0900b3;
        public static int rhythmicFigure=0x7f0900b6;
        public static int sendFeedbackButton=0x7f0900c8;
        public static int skillName=0x7f0900cd;
        public static int skillValue=0x7f0900ce;
        public static int splashImage=0x7f0900d1;
        public static int startButton=0x7f0900d7;
        public static int startRecording=0x7f0900d8;
        public static int tapPad=0x7f0900e9;
        public static int tapPadText=0x7f0900ea;
        public static int tempoBlock=0x7f0900eb;
        public static int tempoLabel=0x7f0900ec;
        public static int tempoValueView=0x7f0900ed;
        public static int text=0x7f0900ee;
        public static int timeSignature=0x7f0900f3;
        public static int timeSignatureView=0x7f0900f4;
        public static int touchRipple=0x7f0900fa;
        public static int userMessage=0x7f0900ff;
        public static int userPrompt=0x7f090100;
        public static int zero_free_time=0x7f090109;

        private id() {}
    }

    public static final class layout {
        public static int activity_main=0x7f0c001c;
        public static int activity_splash=0x7f0c001d;
        public static int activity_ut_dogfooding=0x7f0c001e;
        public static int activity_ut_invite=0x7f0c001f;
        public static int activity_ut_setup=0x7f0c0020;
        public static int activity_ut_start_recording=0x7f0c0021;
        public static int count_in_view=0x7f0c0024;
        public static int figures_list_group_item=0x7f0c0026;
        public static int figures_list_item=0x7f0c0027;
        public static int fragment_game_level_display=0x7f0c0028;
        public static int fragment_levels=0x7f0c0029;
        public static int fragment_pause=0x7f0c002a;
        public static int fragment_slides=0x7f0c002b;
        public static int fragment_survey_option=0x7f0c002c;
        public static int fragment_survey_options_question=0x7f0c002d;
        public static int fragment_survey_text_question=0x7f0c002e;
        public static int image_fragment=0x7f0c002f;
        public static int pattern_answer_view=0x7f0c0038;
        public static int sight_reading_view=0x7f0c003c;
        public static int skill_level_view=0x7f0c003d;

        private layout() {}
    }

    public static final class menu {
        public static int main=0x7f0d0000;

        private menu() {}
    }

    public static final class string {
        public static int accuracy=0x7f0f001b;
        public static int accuracy_high=0x7f0f001c;
        public static int accuracy_higher=0x7f0f001d;
        public static int accuracy_low=0x7f0f001e;
        public static int accuracy_lower=0x7f0f001f;
        public static int accuracy_medium=0x7f0f0020;
        public static int accuracy_pro=0x7f0f0021;
        public static int action_continue=0x7f0f0022;
        public static int action_finish_lesson=0x7f0f0023;
        public static int action_next=0x7f0f0024;
        public static int action_pause=0x7f0f0025;
        public static int action_preferences=0x7f0f0026;
        public static int action_reject_purchase=0x7f0f0027;
        public static int action_reset_max_achieved_level=0x7f0f0028;
        public static int action_restart=0x7f0f0029;
        public static int action_return=0x7f0f002a;
        public static int action_run_random_level=0x7f0f002b;
        public static int action_start=0x7f0f002c;
        public static int action_start_practicing=0x7f0f002d;
        public static int action_tap_anywhere=0x7f0f002e;
        public static int advice=0x7f0f002f;
        public static int app_focus=0x7f0f0037;
        public static int app_name=0x7f0f0038;
        public static int app_summary=0x7f0f0039;
        public static int are_you_sure=0x7f0f003a;
        public static int ask_set_current_level=0x7f0f003b;
        public static int billing_not_avilable=0x7f0f003c;
        public static int buy_access=0x7f0f003d;
        public static int calendy_invitation_url=0x7f0f003e;
        public static int calibrate_device=0x7f0f003f;
        public static int calibrate_hint_1=0x7f0f0040;
        public static int calibrate_hint_2=0x7f0f0041;
        public static int calibrate_hint_3=0x7f0f0042;
        public static int calibrate_hint_4=0x7f0f0043;
        public static int calibrate_hint_5=0x7f0f0044;
        public static int calibrate_hint_slower=0x7f0f0045;
        public static int calibrate_hint_tap_stronger=0x7f0f0046;
        public static int calibrate_prevent_interruption=0x7f0f0047;
        public static int calibrate_progress=0x7f0f0048;
        public static int calibrate_tap_with_interval=0x7f0f0049;
        public static int calibration_audio_record_permission_explain=0x7f0f004a;
        public static int calibration_finished=0x7f0f004b;
        public static int calibration_unable_capture_audio=0x7f0f004c;
        public static int cancel_purchase=0x7f0f0054;
        public static int choose_accuracy_level=0x7f0f0055;
        public static int choose_tempo=0x7f0f0056;
        public static int com_google_firebase_crashlytics_mapping_file_id=0x7f0f0057;
        public static int configure_sound=0x7f0f006a;
        public static int connecting_billing_service=0x7f0f006b;
        public static int contact_email=0x7f0f006c;
        public static int count_and=0x7f0f006d;
        public static int daily_free_time_available=0x7f0f006e;
        public static int default_web_client_id=0x7f0f006f;
        public static int detected_repating_mistake_in_one_place=0x7f0f0070;
        public static int empty=0x7f0f0071;
        public static int excellent=0x7f0f0072;
        public static int exercise_type_question_and_answer=0x7f0f0073;
        public static int exercise_type_sight_reading=0x7f0f0074;
        public static int explain_music_size_3_4=0x7f0f0075;
        public static int explain_your_answer=0x7f0f0076;
        public static int feedback_mail_body_template=0x7f0f0077;
        public static int feedback_mail_subject=0x7f0f0078;
        public static int figure_build_half_triplet=0x7f0f0079;
        public static int figure_combination=0x7f0f007a;
        public static int figure_dotted_eight_after_sixteenth=0x7f0f007b;
        public static int figure_eight_after_sixteenth=0x7f0f007c;
        public static int figure_eight_sincope=0x7f0f007d;
        public static int figure_four_sixteenth=0x7f0f007e;
        public static int figure_half_triplet=0x7f0f007f;
        public static int figure_sixteenth_after_8th_pause=0x7f0f0080;
        public static int figure_sixteenth_after_dotted_eight=0x7f0f0081;
        public static int figure_sixteenth_after_eight=0x7f0f0082;
        public static int figure_sixteenth_syncopation=0x7f0f0083;
        public static int figure_three_eight_sincope=0x7f0f0084;
        public static int figure_triplet=0x7f0f0085;
        public static int figure_triplet_12=0x7f0f0086;
        public static int figure_triplet_13=0x7f0f0087;
        public static int figure_triplet_2=0x7f0f0088;
        public static int figure_triplet_23=0x7f0f0089;
        public static int figure_triplet_3=0x7f0f008a;
        public static int figure_two_eights=0x7f0f008b;
        public static int figures_many=0x7f0f008c;
        public static int firebase_database_url=0x7f0f008d;
        public static int free_time_limit_reached=0x7f0f008e;
        public static int full_access_description=0x7f0f008f;
        public static int gcm_defaultSenderId=0x7f0f0090;
        public static int google_api_key=0x7f0f0092;
        public static int google_app_id=0x7f0f0093;
        public static int google_crash_reporting_api_key=0x7f0f0094;
        public static int google_storage_bucket=0x7f0f0095;
        public static int group_advanced=0x7f0f0096;
        public static int group_beginner=0x7f0f0097;
        public static int group_half_triplets=0x7f0f0098;
        public static int group_more_16=0x7f0f0099;
        public static int group_shuffle=0x7f0f009a;
        public static int group_sixteenth=0x7f0f009b;
        public static int group_triplets=0x7f0f009c;
        public static int group_triplets_with_16th=0x7f0f009d;
        public static int group_triplets_with_eights=0x7f0f009e;
        public static int group_ya_16=0x7f0f009f;
        public static int higher_precision_required=0x7f0f00a0;
        public static int hint_count_beats_out_loud=0x7f0f00a1;
        public static int hint_count_beats_out_loud_short=0x7f0f00a2;
        public static int iap_screen_title=0x7f0f00a3;
        public static int improveAppButton=0x7f0f00a4;
        public static int intro_comment_1=0x7f0f00a5;
        public static int intro_comment_2=0x7f0f00a6;
        public static int intro_comment_3=0x7f0f00a7;
        public static int invite_to_ut=0x7f0f00a8;
        public static int lang=0x7f0f00a9;
        public static int level_has_passed=0x7f0f00aa;
        public static int level_is_not_achieved=0x7f0f00ab;
        public static int listen=0x7f0f00ac;
        public static int map=0x7f0f00ad;
        public static int metronome_sound=0x7f0f00ae;
        public static int midi_device_connected=0x7f0f00af;
        public static int midi_support_message=0x7f0f00b0;
        public static int moving_to_next_figure=0x7f0f00b1;
        public static int ok=0x7f0f00b2;
        public static int paid_feature=0x7f0f00b3;
        public static int paid_tempo_control_dialog_message=0x7f0f00b4;
        public static int pattern_sound=0x7f0f00b5;
        public static int placement_test_intro=0x7f0f00b6;
        public static int please_choose_calibration_problem=0x7f0f00b7;
        public static int preferences_active_ab_tests_category=0x7f0f00b8;
        public static int preferences_active_ab_tests_category_summary=0x7f0f00b9;
        public static int preferences_disabled_ab_tests_category=0x7f0f00ba;
        public static int preferences_disabled_ab_tests_category_summary=0x7f0f00bb;
        public static int project_id=0x7f0f00bc;
        public static int rate_app_enjoy_question=0x7f0f00bd;
        public static int rate_app_enjoy_question_negative_button=0x7f0f00be;
        public static int rate_app_enjoy_question_positive_button=0x7f0f00bf;
        public static int rate_app_feedback_request=0x7f0f00c0;
        public static int rate_app_positive_button=0x7f0f00c1;
        public static int rate_app_rate_request=0x7f0f00c2;
        public static int rate_app_reject_button=0x7f0f00c3;
        public static int ready=0x7f0f00c4;
        public static int recommendation_dont_use_bt_audio=0x7f0f00c5;
        public static int recommended_time_to_continue_practice=0x7f0f00c6;
        public static int register_in_calendly_via_browser=0x7f0f00c7;
        public static int repeat=0x7f0f00c8;
        public static int reset_surveys=0x7f0f00c9;
        public static int rhythmic_figure=0x7f0f00ca;
        public static int rollback_1=0x7f0f00cb;
        public static int rollback_2=0x7f0f00cc;
        public static int run_skill_test=0x7f0f00cd;
        public static int send_email_prompt=0x7f0f00cf;
        public static int session_finished=0x7f0f00d0;
        public static int session_finished_excellent=0x7f0f00d1;
        public static int sight_read_comment_1=0x7f0f00d2;
        public static int sight_read_comment_2=0x7f0f00d3;
        public static int sight_read_comment_3=0x7f0f00d4;
        public static int sight_read_comment_4=0x7f0f00d5;
        public static int skill_test_finished=0x7f0f00d6;
        public static int skill_test_finished_explanation=0x7f0f00d7;
        public static int skill_test_finished_explanation_first_level=0x7f0f00d8;
        public static int skill_test_title=0x7f0f00d9;
        public static int skill_type=0x7f0f00da;
        public static int something_went_wrong=0x7f0f00db;
        public static int start_dogfooding_recording_description=0x7f0f00dc;
        public static int start_ut_recording_description=0x7f0f00dd;
        public static int stop_exercise=0x7f0f00df;
        public static int stop_exercise_without_free_time=0x7f0f00e0;
        public static int survey__are_you_teacher=0x7f0f00e1;
        public static int survey__did_you_use_this_app_in_the_past=0x7f0f00e2;
        public static int survey__help_us_improving_app_for_teacher=0x7f0f00e3;
        public static int survey__how_did_you_know_about_app=0x7f0f00e4;
        public static int survey__interview_invitation=0x7f0f00e5;
        public static int survey__interview_invitation_by_phone=0x7f0f00e6;
        public static int survey__main_app_problem=0x7f0f00e7;
        public static int survey__nps_question=0x7f0f00e8;
        public static int survey__purchase_reject__did_you_buy_something_successfully_in_other_apps=0x7f0f00e9;
        public static int survey__purchase_reject__latest_version_of_play_market=0x7f0f00ea;
        public static int survey__purchase_reject__play_market_work=0x7f0f00eb;
        public static int survey__purchase_reject__what_is_a_price_for_a_cup_of_coffee_in_your_city=0x7f0f00ec;
        public static int survey__purchase_reject__what_is_a_price_for_on_lesson_with_teacher=0x7f0f00ed;
        public static int survey__purchase_reject__what_skill_you_need=0x7f0f00ee;
        public static int survey__user_details__instrument=0x7f0f00ef;
        public static int survey__user_details__level=0x7f0f00f0;
        public static int survey__user_details__skill=0x7f0f00f1;
        public static int survey__what_doubt=0x7f0f00f2;
        public static int survey__what_problem_is_slowing_your_skill_improvement=0x7f0f00f3;
        public static int survey__which_keywords_have_you_used_for_search=0x7f0f00f4;
        public static int survey__why_did_you_stop_practicing=0x7f0f00f5;
        public static int survey_other_item=0x7f0f00f6;
        public static int survey_title=0x7f0f00f7;
        public static int tap_in_marked_position=0x7f0f00f8;
        public static int tap_only_in_marked_position=0x7f0f00f9;
        public static int tempo=0x7f0f00fa;
        public static int thanks_for_survey=0x7f0f00fb;
        public static int time_siganture=0x7f0f00fc;
        public static int try_again=0x7f0f00fd;
        public static int unable_to_make_purchase=0x7f0f00fe;
        public static int unlock=0x7f0f00ff;
        public static int ut_agree=0x7f0f0100;
        public static int ut_already_recording=0x7f0f0101;
        public static int ut_already_recording_with_circle=0x7f0f0102;
        public static int ut_decline_usertest=0x7f0f0103;
        public static int ut_install_recorder=0x7f0f0104;
        public static int ut_setup=0x7f0f0105;
        public static int ut_start_dogfooding_recording=0x7f0f0106;
        public static int ut_start_recording=0x7f0f0107;
        public static int ut_stop_recording=0x7f0f0108;
        public static int ut_title=0x7f0f0109;
        public static int validately_ut_uuid=0x7f0f010a;
        public static int validately_vd_uuid=0x7f0f010b;
        public static int warning_about_high_accuracy=0x7f0f010c;
        public static int why_dont_you_buy_premium_lessons=0x7f0f010d;
        public static int why_dont_you_buy_premium_lessons_ask_email=0x7f0f010e;
        private string() {}
    }

    public static final class style {
        public static int AppBaseTheme=0x7f100005;
        public static int AppTheme=0x7f100006;
        public static int Label=0x7f1000a3;
        public static int NoActionBar=0x7f1000a4;
        public static int RhythmerrActionBarStyle=0x7f1000af;
        public static int SurveyQuestion=0x7f1000c1;
        public static int SurveyQuestionList=0x7f1000c2;
        public static int SurveyQuestionOption=0x7f1000c3;
        public static int Text=0x7f1000c4;
        public static int Value=0x7f10011c;
        private style() {}
    }

    public static final class xml {
        public static int preference_ab_tests=0x7f120002;
        public static int preference_headers=0x7f120003;
        public static int preference_sound=0x7f120004;
        private xml() {}
    }
}
