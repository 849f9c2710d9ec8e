/*
 * Exposes POI operations as static methods. Each method forwards every argument, including
 * maxTime, unchanged to a matching static method on Api and returns Api's result. The three
 * methods that return lists pass Api's value through Util.asArrayList, so callers always get an
 * ArrayList type. Category numbers are plain int constants declared here, and nothing is stored
 * between calls.
 */
package com.brilabex.drive.api;

import com.brilabex.drive.api.exception.DriveException;
import com.brilabex.drive.api.exception.InvalidLocationException;
import com.brilabex.drive.api.model.Poi;
import com.brilabex.drive.api.model.PoiCategory;
import com.brilabex.drive.api.model.Position;
import com.brilabex.drive.api.util.Util;

import java.util.ArrayList;

/**
 * Provide access to application POI functionality, adding/deleting POI, polled POI, POI categories.
 */
public class DrivePoi {

    /**
     * Category codes are ints, not an enum, so makeUserPoiVisible and findNearbyPoi accept any
     * int, and nothing here rejects a number with no constant. Numbering starts at 1 and runs to
     * 162 with gaps (27, 32 and 80 have no name), then continues at 200 to 205 and 255.
     */
    public static final int RENT_A_CAR_FACILITY = 1;
    public static final int TOURIST_INFORMATION_OFFICE = 2;
    public static final int MUSEUM = 3;
    public static final int THEATRE = 4;
    public static final int CULTURAL_CENTRE = 5;
    public static final int SPORTS_CENTRE = 6;
    public static final int HOSPITAL_POYCLINIC = 7;
    public static final int POLICE_STATION = 8;
    public static final int CITY_HALL = 9;
    public static final int POST_OFFICE = 10;
    public static final int FIRST_AID_POST = 11;
    public static final int PHARMACY = 12;
    public static final int DEPARTEMENT_STORE = 13;
    public static final int BANK = 14;
    public static final int TRAVEL_AGENCY = 15;
    public static final int PUBLIC_PHONE = 16;
    public static final int WAREHOUSE = 17;
    public static final int SKI_LIFT_STATION = 18;
    public static final int ZOO = 19;
    public static final int SCENIC_PANORAMIC_VIEW = 20;
    public static final int TRANSPORT_COMPANY = 21;
    public static final int CASINO = 22;
    public static final int CINEMA = 23;
    public static final int WINERY = 24;
    public static final int CARGO_CENTRE = 25;
    public static final int CAR_SHIPPING_TERMINAL = 26;
    public static final int CAMPING_GROUND = 28;
    public static final int CARAVAN_SITE = 29;
    public static final int COACH_AND_LORRY_PARKING = 30;
    public static final int COMMUNITY_CENTRE = 31;
    public static final int EMBASSY = 33;
    public static final int FRONTIER_CROSSING = 34;
    public static final int MOTORING_ORGANIZATION_OFFICE = 35;
    public static final int RECREATION_FACILITY = 36;
    public static final int ROAD_SIDE_DINER = 37;
    public static final int SCHOOL = 38;
    public static final int SHOPPING_CENTRE = 39;
    public static final int STADIUM = 40;
    public static final int TOLL = 41;
    public static final int COLLEGE_UNIVERSITY = 42;
    public static final int BUSINESS_FACILITY = 43;
    public static final int AIRPORT = 44;
    public static final int BUS_STATION = 45;
    public static final int EXHIBITION_CENTRE = 46;
    public static final int KINDERGARTEN = 47;
    public static final int EMERGENCY_CALL_STATION = 48;
    public static final int EMERGENCY_MEDICAL_SERVICE = 49;
    public static final int FIRE_BRIGADE = 50;
    public static final int FREEPORT = 51;
    public static final int COMPANY = 52;
    public static final int ATM = 53;
    public static final int HIPPODROME = 54;
    public static final int BEACH = 55;
    public static final int RESTAURANT_AREA = 56;
    public static final int ICE_SKATING_RINK = 57;
    public static final int COURTHOUSE = 58;
    public static final int MOUNTAIN_PEAK = 59;
    public static final int OPERA = 60;
    public static final int CONCERT_HALL = 61;
    public static final int BOVAG_GARAGE = 62;
    public static final int TENNIS_COURT = 63;
    public static final int SKATING_RINK = 64;
    public static final int WATER_SPORT = 65;
    public static final int MUSIC_CENTRE = 66;
    public static final int DOCTOR = 67;
    public static final int DENTIST = 68;
    public static final int VETERINARIAN = 69;
    public static final int CAFE_PUB = 70;
    public static final int CONVENTION_CENTRE = 71;
    public static final int LEISURE_CENTRE = 72;
    public static final int NIGHTLIFE = 73;
    public static final int YACHT_BASIN = 74;
    public static final int CONDOMINIUM = 75;
    public static final int COMMERCIAL_BUILDING = 76;
    public static final int INDUSTRIAL_BUILDING = 77;
    public static final int NATIVES_RESERVATION = 78;
    public static final int CEMETERY = 79;
    public static final int BREAKDOWN_SERVICE = 81;
    public static final int VEHICLE_EQUIPMENT_PROVIDER = 82;
    public static final int ENTERTAINMENT = 83;
    public static final int ABBEY = 84;
    public static final int AMUSEMENT_PARK = 85;
    public static final int ARTS_CENTRE = 86;
    public static final int BUILDING_FOOTPRINT = 87;
    public static final int CASTLE = 88;
    public static final int CHURCH = 89;
    public static final int FACTORY_GROUND_PHILIPS = 90;
    public static final int FORTRESS = 91;
    public static final int GOLF_COURSE = 92;
    public static final int HOLIDAY_AREA = 93;
    public static final int LIBRARY = 94;
    public static final int LIGHTHOUSE = 95;
    public static final int MILITARY_CEMETERY = 96;
    public static final int MONASTERY = 97;
    public static final int MONUMENT = 98;
    public static final int NATURAL_RESERVE = 99;
    public static final int PRISON = 100;
    public static final int ROCKS = 101;
    public static final int SPORTS_HALL = 102;
    public static final int STATE_POLICE_OFFICE = 103;
    public static final int WALKING_AREA = 104;
    public static final int WATER_MILL = 105;
    public static final int WINDMILL = 106;
    public static final int CAR_RACETRACK = 108;
    public static final int MOUNTAIN_PASS = 109;
    public static final int SWIMMING_POOL = 110;
    public static final int GOVERNMENT_OFFICE = 111;
    /**
     * RENT_A_CAR_PARKING (107) is declared after 111, and 200 to 205 run downward, so declaration
     * order is not numeric order. Look codes up by value, not by position.
     */
    public static final int RENT_A_CAR_PARKING = 107;
    public static final int CAR_DEALER = 205;
    public static final int CASH_DISPENSER = 204;
    public static final int RESTAURANT = 203;
    public static final int HOTEL_OR_MOTEL = 202;
    public static final int PETROL_STATION = 201;
    public static final int CAR_REPAIR_FACILITY = 200;
    public static final int PARKING_GARAGE = 150;
    public static final int PLACE_OF_WORSHIP = 151;
    public static final int FERRY_TERMINAL = 152;
    public static final int AIRLINE_ACCESS = 153;
    public static final int OPEN_PARKING_AREA = 154;
    public static final int IMPORTANT_TOURIST_ATTRACTION = 155;
    //Custom category by user
    public static final int USERDEFINE = 255;
    /**
     * USERDEFINE (255), listed just above, is the largest code and stands apart from the 1 to 205
     * span, so range checks over the built-in categories would exclude it.
     */
    public static final int RAILWAY_STATION = 156;
    public static final int REST_AREA = 157;
    public static final int SHOP = 158;
    public static final int PARK_AND_RECREATION_AREA = 159;
    public static final int FOREST_AREA = 160;
    public static final int MILITARY_INSTALLATION = 161;
    public static final int PUBLIC_TRANSPORT_STOP = 162;


