/*
 * Holds one pending item as a zone number and a name, starting at 0 and an empty string, and can
 * be serialized.
 */
package com.alterix.speed.rtprincesa;

import java.io.Serializable;

public class PendencyData implements Serializable {

	  private static final long serialVersionUID = 10L;
	  public int PendZoneNbr = 0;
	  public String PendName = new String();
	  
	  public PendencyData()
	  {
		  PendName = "";   
	  }
}
