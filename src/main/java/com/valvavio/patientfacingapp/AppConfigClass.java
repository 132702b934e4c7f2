/*
 * Holds the values the rest of the app reads from one place: static session fields that every
 * screen shares, and per-instance strings for the interface id, preference names, local JSON
 * tables and server endpoints. Each new AppConfigClass rebuilds the instance strings from the
 * system property. The static fields are a single copy for the whole process, and no constructor
 * resets them. Instance initializers run top to bottom, so baseUrl and apiUrl are set before any
 * endpoint string that is built from them.
 */
package com.valvavio.patientfacingapp;

/**
 * App-wide configuration: the interface id, the preference file and key names, the local
 * dashboard and record-category tables, and every server URL. All URLs are built from one base
 * URL, read from the system property "patientapp.server" when an instance is created, so the app
 * can be pointed at any server; the default is this machine.
 */
public class AppConfigClass {

    /**
     * Signed-in patient's token; null or "" while nobody is signed in.
     */
    public static String loginToken = "";
    /**
     * Static, so a value assigned here is seen by every screen. AppointmentFilterBottomSheet sends
     * it as text, so the default 0 goes to the server as "0" until something assigns it.
     */
    public static int patientId = 0;
    public static int doctorId = 0;
    public static String chatId = "";

    public static final String DEFAULT_SERVER = "http://127.0.0.1:8765/";

    /**
     * Read when the instance is created, so setting the property later only affects instances made
     * afterwards.
     */
    public String baseUrl = System.getProperty("patientapp.server", DEFAULT_SERVER);
    /**
     * Must stay below baseUrl: an initializer that names a field declared further down by its
     * simple name does not compile.
     */
    public String apiUrl = baseUrl + "api/";

    /**
     * Kept as a String, so it can be matched directly against the TEXT app_origin column of the
     * local menu table.
     */
    public String appOrigin = "1619";
    public String appSharedPref = "PatientAppPreferences";
    // Preference key names
    public String docId = "docId";
    public String docName = "docName";
    public String isDocList = "isDocList";
    public String isSpecList = "isSpecList";
    public String playerId = "playerId";

    // The assistant's client token and its query service (the SDK adds "query" to this URL)
    public String aiClientId = "patient-app-assistant";
    /**
     * The trailing '/' lets the SDK's appended "query" form the same address as aiQueryLink.
     */
    public String aiServiceUrl = baseUrl + "ai/";

    // Home dashboard rows: ids match the server's interface_menu ids; icon names are drawables
    public String menuItemJSON = "{\"dashlist\":["
            + "{\"id\":1,\"name\":\"Appointments\",\"icon\":\"ic_videocam\",\"actionButtonName\":\"\",\"actionIcon\":\"\",\"activityName\":\"AppointmentActivity\"},"
            + "{\"id\":2,\"name\":\"Records\",\"icon\":\"ic_files\",\"actionButtonName\":\"Add Record\",\"actionIcon\":\"ic_add_circle\",\"activityName\":\"RecordsActivity\"},"
            + "{\"id\":3,\"name\":\"Doctors\",\"icon\":\"ic_profile\",\"actionButtonName\":\"\",\"actionIcon\":\"\",\"activityName\":\"DocListActivity\"},"
            + "{\"id\":4,\"name\":\"Order Lab Tests\",\"icon\":\"ic_hospital\",\"actionButtonName\":\"\",\"actionIcon\":\"\",\"activityName\":\"PathologyOrderModeActivity\"},"
            + "{\"id\":5,\"name\":\"Lab Orders\",\"icon\":\"ic_attachment\",\"actionButtonName\":\"\",\"actionIcon\":\"\",\"activityName\":\"PathologyOrderViewActivity\"},"
            + "{\"id\":6,\"name\":\"Settings\",\"icon\":\"ic_menu_more\",\"actionButtonName\":\"\",\"actionIcon\":\"\",\"activityName\":\"SettingsActivity\"},"
            + "{\"id\":7,\"name\":\"Library\",\"icon\":\"ic_info\",\"actionButtonName\":\"\",\"actionIcon\":\"\",\"activityName\":\"LibraryTabActivity\"}"
            + "]}";

