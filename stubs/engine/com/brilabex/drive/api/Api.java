// Stand-in for the native navigation engine's API (native calls of the real product, which can't
// be had). It keeps what it is handed, so calls round-trip; calls made while Drive is not running
// throw DriveException, as they would with no engine there.
package com.brilabex.drive.api;

import android.os.Build;

import com.brilabex.drive.BrilabexMain;
import com.brilabex.drive.Sound;
import com.brilabex.drive.api.exception.DriveException;
import com.brilabex.drive.api.exception.GpsException;
import com.brilabex.drive.api.exception.InvalidLocationException;
import com.brilabex.drive.api.exception.NavigationException;
import com.brilabex.drive.api.model.DriveVersion;
import com.brilabex.drive.api.model.GpsPosition;
import com.brilabex.drive.api.model.HistoryRecord;
import com.brilabex.drive.api.model.MapVersion;
import com.brilabex.drive.api.model.Options;
import com.brilabex.drive.api.model.Poi;
import com.brilabex.drive.api.model.PoiCategory;
import com.brilabex.drive.api.model.Position;
import com.brilabex.drive.api.model.RouteInfo;
import com.brilabex.drive.api.model.RouteInstruction;
import com.brilabex.drive.api.model.WayPoint;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.UUID;

public final class Api {
    private static final String NOT_RUNNING = "Drive is not running";
    private static final int SAMPLE_RATE = 16000;

    // Drive started through DriveApi and still running
    public static volatile boolean sApi;
    public static volatile boolean sRunning;
    public static boolean sForeground;
    public static Object sDestination;
    public static Options sOptions = new Options();
    public static int[] sAppRectangle;
    public static ArrayList<String> sMessages = new ArrayList<String>();
    public static int sOpenDialogs;
    public static int sMenu, sSubMenu;
    public static HashMap<String, Boolean> sPoiVisible = new HashMap<String, Boolean>();
    public static String sHighlightedPoi;
    public static String sTrip;
    public static ArrayList<String> sTripEvents = new ArrayList<String>();
    public static byte[] sLastSpeech;

    private static final ArrayList<Poi> sPois = new ArrayList<Poi>();
    private static final ArrayList<PoiCategory> sCategories = new ArrayList<PoiCategory>();
    private static final ArrayList<HistoryRecord> sHistory = new ArrayList<HistoryRecord>();

    private Api() {
    }

    private static void check() throws DriveException {
        if (!sRunning) throw new DriveException(NOT_RUNNING);
    }

    private static void show(boolean showApp) {
        if (showApp) sForeground = true;
    }

    static void startDrive(DriveCallback callback) {
        callback.onInitApi();
        sRunning = true;
        sApi = true;
        sForeground = true;
        callback.onRunDrive();
    }

    static int nInitApi(String libPath, boolean runDrive) {
        if (runDrive) {
            sRunning = true;
            sApi = true;
        }
        return 0;
    }

    static int nCloseApi() {
        sRunning = false;
        sApi = false;
        return 0;
    }

    static boolean nIsApplicationRunning(int timeout) {
        return sRunning;
    }

    // Stops Drive and the engine loop running in BrilabexMain, if any
    static void nEndApplication(int timeout) throws DriveException {
        check();
        sRunning = false;
        sApi = false;
        sForeground = false;
        sDestination = null;
        if (BrilabexMain.sRunning != null) BrilabexMain.sRunning.Quit();
    }

    static void nBringApplicationToForeground(int timeout) throws DriveException {
        check();
        sForeground = true;
    }

    static void nBringApplicationToBackground(int timeout) throws DriveException {
        check();
        sForeground = false;
    }

    static String nGetUniqueDeviceId(int timeout) throws DriveException {
        check();
        return UUID.nameUUIDFromBytes(Build.FINGERPRINT.getBytes()).toString();
    }

    static boolean nIsApplicationInForeground(int timeout) throws DriveException {
        check();
        return sForeground;
    }

    static MapVersion nGetMapVersion(int timeout) throws DriveException {
        check();
        return new MapVersion();
    }

    static DriveVersion nGetApplicationVersion(int timeout) throws DriveException {
        check();
        return new DriveVersion();
    }

    // Returns the number of dialogs open
    static int nShowMessage(String message, int buttonVariant, boolean waitForFeedback, boolean showApp, int timeout) throws DriveException {
        check();
        show(showApp);
        sMessages.add(message);
        return ++sOpenDialogs;
    }

