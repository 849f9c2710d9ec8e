/*
 * Checks the DriveApi lifecycle from start to end. Starting Drive runs the callback's init hook
 * and then its run hook. A POI added while Drive runs can be listed by its category and deleted
 * again, and a location out of range is refused. After endApplication, Drive reports not running
 * and POI calls throw DriveException. Every call after startDrive passes 100 as its last argument.
 */
package com.brilabex.drive.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brilabex.drive.api.exception.DriveException;
import com.brilabex.drive.api.exception.InvalidLocationException;
import com.brilabex.drive.api.model.Poi;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

public class DriveApiTest {
    @Test
    public void driveStartedThroughApiKeepsPoisUntilEnded() throws Exception {
        // The anonymous callback appends to this list, so it must be final; the list records which
        // hooks ran and in what order.
        final ArrayList<String> calls = new ArrayList<String>();
        DriveApi.startDrive(new DriveCallback() {
            public void onInitApi() {
                calls.add("init");
            }

            public void onRunDrive() {
                calls.add("run");
            }

            public void onDriveEvent(int errorCode, String errorMessage) {
            }
        });
        // Both hooks must have run before startDrive returned, with init first.
        assertEquals(Arrays.asList("init", "run"), calls);
        assertTrue(DriveApi.isApplicationRunning(100));

        Poi poi = new Poi("Taxi", "Ponto da Sé", -4663400, -2355000);
        assertEquals("Ponto da Sé", DrivePoi.addPoi(poi, 100));
        // The comparison passes only if getPoiList returns a List holding exactly this one POI.
        assertEquals(Arrays.asList(poi), DrivePoi.getPoiList("Taxi", false, 100));
        try {
            // This location is expected to be refused, so reaching fail() means it was accepted.
            DrivePoi.addPoi(new Poi("Taxi", "Fora", 0, 9000001), 100);
            fail();
        } catch (InvalidLocationException e) {
        }
        DrivePoi.deletePoi(poi, 100);
        // After the delete, a listing with a null category must come back empty.
        assertTrue(DrivePoi.getPoiList(null, false, 100).isEmpty());

        DriveApi.endApplication(100);
        assertFalse(DriveApi.isApplicationRunning(100));
        // Once Drive has ended, the same listing must throw DriveException instead of returning an
        // empty list.
        try {
            DrivePoi.getPoiList(null, false, 100);
            fail();
        } catch (DriveException e) {
        }
    }
}