    // Icons of the record categories, matched to the server's category ids
    public String recordCategoryJSON = "{\"recordcatlist\":["
            + "{\"categoryId\":\"1\",\"icon\":\"ic_bmi\"},"
            + "{\"categoryId\":\"2\",\"icon\":\"ic_add_circle\"},"
            + "{\"categoryId\":\"3\",\"icon\":\"ic_calculate_cal\"},"
            + "{\"categoryId\":\"4\",\"icon\":\"ic_hospital\"},"
            + "{\"categoryId\":\"5\",\"icon\":\"ic_files\"},"
            + "{\"categoryId\":\"14\",\"icon\":\"ic_info\"},"
            + "{\"categoryId\":\"21\",\"icon\":\"ic_attachment\"},"
            + "{\"categoryId\":\"30\",\"icon\":\"ic_tick\"},"
            + "{\"categoryId\":\"48\",\"icon\":\"ic_bmi\"},"
            + "{\"categoryId\":\"49\",\"icon\":\"ic_bmr\"}"
            + "]}";

    // Interface, sign-in and settings
    public String getInterfaceData = apiUrl + "getInterfaceData";
    public String getMenuData = apiUrl + "getMenuData";
    public String imageSlider = apiUrl + "imageSlider";
    public String sendOtp = apiUrl + "sendOtp";
    public String verifyOtp = apiUrl + "verifyOtp";
    public String getPatientDetail = apiUrl + "getPatientDetail";
    public String updatePatientDetials = apiUrl + "updatePatientDetials";
    public String changePassword = apiUrl + "changePassword";
    public String logout = apiUrl + "logout";
    public String getPolicy = apiUrl + "getPolicy";
    public String changeLanguagePreferrence = apiUrl + "changeLanguagePreferrence";

    // Doctors, booking and video
    public String checkDoc = apiUrl + "checkDoc";
    public String getDocDetail = apiUrl + "getDocDetail";
    public String getFreeSlots = apiUrl + "getFreeSlots";
    public String getRules = apiUrl + "getRules";
    public String bookAppointment = apiUrl + "bookAppointment";
    public String getVideoSession = apiUrl + "getVideoSession";

    // Appointments
    public String getAppointmentList = apiUrl + "getAppointmentList";
    public String cancelAppointment = apiUrl + "cancelAppointment";
    public String rescheduleAppointment = apiUrl + "rescheduleAppointment";

    // Chat
    public String getChatData = apiUrl + "getChatData";
    public String sendChatMsg = apiUrl + "sendChatMsg";
    public String shareChatRecords = apiUrl + "shareChatRecords";

    // Records
    public String getRecordOverview = apiUrl + "getRecordOverview";
    public String getSharedRecordOverview = apiUrl + "getSharedRecordOverview";
    public String getSharedDocRecordList = apiUrl + "getSharedDocRecordList";
    public String getEncounterDocList = apiUrl + "getEncounterDocList";
    public String getRecordCategoryTypes = apiUrl + "getRecordCategoryTypes";
    public String deleteRecordCategory = apiUrl + "deleteRecordCategory";
    public String shareRecordCategory = apiUrl + "shareRecordCategory";
    public String getSingleRecordData = apiUrl + "getSingleRecordData";
    public String getConsultantData = apiUrl + "getConsultantData";
    public String deleteRecord = apiUrl + "deleteRecord";
    public String shareRecord = apiUrl + "shareRecord";
    public String getAttachment = apiUrl + "getAttachment";
    public String getRecordFormStructure = apiUrl + "getRecordFormStructure";
    public String addNewRecord = apiUrl + "addNewRecord";
    public String uploadRecordImage = apiUrl + "uploadRecordImage";
    public String saveChatRecords = apiUrl + "saveChatRecords";

    // Assistant
    public String aiHelp = apiUrl + "aiHelp";
    public String aiQueryLink = baseUrl + "ai/query";
    public String aiRouter = apiUrl + "aiRouter";
    /**
     * Listed with the assistant entries but, like the other endpoints, built under apiUrl.
     */
    public String orderMedicines = apiUrl + "orderMedicines";

    // Lab tests
    public String getPathoOrderList = apiUrl + "getPathoOrderList";
    public String getPathoOrderDetails = apiUrl + "getPathoOrderDetails";
    public String cancelPathoOrder = apiUrl + "cancelPathoOrder";
    public String getLabTests = apiUrl + "getLabTests";
    public String placePathoOrder = apiUrl + "placePathoOrder";
}