    static void nFlashMessage(String message, boolean showApp, int timeout) throws DriveException {
        check();
        show(showApp);
        sMessages.add(message);
    }

    static int nErrorReport(int timeout) throws DriveException {
        check();
        return ++sOpenDialogs;
    }

    static void nCloseDialogs(int timeout) throws DriveException {
        check();
        sOpenDialogs = 0;
    }

    static void nAddStopOffPointToHistory(HistoryRecord historyRecord, int timeout) throws DriveException {
        check();
        sHistory.add(historyRecord);
    }

    static HistoryRecord[] nGetHistoryList(boolean searchAddress, int timeout) throws DriveException {
        check();
        return sHistory.toArray(new HistoryRecord[0]);
    }

    // No map is loaded, so no limit is known
    static int nGetCurrentSpeedLimit(int timeout) throws DriveException {
        check();
        return 0;
    }

    static RouteInstruction nGetNextInstruction(int timeout) throws DriveException {
        route();
        return new RouteInstruction();
    }

    static void nOnMenuCommand(int menuId, int subMenuId, boolean showApp, int maxTime) throws DriveException {
        check();
        show(showApp);
        sMenu = menuId;
        sSubMenu = subMenuId;
    }

    // The last fix handed to the engine (longitude, latitude first)
    static GpsPosition nGetActualGpsPosition(boolean satInfo, int maxTime) throws GpsException {
        if (!sRunning || BrilabexMain.sGpsData == null) throw new GpsException(sRunning ? "No GPS fix" : NOT_RUNNING);
        String[] f = BrilabexMain.sGpsData.split(",");
        return new GpsPosition(Double.parseDouble(f[0]), Double.parseDouble(f[1]));
    }

    private static void route() throws DriveException {
        check();
        if (sDestination == null) throw new DriveException("No route");
    }

    static RouteInfo nGetRouteInfo(int maxTime) throws DriveException {
        route();
        return new RouteInfo();
    }

    static void nStartNavigation(WayPoint location, int flags, boolean showApp, boolean searchAddress, int maxTime) throws NavigationException {
        if (!sRunning || location == null) throw new NavigationException(sRunning ? "No destination" : NOT_RUNNING);
        show(showApp);
        sDestination = location;
    }

    static void nStopNavigation(int maxTime) throws DriveException {
        check();
        sDestination = null;
    }

    static void nNavigateToAddress(String strAddress, boolean postal, int flags, boolean showApp, int maxTime) throws NavigationException {
        if (!sRunning || strAddress == null || strAddress.length() == 0) throw new NavigationException(sRunning ? "Address not found" : NOT_RUNNING);
        show(showApp);
        sDestination = strAddress;
    }

    // A saved route holds its destination's text
    static void nLoadComputedRoute(String routePath, int maxTime) throws DriveException {
        check();
        try {
            sDestination = new String(Files.readAllBytes(new File(routePath).toPath()), "UTF-8");
        } catch (IOException e) {
            throw new DriveException(e.toString());
        }
    }

    static void nSaveComputedRoute(String routePath, int maxTime) throws DriveException {
        route();
        try {
            FileWriter w = new FileWriter(routePath);
            w.write(sDestination.toString());
            w.close();
        } catch (IOException e) {
            throw new DriveException(e.toString());
        }
    }

    static Options nChangeApplicationOptions(Options changeOption, int maxTime) throws DriveException {
        check();
        sOptions = changeOption;
        return sOptions;
    }

    static void nSetDefaultValues(int maxTime) throws DriveException {
        check();
        sOptions = new Options();
    }

    static void nChangeAppRectangle(int left, int top, int width, int height, int maxTime) throws DriveException {
        check();
        sAppRectangle = new int[] { left, top, width, height };
    }

    // x and y are degrees times 100000
    private static void location(int x, int y) throws InvalidLocationException {
        if (!sRunning) throw new InvalidLocationException(NOT_RUNNING);
        if (Math.abs(x) > 18000000 || Math.abs(y) > 9000000) throw new InvalidLocationException("Invalid location " + x + "," + y);
    }

    static String nAddPoi(Poi poi, int maxTime) throws InvalidLocationException {
        location(poi.x, poi.y);
        sPois.add(poi);
        return poi.name;
    }

