package com.melnevik.calculnotefree;

/**
 * Constants and configuration for the drawing engine.
 */
public class Config {
    /**
     * Each class that needs these values builds its own Config, so the fields act as shared
     * constants only while nothing assigns to them.
     */
    float scaleFactor = 2.0f;
    /**
     * Length of DrawingCanvas.pageIds. The constructor and reset() clear exactly this many slots,
     * so the array and those loops stay in step through this one field.
     */
    int historySize = 60;
    int penMode = 1;
    int option4 = 0;
    int option5 = 1;
    int option6 = 2;
    int defaultColor = 3;
    int option8 = 4;
    int option9 = 11;
    int option10 = 12;
    int option11 = 13;
    /**
     * toolMode value for drawing. In this mode the size controls write penWidthMain or
     * penWidthAlt.
     */
    int TOOL_PEN = 0;
    /**
     * toolMode value in which the size controls write eraserWidth instead of a pen width.
     */
    int TOOL_ERASER = 1;
    int menuClosed = 0;
    /**
     * When menuState equals this, every toolbar button except file calls closeMenu first.
     */
    int menuOpen = 1;
    int option16 = 1;
    int option17 = 2;
    int option18 = 3;
    int option19 = 4;
    int option20 = 5;
    int option21 = 6;
    int option22 = 7;
    int option23 = 8;
    int option24 = 9;
    int option25 = 10;
    int option26 = 11;
    int option27 = 12;
    int option28 = 13;
    int option29 = 14;
    int option30 = 15;
    int option31 = 16;
    int option32 = 17;
    int option33 = 18;
    int option34 = 19;
    int option35 = 20;
    int option36 = 21;
    int option37 = 22;
    int option38 = 23;
    int option39 = 24;
    int option40 = 25;
    int option41 = 26;
    int option42 = 27;
    int option43 = 28;
    int option44 = 29;
    int option45 = 30;
    int option46 = 31;
    int option47 = 32;
    int option48 = 33;
    int option49 = 1;
    int option50 = 2;
    int option51 = 3;
    int option52 = 4;
    int option53 = 1;
    int option54 = 2;
    int option55 = 3;
    int option56 = 4;
    int option57 = 5;
    int option58 = 6;
    int option59 = 7;
    int option60 = 8;
    int option61 = 9;
    int option62 = 10;
    int defaultLine = 1;
    int option64 = 2;
    int option65 = 3;
    int option66 = 4;
    int option67 = 5;
    int defaultStyle = 6;
    int option69 = 7;
    int option70 = 8;
    int option71 = 9;
    int option72 = 10;
    int option73 = 1;
    int option74 = 2;
    int option75 = 3;
    int option76 = 4;
    int option77 = 5;
    int option78 = 6;
    int option79 = 7;
    int option80 = 1;
    int option81 = 2;
    int option82 = 3;
    int option83 = 4;
    int defaultTool = 0;
    int eraserMode = 2;
    int option86 = 5;
    int lineStyle = 6;
    int option88 = 40;
    int PEN_TYPE_MAIN = 0;
    /**
     * When penType equals this, a new pen size goes to penWidthAlt; otherwise it goes to
     * penWidthMain.
     */
    int PEN_TYPE_ALT = 1;
    int option91 = 1;
    int option92 = 2;
    int activeButton = 0;
    int option94 = 1;
    /**
     * Each path begins with a slash because callers prepend the external storage root, e.g. root +
     * exportPath.
     */
    String rootPath = "/CalculNote/";
    String exportPath = "/CalculNote/export/";
    String savePath = "/CalculNote/data0/save/";
    String thumbPath = "/CalculNote/data0/thumb/";
    String thumbTotalPath = "/CalculNote/data0/thumb/total/";
    String backgroundPath = "/CalculNote/data/bg";
    String initPath = "/CalculNote/data0/init/";
    String cipherAlgorithm = "AES";
    String keyAlgorithm = "RSA";
    /**
     * Built from cipherAlgorithm when the object is created, giving "AES/ECB/PKCS5Padding".
     * Changing cipherAlgorithm changes this too.
     */
    String cipherTransform = cipherAlgorithm + "/ECB/PKCS5Padding";
    int option105 = 256;
    int option106 = 561;
    int option107 = 291;
    int option108 = 257;
    int option109 = 258;
    int option110 = 259;
    int option111 = 0;
    int option112 = 1;
    int option113 = 2;
    int option114 = 3;
    int option115 = 4;
    int option116 = 5;
    /**
     * These strings name Play licensing library classes and preference keys, so they must match
     * that library character for character.
     */
    String licenseListenerClass = "com.android.vending.licensing.ILicenseResultListener";
    String charsetName = "UTF-8";
    String pbeAlgorithm = "PBEWITHSHAAND256BITAES-CBC-BC";
    String cbcTransform = "AES/CBC/PKCS5Padding";
    // Placeholder salt; supply the real 16-byte value.
    byte[] salt = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0 };
    String obfuscatorTag = "com.android.vending.licensing.AESObfuscator-1|";
    String policyClass = "com.android.vending.licensing.APKExpansionPolicy";
    String lastResponseKey = "lastResponse";
    String validityKey = "validityTimestamp";
    String retryKey = "retryUntil";
    String maxRetriesKey = "maxRetries";
    String retryCountKey = "retryCount";
    String zero1 = "0";
    String zero2 = "0";
    String zero3 = "0";
    String zero4 = "0";
    /**
     * One minute in milliseconds.
     */
    long timeoutMillis = 60000;
    /**
     * Ten seconds in milliseconds.
     */
    int maxWaitMillis = 10000;

    // Pen window hits (its two pen buttons are HIT_PEN_MAIN + i) and the eraser window's hit
    int HIT_PEN_MAIN = 1, HIT_PEN_ALT = 2;
    int HIT_COLOR = 3;
    int HIT_NONE = 4;
    int HIT_CLEAR_PAGE = 5;
    // toolState and gestureState
    int IDLE = 1, DOWN = 2, ZOOM = 3, UP = 4, PEN_WINDOW = 5, ERASER_WINDOW = 6;
    // File menu hits
    int HIT_NEW = 1, HIT_EXPORT = 2, HIT_INFO = 3;
    int HIT_LOAD = 4, HIT_EXIT = 5, HIT_PREVIEW = 6;
    int HIT_THUMB = 7;
    // Side menu (backState), and calcPanelMode while the calculator is shown
    int backIdle = 1, backActive = 2;
    int DRAG_MODE = 2;
    // Bottom bar hits: iconFirst + icon index
    int MENU_SCROLL = 1, iconArea = 2, iconFirst = 10;
    int PREV_PAGE = 10, PAID_3 = 11, PAID_4 = 12, ADD_PAGE = 13, NEXT_PAGE = 14, PAID_1 = 15, PAID_7 = 16;
    // Backgrounds: ids 1..4 page backgrounds, 5..8 covers
    int menuIdBase = 1, coverTabId = 20, pageTabId = 21;
    int BACKGROUND_MIN = 1, BACKGROUND_NONE = 5, THUMB_BASE_INDEX = 5;
    // Calculator panel
    int MODE_KEYPAD = 1, MODE_COMPACT = 2, MODE_HISTORY = 3;
    int LAYOUT_FULL = 1, LAYOUT_SIMPLE = 2;
    int OP_ADD = 1, OP_SUBTRACT = 2, OP_MULTIPLY = 3, OP_DIVIDE = 4;
    // Keys: MODE_HISTORY + 1 + index in the full layout (column * 6 + row)
    int BTN_CLEAR = 4, BTN_NEGATE = 5, BTN_7 = 6, BTN_4 = 7, BTN_1 = 8, BTN_0 = 9;
    int BTN_PERCENT = 10, BTN_PI = 11, BTN_8 = 12, BTN_5 = 13, BTN_2 = 14, BTN_POINT = 15;
    int BTN_SQRT = 16, BTN_SQUARE = 17, BTN_9 = 18, BTN_6 = 19, BTN_3 = 20, BTN_BACK = 21;
    int BTN_RECIPROCAL = 22, BTN_DIVIDE = 23, BTN_MULTIPLY = 24, BTN_MINUS = 25, BTN_PLUS = 26, BTN_EQUALS = 27;
    int HIT_PANEL = 40, HIT_HEADER = 41, HIT_MODE_SWITCH = 42;
    int EDIT_RESIZE = 43, EDIT_NORMAL = 44;
    int MENU_MEMORY_SAVE = 50, MENU_MEMORY_RECALL = 51, MENU_RECORD = 52, MENU_STOP = 53, MENU_PLAY = 54;
    // Touch movement, in pixels
    int MOVE_THRESHOLD = 2, TOUCH_SLOP = 3;
}
