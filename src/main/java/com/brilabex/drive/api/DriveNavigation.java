package com.brilabex.drive.api;

import com.brilabex.drive.api.exception.DriveException;
import com.brilabex.drive.api.exception.GpsException;
import com.brilabex.drive.api.exception.NavigationException;
import com.brilabex.drive.api.model.GpsPosition;
import com.brilabex.drive.api.model.RouteInfo;
import com.brilabex.drive.api.model.WayPoint;

/**
 * Provide basic navigation functionality like start/stop navigation, obtain route information etc.
 */
public class DriveNavigation {

    /**
     * Each MESSAGE_ value is a distinct single bit (4, 8, 16, 32, 64), so several can be OR-ed
     * into one int and tested with a mask. For example, motorways plus ferries gives 4 | 16 = 20.
     */
    public final static int MESSAGE_AVOID_MOTORWAYS_ENABLE = 4;		    // Motorways are enabled, for navigate
    public final static int MESSAGE_AVOID_TOLL_ROADS_ENABLE = 8;		// Toll road are enabled, for navigate
    public final static int MESSAGE_AVOID_FERRIES_ENABLE = 16;		    // Ferries are enabled, for navigate
    public final static int MESSAGE_ROUTE_ENABLE = 32;			        // Calculate route message for disabled categories
    public final static int MESSAGE_WAYPOINTS_DISTANT = 64;			    // Waypoints is too distant

    /**
     * ASK_DELETE_ROUTE is bit value 2, which does not overlap any MESSAGE_ bit.
     */
    public final static int ASK_DELETE_ROUTE = 2;

    /**
     * Holds only static members. The private constructor keeps the class from being instantiated.
     */
    private DriveNavigation() {

    }

    /**
     * Obtain current GPS information.
     *
     * @param satInfo Whether satellite information should be included in the result.
     * @param maxTime Maximum time to wait for the call.
     * @return Last actual gps position from controller.
     * @throws GpsException In case current GPS position information is invalid.
     */
    public static GpsPosition getActualGpsPosition(boolean satInfo, int maxTime) throws GpsException {
        return Api.nGetActualGpsPosition(satInfo, maxTime);
    }

    /**
     * Obtains current route info.
     *
     * @param maxTime Maximum time to wait for the call.
     * @return Actual route info, information about computed route.
     * @throws DriveException Raised in case of error while obtaining route info.
     */
    public static RouteInfo getRouteInfo(int maxTime) throws DriveException {
        return Api.nGetRouteInfo(maxTime);
    }

    /**
     * Starts route computation to the provided waypoint.
     *
     * @param location Waypoint to navigate to.
     * @param flags Navigation flags.
     * @param showApp Whether the application should be shown.
     * @param searchAddress Whether the address of the waypoint should be searched.
     * @param maxTime Maximum time to wait for the call.
     * @throws NavigationException Raised in case of provided parameters are not valid for navigation.
     */
    public static void startNavigation(WayPoint location, int flags, boolean showApp, boolean searchAddress, int maxTime) throws NavigationException {
        // location and flags are not checked here. Validation happens in the Api call, which
        // raises NavigationException.
        Api.nStartNavigation(location, flags, showApp, searchAddress, maxTime);
    }

    /**
     * Stops computed route navigation
     *
     * @param maxTime Maximum time to wait for the call.
     * @throws DriveException
     */
    public static void stopNavigation(int maxTime) throws DriveException {
        Api.nStopNavigation(maxTime);
    }

    /**
     * Start route computation to preferred address.
     *
     * @param strAddress Address to navigate to.
     * @param postal Whether the address is a postal address.
     * @param flags Navigation flags.
     * @param showApp Whether the application should be shown.
     * @param maxTime Maximum time to wait for the call.
     * @throws NavigationException Raised in case of provided parameters are not valid for navigation.
     */
    public static void navigateToAddress(String strAddress, boolean postal, int flags, boolean showApp, int maxTime) throws NavigationException {
        // The address string is forwarded as given. This method does no null or empty check.
        Api.nNavigateToAddress(strAddress, postal, flags, showApp, maxTime);
    }

    /**
     * Loads route from provided destination. It doesn't start navigation it just loads route for
     * navigation and visualization on map.
     *
     * @param routePath Fullpath and filename of already calculated and saved route.
     * @param maxTime Maximum time to wait for the call.
     * @throws DriveException Raised in case of invalid destination data.
     */
    public static void loadComputedRoute(String routePath, int maxTime) throws DriveException {
        // routePath must point to a route that was already calculated and saved, for example by
        // saveComputedRoute.
        Api.nLoadComputedRoute(routePath, maxTime);
    }

    /**
     * Saves current computed route to provided destination.
     *
     * @param routePath Fullpath and filename of already calculated route.
     * @param maxTime Maximum time to wait for the call.
     * @throws DriveException Raised in case of no computed route or user doesn't have permission to write to destination.
     */
    public static void saveComputedRoute(String routePath, int maxTime) throws DriveException {
        // Fails through the Api call when no route has been computed yet, so call this only after
        // startNavigation or loadComputedRoute.
        Api.nSaveComputedRoute(routePath, maxTime);
    }
}
