/*
 * Serializable holder for one session's login time and its counts of runs received, accepted,
 * refused and lost.
 */
package com.alterix.speed.rtprincesa;

import java.io.Serializable;

public class StatisticsInfo implements Serializable{

	private static final long serialVersionUID = 1L;
	String LoginTime = "";
	int RunsReceived = 0;
	int RunsAccepted = 0;
	int RunsRefused = 0;
	int RunsLost = 0;

	StatisticsInfo(){
		
	}
}
