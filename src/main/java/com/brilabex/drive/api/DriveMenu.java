/*
 * Forwards menu commands to Api and holds named int codes for them. onMenuCommand passes a menu
 * id, a sub-menu id, the showApp flag and maxTime straight to Api.nOnMenuCommand without checking
 * any of them. The nested classes only hold constants: ID holds codes named as whole menus, and
 * each IdMenu class holds codes named as entries of one menu. Nothing is stored between calls, so
 * no call order is needed here.
 */
package com.brilabex.drive.api;

import com.brilabex.drive.api.exception.DriveException;

public class DriveMenu {

    /**
     * Any int reaches Api for menuId and subMenuId, so nothing here checks that a subMenuId
     * belongs to the menu given, for example that an IdMenuTraffic code goes with ID_MENU_TRAFFIC.
     * There is no catch or fallback, so whatever Api.nOnMenuCommand throws reaches the caller
     * unchanged.
     */
    public static void onMenuCommand(int menuId, int subMenuId, boolean showApp, int maxTime) throws DriveException {
        Api.nOnMenuCommand(menuId, subMenuId, showApp, maxTime);
    }

    /**
     * Every code in these classes is a static final int, a compile-time constant that Java copies
     * into calling classes, so changing a value here needs every dependent class recompiled.
     */
    public static class ID {
        public final static int ID_MENU_MAIN = 1;
        public final static int ID_MENU_MANAGE_POI = 2;
        public final static int ID_MENU_VIEW_ROUTE = 3;
        public final static int ID_MENU_DEMONSTRATE = 4;
        public final static int ID_MENU_NAVIGATE_TO = 5;
        public final static int ID_MENU_CONTEXT = 10;
        public final static int ID_MENU_EXTRAS = 12;
        public final static int ID_MENU_BROWSE_MAP = 58;
        /**
         * ID_MENU_POI_ADD shares 60 with IdMenuManagePoi.ON_POI_ADD, so a bare 60 cannot tell
         * which class it came from.
         */
        public final static int ID_MENU_POI_ADD = 60;
        /**
         * 106 is also IdMenuMain.ON_MAIN_ALTERNATIVE.
         */
        public final static int ID_MENU_MAIN_ALTERNATIVE = 106;
        public final static int ID_MENU_TRAFFIC = 132;

        /**
         * Declared after 132, so order in the class says nothing about numeric order. Two of the
         * codes below repeat IdMenuSettings values: 308 is ON_SETTINGS_HOME_LOCATION and 328 is
         * ON_SETTINGSH_ARDWARE_GPS.
         */
        public final static int ID_MENU_SETTINGS = 131;
        public final static int ID_MENU_SETTINGS_HOME_LOCATION = 308;
        public final static int ID_MENU_SETTINGS_GPS = 328;
    }

    /**
     * Codes 101 to 116 are not contiguous, so code should refer to them by name rather than by
     * arithmetic on a range.
     */
    public static class IdMenuMain {
        public final static int ON_MAIN_NAVIGATE_TO = 101;			// Navigate to
        public final static int ON_MAIN_BROWSE_MAP = 102;			// Browse map
        public final static int ON_MAIN_TRAFFIC = 103;			// Traffic
        public final static int ON_MAIN_SETTINGS = 104;			// Settings
        public final static int ON_MAIN_MANAGE_POI = 105;			// Manage POI
        public final static int ON_MAIN_ALTERNATIVE = 106;			// Avoid
        public final static int ON_MAIN_ITINERARY = 107;			// Itinerary
        public final static int ON_VIEW_ROUTE = 109;				// View route
        /**
         * Named for GPS settings like ID.ID_MENU_SETTINGS_GPS, but the value is 110, not 328, so
         * the two are different codes.
         */
        public final static int ON_SETTINGS_GPS = 110;				// Settings GPS
        public final static int ON_MAIN_EXIT = 111;				// Exit
        public final static int ON_MAIN_EXTRAS = 112;				// Extras
        public final static int ON_MAIN_MEMORIZE = 116;			// Memorize
    }