    /**
     * The private constructor stops instantiation; every member is static.
     */
    private DrivePoi() {

    }


    /**
     * Returns Api's String as is. This method and deletePoi declare InvalidLocationException,
     * while the other methods here declare DriveException.
     */
    public static String addPoi(Poi poi, int maxTime) throws InvalidLocationException {
        return Api.nAddPoi(poi, maxTime);
    }

    /**
     * The category name, bitmapPath and isoCode go to Api unchecked, so null or empty strings are
     * not caught here.
     */
    public static void addPoiCategory(String category, String bitmapPath, String isoCode, int maxTime) throws DriveException {
        Api.nAddPoiCategory(category, bitmapPath, isoCode, maxTime);
    }

    /**
     * Takes the same category and isoCode pair that addPoiCategory takes, without the bitmap path.
     */
    public static void deletePoiCategory(String category, String isoCode, int maxTime) throws DriveException {
        Api.nDeletePoiCategory(category, isoCode, maxTime);
    }

    public static String deletePoi(Poi poi, int maxTime) throws InvalidLocationException {
        return Api.nDeletePoi(poi, maxTime);
    }

    /**
     * Both categoryId and the category name are forwarded; neither is derived from the other here.
     */
    public static void makeUserPoiVisible(int categoryId, String category, boolean show, int maxTime) throws DriveException {
        Api.nMakeUserPoiVisible(categoryId, category, show, maxTime);
    }

    public static ArrayList<Poi> getPoiList(String category, boolean searchAddress, int maxTime) throws DriveException {
        // Util.asArrayList converts whatever nGetPoiList returns, so that conversion decides the
        // list contents and what an empty result yields.
        return Util.asArrayList(Api.nGetPoiList(category, searchAddress, maxTime));
    }

    /**
     * findNearbyPoi and findNearbyPoiList take identical arguments but call different Api entries
     * (nFindNearbyPoi and nFindNearbyPoi2). The first returns a single Poi, the second a list.
     * Position is given as two ints, x and y, not as a Position object.
     */
    public static Poi findNearbyPoi(int categoryNumber, String category, int x, int y, int maxTime) throws DriveException {
        return Api.nFindNearbyPoi(categoryNumber, category, x, y, maxTime);
    }

    public static ArrayList<Poi> findNearbyPoiList(int categoryNumber, String category, int x, int y, int maxTime) throws DriveException {
        return Util.asArrayList(Api.nFindNearbyPoi2(categoryNumber, category, x, y, maxTime));
    }

    /**
     * Takes only maxTime; the result goes through the same Util.asArrayList conversion as the POI
     * lists.
     */
    public static ArrayList<PoiCategory> getPoiCategoryList(int maxTime) throws DriveException {
        return Util.asArrayList(Api.nGetPoiCategoryList(maxTime));
    }

    /**
     * The returned PoiCategory comes from Api, not from the argument.
     */
    public static PoiCategory setPoiWarning(PoiCategory poiCategory, int maxTime) throws DriveException {
        return Api.nSetPoiWarning(poiCategory, maxTime);
    }

    /**
     * Unlike findNearbyPoi's x and y ints, the place is given as a Position object, along with
     * name, category and sound strings that are passed on unchecked.
     */
    public static void highlightPoi(String category, String name, String sound, Position pos, int maxTime) throws DriveException {
        Api.nHighlightPoi(category, name, sound, pos, maxTime);
    }
}
