package com.valvivia.gptchat;

public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static int fullscreenBackgroundColor = 0x7f030210;

    public static int fullscreenTextColor = 0x7f030211;
  }

  public static final class color {
    private color() {}

    public static int black_overlay = 0x7f050022;

    public static int black = 0x7f050021;

    public static int green = 0x7f05005d;

    public static int light_blue_A200 = 0x7f050062;

    public static int light_blue_A400 = 0x7f050063;

    public static int light_blue_600 = 0x7f050060;

    public static int light_blue_900 = 0x7f050061;

    public static int red = 0x7f0502dd;

    public static int white = 0x7f0502ec;
  }

  public static final class dimen {
    private dimen() {}

    public static int fab_margin = 0x7f060090;
  }

  public static final class drawable {
    private drawable() {}

    public static int button_background = 0x7f070082;

    public static int ic_launcher_background = 0x7f07008c;

    public static int ic_launcher_foreground = 0x7f07008d;
  }

  public static final class id {
    private id() {}

    public static int FirstFragment = 0x7f080005;

    public static int SecondFragment = 0x7f08000d;

    public static int action_FirstFragment_to_SecondFragment = 0x7f080035;

    public static int action_SecondFragment_to_FirstFragment = 0x7f080036;

    public static int action_settings = 0x7f080047;

    public static int animation_view = 0x7f080054;

    public static int button_second = 0x7f08006b;

    public static int check_upgrade = 0x7f080078;

    public static int nav_host_fragment_content_main = 0x7f08013d;

    public static int circle_button = 0x7f08007c;

    public static int info_panel = 0x7f0800ea;

    public static int nav_graph = 0x7f08013b;

    public static int pitch_view = 0x7f080162;

    public static int textview_answer = 0x7f0801e1;

    public static int textview_answer2 = 0x7f0801e2;

    public static int textview_question = 0x7f0801e3;

    public static int textview_second = 0x7f0801e4;

    public static int toolbar = 0x7f0801ea;
  }

  public static final class layout {
    private layout() {}

    public static int activity_fullscreen = 0x7f0b001c;

    public static int activity_main = 0x7f0b001d;

    public static int content_main = 0x7f0b001e;

    public static int fragment_first = 0x7f0b002f;

    public static int fragment_second = 0x7f0b0030;

    public static int voice_pitch = 0x7f0b006e;
  }

  public static final class menu {
    private menu() {}

    public static int menu_main = 0x7f0d0000;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;

    public static int ic_launcher_adaptive_back = 0x7f0e0001;

    public static int ic_launcher_adaptive_fore = 0x7f0e0002;

    public static int ic_launcher_round = 0x7f0e0003;
  }

  public static final class navigation {
    private navigation() {}

    public static int nav_graph = 0x7f0f0000;
  }

  public static final class raw {
    private raw() {}

    public static int smile_face = 0x7f110002;
  }

  public static final class string {
    private string() {}

    public static int action_settings = 0x7f12001b;

    public static int action_upgrade = 0x7f12001c;

    public static int app_name = 0x7f12001e;

    public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f12002a;

    public static int dummy_button = 0x7f12002d;

    public static int dummy_content = 0x7f12002e;

    public static int first_fragment_label = 0x7f120034;

    public static int gcm_defaultSenderId = 0x7f120035;

    public static int google_api_key = 0x7f120036;

    public static int google_app_id = 0x7f120037;

    public static int google_crash_reporting_api_key = 0x7f120038;

    public static int google_storage_bucket = 0x7f120039;

    public static int lorem_ipsum = 0x7f12003d;

    public static int next = 0x7f1200a3;

    public static int previous = 0x7f1200a9;

    public static int project_id = 0x7f1200aa;

    public static int second_fragment_label = 0x7f1200af;

    public static int title_activity_fullscreen = 0x7f1200b3;
  }

  public static final class style {
    private style() {}

    public static int Base_Theme_GPTRobot = 0x7f130057;

    public static int ThemeOverlay_GPTRobot_FullscreenContainer = 0x7f130275;

    public static int Theme_GPTRobot = 0x7f13021f;

    public static int Theme_GPTRobot_Fullscreen = 0x7f130220;

    public static int Widget_Theme_GPTRobot_ActionBar_Fullscreen = 0x7f130451;

    public static int Widget_Theme_GPTRobot_ButtonBar_Fullscreen = 0x7f130452;
  }

  public static final class styleable {
    private styleable() {}

    public static int[] FullscreenAttrs = {
      0x7f030210, 0x7f030211
    };

    public static int FullscreenAttrs_fullscreenBackgroundColor = 0;

    public static int FullscreenAttrs_fullscreenTextColor = 1;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f150000;

    public static int data_extraction_rules = 0x7f150001;

    public static int file_paths = 0x7f150002;
  }
}