    public static class IdMenuNavigateTo {
        public final static int ON_ADDRESS = 201;
        public final static int ON_FAVORITE =  202;
        public final static int ON_HISTORY = 203;
        public final static int ON_POI = 204;
        public final static int ON_ZIP_CODE = 205;
        public final static int ON_HOME = 206;
        public final static int ON_POINT_MAP = 207;
        public final static int ON_CITY_CENTRE = 208;
        public final static int ON_CURRENT_GPS = 209;
        public final static int ON_LAST_VALID_POSITION = 210;
        public final static int ON_ENTER_POSITION = 212;
    }

    /**
     * Not declared in numeric order: 363 comes first and 365 comes last. Sort or map by name
     * rather than by position.
     */
    public static class IdMenuMainAlternative
    {
        public final static int ON_TRAVEL_VIA = 363;
        public final static int ON_ALTERNATIVE = 360;
        public final static int ON_AVOID_NEXT = 361;
        /**
         * The distance variants 390 to 395 are separate from the plain ON_AVOID_NEXT (361) and
         * from IdMenuContext.ON_CONTEXT_AVOID_NEXT (411).
         */
        public final static int ON_AVOID_NEXT_500M = 390;
        public final static int ON_AVOID_NEXT_1KM = 391;
        public final static int ON_AVOID_NEXT_5KM = 392;
        public final static int ON_AVOID_NEXT_10KM = 394;
        public final static int ON_AVOID_NEXT_15KM = 395;
        public final static int ON_ORIGINAL = 365;
    }

    public static class IdMenuTraffic
    {
        public final static int ON_TRAFFIC_SHOW_ALL = 370;
        public final static int ON_TRAFFIC_SHOW_ROUTE = 371;
        /**
         * Disable and enable are separate codes (372 and 373) rather than one code with a flag, so
         * the caller chooses which one to send.
         */
        public final static int ON_TRAFFIC_DISABLE = 372;
        public final static int ON_TRAFFIC_ENABLE = 373;
        public final static int ON_TRAFFIC_OPTIMIZE = 374;
        public final static int ON_TRAFFIC_UPDATE = 375;
        public final static int ON_TRAFFIC_OPTIONS = 376;
    }

    public static class IdMenuContext
    {
        public final static int ON_CONTEXT_IMPORTANT_PLACES = 410;
        public final static int ON_CONTEXT_AVOID_NEXT = 411;
        public final static int ON_CONTEXT_MEMORIZE = 412;
    }

    public static class IdMenuExtras
    {
        public final static int ON_EXTRA_WORLD_CLOCK = 117;
        public final static int ON_EXTRA_COUNTRY_INFO = 121;
        public final static int ON_EXTRA_CALC = 123;
        public final static int ON_EXTRA_CONV_MAIN = 124;
    }


    /**
     * Values 60 to 66 sit below 100, unlike most other entry classes, and ON_POI_ADD equals
     * ID.ID_MENU_POI_ADD.
     */
    public static class IdMenuManagePoi
    {
        public final static int ON_POI_ADD = 60;
        public final static int ON_POI_DELETE = 62;
        public final static int ON_POICATEGORY_DELETE = 63;
        public final static int ON_POI_ENABLE = 64;
        public final static int ON_POI_WARN_WHEN_NEAR = 65;
        public final static int ON_POI_EDIT = 66;
    }


    public static class IdMenuSettingsGps
    {
        /**
         * Equal to IdMenuBrowseMap.ON_SHOW_MENU and ID.ID_MENU_MAIN, all 1. The value alone names
         * neither class nor menu; the menuId sent beside it is the only other context
         * onMenuCommand passes.
         */
        public final static int ON_SHOW_MENU = 1;
        public final static int ON_COM_PORT = 222;
        public final static int ON_BAUD_RATE = 223;
    }


    public static class IdMenuBrowseMap
    {
        public final static int ON_SHOW_MENU = 1;
        public final static int ON_MENU_FIND = 50;
        public final static int ON_MENU_SHOW_CURRENT_POSITION = 51;
        public final static int ON_MENU_SHOW_ROUTE = 52;
        public final static int ON_MENU_DISPLAY_POIS = 53;
        public final static int ON_MENU_SHOW_CITY = 54;
    }

