/*
 * Holds the run settings with their defaults, and two groups of bit flags: how positions are sent
 * (LocType) and in which states (WhenToLoc). checkLocType tests whether a configuration value has
 * any of the given flag bits set.
 */
package com.alterix.speed.rtprincesa;

/**
 * Configuration Parameter for activity_run.<br>
 * This class holds the configuration variables of the application.<br>
 */
public class ConfigParam {

	public static final int DEFAULT_SEND_POSITION_SCALE_FACTOR = 10;
	public static final int DEFAULT_SEND_POSITION_DISTANCE = 200;
	public static final int DEFAULT_DEREG_DISTANCE = 250;
	public static final int DEFAULT_SEND_POSITION_TIME = 10;
	public static final int DEFAULT_TIME_TO_SHOW_PHONE = 5;
	public static final int DEFAULT_TIME_TO_BOARD = 5;
	public static final int DEFAULT_TIME_TO_ARRIVE = 10;
	/**
	 * LocType values; LOC_BY_BOTH is LOC_BY_DISTANCE | LOC_BY_TIME, and LOC_MANUAL has no bits.
	 */
	public static final int LOC_MANUAL = 0x0;
	public static final int LOC_BY_DISTANCE = 0x1;
	public static final int LOC_BY_TIME = 0x2;
	public static final int LOC_BY_BOTH = 0x3;
	/**
	 * WhenToLoc flags, one bit each; LOC_ALWAYS is 1 | 2 | 4 | 8.
	 */
	public static final int LOC_FREE = 0x1;
	public static final int LOC_BUSY = 0x2;
	public static final int LOC_FREE_OR_BUSY = 0x3;
	public static final int LOC_REGISTERED = 0x4;
	public static final int LOC_OFFLINE = 0x8;
	public static final int LOC_ALWAYS = 0xf;
	public static final int LOC_DEFAULT = LOC_BY_BOTH;

	public int TimeToBoard = 0;
	public int TimeToArrive = 0;
	public int TimeToShowPhone = 0;
	public int LocType = LOC_DEFAULT;
	public int MaxLocDistance = DEFAULT_SEND_POSITION_DISTANCE;
	public int MaxDeregDistance = DEFAULT_DEREG_DISTANCE;
	public int MaxLocTime = DEFAULT_SEND_POSITION_TIME;
	public int WhenToLoc = LOC_FREE_OR_BUSY;

	public int ScaleFactor = DEFAULT_SEND_POSITION_SCALE_FACTOR;

	/**
	 * Replaces the 0 values set by the field initializers with the default times.
	 */
	public ConfigParam() {

		TimeToBoard = DEFAULT_TIME_TO_BOARD;
		TimeToArrive = DEFAULT_TIME_TO_ARRIVE;
		TimeToShowPhone = DEFAULT_TIME_TO_SHOW_PHONE;

	}

	/**
	 * @param LocConf current configuration flags
	 * @param LocTypeCheck flags to check
	 * @return true if any of the checked flags is set
	 */
	public boolean checkLocType(int LocConf, int LocTypeCheck) {
		boolean result = false;

		// For example, checkLocType(LOC_BY_BOTH, LOC_BY_TIME) gives 3 & 2 = 2, so true; checking
		// LOC_MANUAL (0) always gives false.
		if ((LocConf & LocTypeCheck) > 0) result = true;

		return result;
	}

}
