package io.evdezo.clipper;

public final class R {
  private R() {}

  public static final class anim {
    private anim() {}
    public static int hold = 2130771993;
    public static int screen_in = 2130771994;
    public static int screen_out = 2130771995;
    public static int sheet_in = 2130771996;
    public static int sheet_out = 2130771997;
  }

  public static final class color {
    private color() {}
    public static int cc_bg = 2131034157;
    public static int cc_ink = 2131034158;
    public static int cc_main = 2131034159;
    public static int ic_bg = 2131034181;
  }

  public static final class drawable {
    private drawable() {}
    public static int cc_dialog = 2131165271;
    public static int cc_logo = 2131165272;
    public static int cc_logo_tight = 2131165273;
    public static int cc_logo_tile = 2131165274;
    public static int ic_mark = 2131165297;
    public static int ph_arrow_clockwise_bold = 2131165311;
    public static int ph_arrow_down_left_bold = 2131165312;
    public static int ph_arrow_down_right_bold = 2131165313;
    public static int ph_arrow_left_bold = 2131165314;
    public static int ph_arrow_right_bold = 2131165315;
    public static int ph_arrow_u_up_left_bold = 2131165316;
    public static int ph_arrow_u_up_right_bold = 2131165317;
    public static int ph_arrow_up_left_bold = 2131165318;
    public static int ph_arrow_up_right_bold = 2131165319;
    public static int ph_arrows_down_up_bold = 2131165320;
    public static int ph_arrows_in_bold = 2131165321;
    public static int ph_arrows_out_bold = 2131165322;
    public static int ph_caret_down_bold = 2131165323;
    public static int ph_caret_left_bold = 2131165324;
    public static int ph_caret_right_bold = 2131165325;
    public static int ph_chat_circle_dots_bold = 2131165326;
    public static int ph_check_bold = 2131165327;
    public static int ph_check_circle_bold = 2131165328;
    public static int ph_clock_bold = 2131165329;
    public static int ph_crown_fill = 2131165330;
    public static int ph_device_mobile_bold = 2131165331;
    public static int ph_dots_three_bold = 2131165332;
    public static int ph_download_simple_bold = 2131165333;
    public static int ph_exclamation_mark_bold = 2131165334;
    public static int ph_eye_bold = 2131165335;
    public static int ph_film_strip_bold = 2131165336;
    public static int ph_film_strip_fill = 2131165337;
    public static int ph_fire_bold = 2131165338;
    public static int ph_fire_fill = 2131165339;
    public static int ph_image_bold = 2131165340;
    public static int ph_infinity_bold = 2131165341;
    public static int ph_info_bold = 2131165342;
    public static int ph_instagram_logo_bold = 2131165343;
    public static int ph_lightbulb_bold = 2131165344;
    public static int ph_lightning_fill = 2131165345;
    public static int ph_lock_simple_bold = 2131165346;
    public static int ph_magnifying_glass_bold = 2131165347;
    public static int ph_minus_bold = 2131165348;
    public static int ph_music_note_bold = 2131165349;
    public static int ph_paper_plane_right_fill = 2131165350;
    public static int ph_pause_fill = 2131165351;
    public static int ph_pencil_simple_bold = 2131165352;
    public static int ph_play_fill = 2131165353;
    public static int ph_plus_bold = 2131165354;
    public static int ph_plus_square_bold = 2131165355;
    public static int ph_plus_square_fill = 2131165356;
    public static int ph_repeat_bold = 2131165357;
    public static int ph_seal_check_fill = 2131165358;
    public static int ph_selection_slash_bold = 2131165359;
    public static int ph_share_network_bold = 2131165360;
    public static int ph_speaker_high_fill = 2131165361;
    public static int ph_speaker_x_bold = 2131165362;
    public static int ph_trend_up_bold = 2131165363;
    public static int ph_trend_up_fill = 2131165364;
    public static int ph_warning_circle_bold = 2131165365;
    public static int ph_x_bold = 2131165366;
    public static int ph_youtube_logo_bold = 2131165367;
    public static int razorpay_wordmark = 2131165368;
  }

  public static final class font {
    private font() {}
    public static int jetbrains_mono = 2131230720;
    public static int space_grotesk = 2131230721;
  }

  public static final class id {
    private id() {}
    public static int motion_bg = 2131296397;
    public static int motion_color = 2131296398;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 2131558400;
  }

  public static final class string {
    private string() {}
    public static int com_google_firebase_crashlytics_mapping_file_id = 2131689501;
    public static int gcm_defaultSenderId = 2131689533;
    public static int google_api_key = 2131689534;
    public static int google_app_id = 2131689535;
    public static int google_crash_reporting_api_key = 2131689536;
    public static int google_storage_bucket = 2131689537;
    public static int project_id = 2131689538;
  }

  public static final class style {
    private style() {}
    public static int ClutchCut = 2131755170;
    public static int ClutchCut_Dialog = 2131755171;
    public static int MotionActivity = 2131755172;
    public static int MotionScreen = 2131755173;
    public static int MotionSheet = 2131755174;
  }

  public static final class xml {
    private xml() {}
    public static int network_security_config = 2131886083;
  }
}