    static String nDeletePoi(Poi poi, int maxTime) throws InvalidLocationException {
        location(poi.x, poi.y);
        for (Poi p : sPois) {
            if (p.x == poi.x && p.y == poi.y && p.name.equals(poi.name) && p.category.equals(poi.category)) {
                sPois.remove(p);
                return p.name;
            }
        }
        throw new InvalidLocationException("No POI at " + poi.x + "," + poi.y);
    }

    static void nAddPoiCategory(String category, String bitmapPath, String isoCode, int maxTime) throws DriveException {
        check();
        sCategories.add(new PoiCategory(category, bitmapPath, isoCode));
    }

    static void nDeletePoiCategory(String category, String isoCode, int maxTime) throws DriveException {
        check();
        for (PoiCategory c : sCategories) {
            if (c.name.equals(category) && c.isoCode.equals(isoCode)) {
                sCategories.remove(c);
                return;
            }
        }
    }

    static void nMakeUserPoiVisible(int categoryId, String category, boolean show, int maxTime) throws DriveException {
        check();
        sPoiVisible.put(category, show);
    }

    // A null category lists every POI
    static Poi[] nGetPoiList(String category, boolean searchAddress, int maxTime) throws DriveException {
        check();
        ArrayList<Poi> res = new ArrayList<Poi>();
        for (Poi p : sPois) {
            if (category == null || category.equals(p.category)) res.add(p);
        }
        return res.toArray(new Poi[0]);
    }

    static Poi nFindNearbyPoi(int categoryNumber, String category, int x, int y, int maxTime) throws DriveException {
        Poi[] res = nFindNearbyPoi2(categoryNumber, category, x, y, maxTime);
        return res.length > 0 ? res[0] : null;
    }

    // The category's POIs, nearest first
    static Poi[] nFindNearbyPoi2(int categoryNumber, String category, final int x, final int y, int maxTime) throws DriveException {
        Poi[] res = nGetPoiList(category, false, maxTime);
        Arrays.sort(res, new Comparator<Poi>() {
            public int compare(Poi a, Poi b) {
                return Double.compare(Math.hypot(a.x - x, a.y - y), Math.hypot(b.x - x, b.y - y));
            }
        });
        return res;
    }

    static PoiCategory[] nGetPoiCategoryList(int maxTime) throws DriveException {
        check();
        return sCategories.toArray(new PoiCategory[0]);
    }

    // The category of that name takes the given settings
    static PoiCategory nSetPoiWarning(PoiCategory poiCategory, int maxTime) throws DriveException {
        check();
        for (int i = 0; i < sCategories.size(); i++) {
            if (sCategories.get(i).name.equals(poiCategory.name)) sCategories.set(i, poiCategory);
        }
        return poiCategory;
    }

    static void nHighlightPoi(String category, String name, String sound, Position pos, int maxTime) throws DriveException {
        check();
        sHighlightedPoi = name;
    }

    static void nTripStart(String name, int dataMode, int maxTime) throws DriveException {
        check();
        sTrip = name;
        sTripEvents.clear();
    }

    static void nTripAddUserEvent(String name, int id, int maxTime) throws DriveException {
        check();
        if (sTrip == null) throw new DriveException("No trip started");
        sTripEvents.add(id + " " + name);
    }

    static void nTripEnd(int maxTime) throws DriveException {
        check();
        sTrip = null;
    }

    // Speaks the text as 16-bit PCM through Sound: a 60 ms tone per character, its pitch from the
    // character, silence for blanks
    static void nPlaySoundTTS(String text, int maxTime) throws DriveException {
        check();
        int n = SAMPLE_RATE * 60 / 1000;
        byte[] pcm = new byte[text.length() * n * 2];
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            double freq = Character.isWhitespace(c) ? 0 : 300 + (c % 32) * 25;
            for (int s = 0; s < n; s++) {
                short v = (short) (Math.sin(2 * Math.PI * freq * s / SAMPLE_RATE) * 8000);
                pcm[(i * n + s) * 2] = (byte) v;
                pcm[(i * n + s) * 2 + 1] = (byte) (v >> 8);
            }
        }
        sLastSpeech = pcm;
        Sound sound = new Sound();
        sound.Init(SAMPLE_RATE, 1);
        sound.Play();
        sound.Write(pcm, pcm.length);
        sound.Stop();
    }
}
