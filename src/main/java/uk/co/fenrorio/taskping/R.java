package uk.co.fenrorio.taskping;

public final class R {
  private R() {}
  public static final class anim {
    private anim() {}
    public static int sheet_in = 0x7f010019;
    public static int sheet_out = 0x7f01001a;
  }
  public static final class color {
    private color() {}
    public static int ic_launcher_background = 0x7f050039;
  }
  public static final class drawable {
    private drawable() {}
    public static int button_muted = 0x7f070057;
    public static int button_primary = 0x7f070058;
    public static int chip_muted = 0x7f070059;
    public static int chip_overdue = 0x7f07005a;
    public static int fab_bg = 0x7f07005b;
    public static int field = 0x7f07005c;
    public static int field_selected = 0x7f07005d;
    public static int handle = 0x7f07005e;
    public static int ic_launcher_foreground = 0x7f070065;
    public static int ic_notif_ticket = 0x7f070066;
    public static int job_card = 0x7f070067;
    public static int job_card_overdue = 0x7f070068;
    public static int nav_glass = 0x7f070069;
    public static int sheet_bg = 0x7f070077;
    public static int widget_bg = 0x7f07007b;
    public static int widget_card = 0x7f07007c;
    public static int widget_marker = 0x7f07007d;
  }
  public static final class id {
    private id() {}
    public static int actionsPanel = 0x7f080039;
    public static int addJob = 0x7f08003c;
    public static int anthropicApiKey = 0x7f08003f;
    public static int arrivalError = 0x7f080040;
    public static int arrivedAt = 0x7f080041;
    public static int back = 0x7f080043;
    public static int chipOpen = 0x7f080050;
    public static int chipOverdue = 0x7f080051;
    public static int choiceCard = 0x7f080052;
    public static int choiceDot = 0x7f080053;
    public static int choiceMark = 0x7f080054;
    public static int choiceMeta = 0x7f080055;
    public static int choiceName = 0x7f080056;
    public static int choiceSubtitle = 0x7f080057;
    public static int choiceTitle = 0x7f080058;
    public static int choices = 0x7f080059;
    public static int closeJob = 0x7f08005b;
    public static int commentBody = 0x7f08005d;
    public static int commentBox = 0x7f08005e;
    public static int commentCard = 0x7f08005f;
    public static int commentMeta = 0x7f080060;
    public static int create = 0x7f080063;
    public static int createJob = 0x7f080064;
    public static int customerAccent = 0x7f080067;
    public static int customerChevron = 0x7f080068;
    public static int customerField = 0x7f080069;
    public static int customerFlag = 0x7f08006a;
    public static int customerMeta = 0x7f08006b;
    public static int customerName = 0x7f08006c;
    public static int customerOpen = 0x7f08006d;
    public static int customerPick = 0x7f08006e;
    public static int deadlineLabel = 0x7f08006f;
    public static int dueText = 0x7f080074;
    public static int duration24 = 0x7f080075;
    public static int duration48 = 0x7f080076;
    public static int duration7d = 0x7f080077;
    public static int durationCustom = 0x7f080078;
    public static int durationRow = 0x7f080079;
    public static int extend24 = 0x7f08007f;
    public static int extend48 = 0x7f080080;
    public static int extend7d = 0x7f080081;
    public static int extendCustom = 0x7f080082;
    public static int grabHandle = 0x7f080085;
    public static int helpdeskApiKey = 0x7f080087;
    public static int helpdeskBaseUrl = 0x7f080088;
    public static int ignore = 0x7f08008f;
    public static int includeGroupChats = 0x7f080091;
    public static int jobAccent = 0x7f080094;
    public static int jobBadge = 0x7f080095;
    public static int jobCard = 0x7f080096;
    public static int jobComments = 0x7f080097;
    public static int jobCustomer = 0x7f080098;
    public static int jobFlag = 0x7f080099;
    public static int jobRows = 0x7f08009a;
    public static int jobTime = 0x7f08009b;
    public static int jobTitle = 0x7f08009c;
    public static int listRows = 0x7f0800a0;
    public static int listStatus = 0x7f0800a1;
    public static int location = 0x7f0800a3;
    public static int locationLabel = 0x7f0800a4;
    public static int matchNote = 0x7f0800a5;
    public static int message = 0x7f0800a6;
    public static int messageLabel = 0x7f0800a7;
    public static int messageText = 0x7f0800a8;
    public static int miniAccent = 0x7f0800aa;
    public static int miniBadge = 0x7f0800ab;
    public static int miniTime = 0x7f0800ac;
    public static int miniTitle = 0x7f0800ad;
    public static int miniWhen = 0x7f0800ae;
    public static int minimumMessageLength = 0x7f0800af;
    public static int modelId = 0x7f0800b0;
    public static int navCalendar = 0x7f0800b2;
    public static int navCustomers = 0x7f0800b3;
    public static int navJobs = 0x7f0800b4;
    public static int navRemote = 0x7f0800b5;
    public static int navSettings = 0x7f0800b6;
    public static int newJobError = 0x7f0800b8;
    public static int notificationListenerStatus = 0x7f0800bb;
    public static int openNotificationListenerSettings = 0x7f0800c1;
    public static int reasonBox = 0x7f0800c6;
    public static int reasonLabel = 0x7f0800c7;
    public static int remoteCustomer = 0x7f0800c8;
    public static int renameCustomer = 0x7f0800c9;
    public static int requestSmsPermission = 0x7f0800cb;
    public static int rowAccent = 0x7f0800ce;
    public static int rowText = 0x7f0800cf;
    public static int rowTime = 0x7f0800d0;
    public static int rowTitle = 0x7f0800d1;
    public static int saveSettings = 0x7f0800d2;
    public static int screenTitle = 0x7f0800d4;
    public static int scroller = 0x7f0800d8;
    public static int sendComment = 0x7f0800e4;
    public static int sheet = 0x7f0800e5;
    public static int showScheduled = 0x7f0800e9;
    public static int smsPermissionStatus = 0x7f0800eb;
    public static int statusLine = 0x7f0800f2;
    public static int testConnection = 0x7f080105;
    public static int testConnectionStatus = 0x7f080106;
    public static int thread = 0x7f08010b;
    public static int threadScroller = 0x7f08010c;
    public static int ticketBadge = 0x7f08010d;
    public static int ticketCustomer = 0x7f08010e;
    public static int ticketMeta = 0x7f08010f;
    public static int ticketStatus = 0x7f080110;
    public static int ticketTime = 0x7f080111;
    public static int ticketTitle = 0x7f080112;
    public static int typeCallout = 0x7f080119;
    public static int typeDemo = 0x7f08011a;
    public static int typeFix = 0x7f08011b;
    public static int typeProgramming = 0x7f08011c;
    public static int typeRow = 0x7f08011d;
    public static int widgetAdd = 0x7f080128;
    public static int widgetCounts = 0x7f080129;
    public static int widgetEmpty = 0x7f08012a;
    public static int widgetFooter = 0x7f08012b;
    public static int widgetList = 0x7f08012c;
    public static int widgetRefresh = 0x7f08012d;
    public static int widgetRoot = 0x7f08012e;
    public static int widgetRowRoot = 0x7f08012f;
  }
  public static final class interpolator {
    private interpolator() {}
    public static int drawer_curve = 0x7f0a0006;
  }
  public static final class layout {
    private layout() {}
    public static int activity_arrival = 0x7f0b001c;
    public static int activity_joblist = 0x7f0b001d;
    public static int activity_list = 0x7f0b001e;
    public static int activity_newjob = 0x7f0b001f;
    public static int activity_settings = 0x7f0b0020;
    public static int activity_ticket = 0x7f0b0021;
    public static int nav_bar = 0x7f0b0027;
    public static int row_choice = 0x7f0b002e;
    public static int row_comment = 0x7f0b002f;
    public static int row_customer = 0x7f0b0030;
    public static int row_customer_choice = 0x7f0b0031;
    public static int row_job = 0x7f0b0032;
    public static int row_job_mini = 0x7f0b0033;
    public static int widget_jobs = 0x7f0b0038;
    public static int widget_row = 0x7f0b0039;
  }
  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_round = 0x7f0c0001;
  }
  public static final class string {
    private string() {}
    public static int app_name = 0x7f0d001c;
    public static int notification_listener_label = 0x7f0d0028;
    public static int widget_description = 0x7f0d002b;
  }
  public static final class style {
    private style() {}
    public static int Animation_TaskPing_Sheet = 0x7f0e0005;
    public static int ArrivalChip = 0x7f0e0006;
    public static int Theme_TaskPing = 0x7f0e010c;
    public static int Theme_TaskPing_Dialog = 0x7f0e010d;
    public static int Theme_TaskPing_Sheet = 0x7f0e010e;
  }
  public static final class xml {
    private xml() {}
    public static int widget_jobs_info = 0x7f100001;
  }
}