    /**
     * Start, stop, pause, resume and the two repeat codes are each distinct values (400 to 406),
     * not flags, so they cannot be combined in one subMenuId.
     */
    public static class IdMenuDemonstrate
    {
        public final static int ON_DEMONSTRATE_SPEED = 400;
        public final static int ON_DEMONSTRATE_REPEAT_ON = 401;
        public final static int ON_DEMONSTRATE_REPEAT_OFF = 402;
        public final static int ON_DEMONSTRATE_STOP = 403;
        public final static int ON_DEMONSTRATE_PAUSE = 404;
        public final static int ON_DEMONSTRATE_RESUME = 405;
        public final static int ON_DEMONSTRATE_START = 406;
    }

    public static class IdMenuViewRoute
    {
        public final static int ON_VIEWROUTE_INSTRUCTIONS = 350;
        public final static int ON_VIEW_ROUTE_IMAGES = 351;
        public final static int ON_VIEW_ROUTE_SHOW_ON_MAP = 352;
        public final static int ON_VIEW_ROUTE_DEMONSTRATION = 353;
        public final static int ON_VIEW_ROUTE_SUMMARY = 354;
        public final static int ON_VIEW_ROUTE_CANCEL = 355;
    }

    /**
     * Two groups share this class: 320 to 332, and the submenu codes 301 to 343 below. Neither
     * group is contiguous.
     */
    public static class IdMenuSettings {
        public final static int ON_SETTINGS_3D = 320;					// settings_3d
        public final static int ON_SETTINGS_2D = 321;					// settings_2d
        public final static int ON_SETTINGS_KEYBOARD = 322;			// settings_keyboard
        public final static int ON_MAIN_PLANNING = 323;				// Planning
        public final static int ON_SETTINGS_VEHICLE = 324;				// settings_vehicle
        public final static int ON_SETTINGS_ROTATE_SCREEN = 325;		        // settings_rotate_screen
        /**
         * 328 is also ID.ID_MENU_SETTINGS_GPS.
         */
        public final static int ON_SETTINGSH_ARDWARE_GPS = 328;		// settings_hardwaregps
        public final static int ON_SETTINGS_GPS_LOGS = 329;			// settings_gpslogs
        public final static int ON_SETTINGS_QUICK_GUIDE = 330;			// settings_quickguide
        public final static int ON_SETTINGS_FEATURES = 331;			// settings_features
        public final static int ON_SETTINGS_VOICE = 332;				// settings_voice

        // Settings submenu
        public final static int ON_SETTINGS_BACKLIGHT = 301;			// settings_backlight
        /**
         * Day and night (303, 304), and disable and enable sounds (305, 306), are pairs of
         * separate codes rather than toggles.
         */
        public final static int ON_SETTINGS_DAYLIGHT = 303;			// settings_daylight
        public final static int ON_SETTINGS_NIGHT = 304;				// settings_night
        public final static int ON_SETTINGS_DISABLE_SOUNDS = 305;		// settings_disable_sounds
        public final static int ON_SETTINGS_ENABLE_SOUNDS = 306;		// settings_enable_sounds
        public final static int ON_SETTINGS_AUTOSKIN = 307;			// settings_autoskin
        public final static int ON_SETTINGS_HOME_LOCATION = 308;		// settings_home_location
        public final static int ON_SETTINGS_LANGUAGE = 309;			// settings_language
        public final static int ON_SETTINGS_LEFT = 310;				// settings_left
        public final static int ON_SETTINGS_RIGHT = 311;				// settings_right
        public final static int ON_SETTINGS_LOAD_MAP = 312;			// settings_load_map
        public final static int ON_SETTINGS_REGIONAL = 315;			// settings_regional
        public final static int ON_SETTINGS_VERSION = 316;				// settings_version
        public final static int ON_SETTINGS_TOLL_CHARGE = 317;			// settings_toll_charge
        public final static int ON_SETTINGS_VOLUME = 319;				// settings_volume
        /**
         * 343 is listed before 341, so the listing is not sorted.
         */
        public final static int ON_SETTINGS_2D_NORTH_UP = 343;			// settings_2d_north_up
        public final static int ON_SETTINGS_SIGNS = 341;				// settings_show_signs
    }
}
