package kr.co.branonia.charting.demo;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static final int appointment_widget_background = 0x7f070078;

    public static final int ic_launcher_background = 0x7f0700a7;

    public static final int ic_launcher_foreground = 0x7f0700a8;
  }

  public static final class id {
    private id() {}

    public static final int appointment_day_0 = 0x7f08004c;

    public static final int appointment_day_1 = 0x7f08004d;

    public static final int appointment_day_2 = 0x7f08004e;

    public static final int appointment_day_3 = 0x7f08004f;

    public static final int appointment_day_4 = 0x7f080050;

    public static final int appointment_day_5 = 0x7f080051;

    public static final int appointment_day_6 = 0x7f080052;

    public static final int appointment_widget_add = 0x7f080053;

    public static final int appointment_widget_days = 0x7f080054;

    public static final int appointment_widget_empty = 0x7f080055;

    public static final int appointment_widget_root = 0x7f080056;

    public static final int appointment_widget_status = 0x7f080057;

    public static final int appointment_widget_title = 0x7f080058;

    public static final int appointment_widget_weekdays = 0x7f080059;
  }

  public static final class layout {
    private layout() {}

    public static final int activity_main = 0x7f0b001c;

    public static final int appointment_widget = 0x7f0b001d;

    public static final int appointment_widget_week = 0x7f0b001e;
  }

  public static final class mipmap {
    private mipmap() {}

    public static final int ic_launcher = 0x7f0d0000;

    public static final int ic_launcher_foreground = 0x7f0d0001;

    public static final int ic_launcher_round = 0x7f0d0002;
  }

  public static final class string {
    private string() {}

    public static final int app_name = 0x7f0f001c;

    public static final int main_activity_title = 0x7f0f0059;
  }

  public static final class style {
    private style() {}

    public static final int Theme_branonia_charting_demo = 0x7f100274;
  }

  public static final class color {
    private color() {}

    public static final int black = 0x7f050021;

    public static final int purple_200 = 0x7f050303;

    public static final int purple_500 = 0x7f050304;

    public static final int purple_700 = 0x7f050305;

    public static final int teal_200 = 0x7f050312;

    public static final int teal_700 = 0x7f050313;

    public static final int white = 0x7f050316;
  }

  public static final class xml {
    private xml() {}

    public static final int appointment_widget_info = 0x7f120000;

    public static final int data_extraction_rules = 0x7f120001;

    public static final int file_paths = 0x7f120002;
  }
}
