/*
 * Flattens a decoded RunDataStorage into text and int fields, exposed through getter and setter
 * pairs. The copying constructor turns RunNumber into decimal text, turns each position pair into
 * a latitude,longitude string via Convlat and ConvLong, and turns the numeric RunStatus into fixed
 * text. The no-argument constructor leaves every field at its Java default, null or 0, so values
 * then come only from the setters or from code in the same package.
 */
package com.alterix.speed.rtprincesa;

public class RunDatabase {


	 long ShowPhoneTime;
	 int Code;
  	 String RunNumber;
  	 String RunType;
  	 String RunPayment;
  	 String Client;
  	 String Address;
  	 String AdditionalInfo;
  	 String ReceivedTime;
  	 String CollectedTime;
  	 String FinishedTime;
  	 /**
  	  * Each holds text of the form latitude,longitude, with both parts printed as Java doubles.
  	  */
  	 String ReceivedPosition;
  	 String CollectedPosition;
  	 String FinishedPosition;
  	 String RunStatus;
  	 int RunCallStatus;
  	 String Phone;
  	 int RunVersion;

 	 public RunDatabase()
 	 {

 	 }

 	 /**
 	  * String fields are shared by reference with the source. Only the composed Address is carried
 	  * over, not Street, Number or the other address parts.
 	  */
 	 public RunDatabase(RunDataStorage RunData)
 	 {
 		 this.Code = RunData.Code;
 		 this.RunNumber = String.valueOf(RunData.RunNumber);
 		 this.RunType = RunData.RunType;
 		 this.RunPayment = RunData.RunPayment;
 		 this.Client = RunData.Client;
 		 this.Address = RunData.Address;
 		 this.AdditionalInfo = RunData.AdditionalInfo;
 		 this.ReceivedTime = RunData.ReceivedTime;
 		 this.CollectedTime = RunData.CollectedTime;
 		 this.FinishedTime = RunData.FinishedTime;
 		 // An unset position {0, 0} becomes -0.0,0.0: Convlat divides 0.0 by a negative number and
 		 // gets negative zero, while ConvLong negates its result back to positive zero.
 		 this.ReceivedPosition = String.valueOf( Convlat(RunData.ReceivedPosition[0]) ) + "," +
 				 String.valueOf(ConvLong(RunData.ReceivedPosition[1]));
 		 this.CollectedPosition = String.valueOf( Convlat(RunData.CollectedPosition[0]) ) + "," +
 				 String.valueOf(ConvLong(RunData.CollectedPosition[1]));
 		 this.FinishedPosition = String.valueOf( Convlat(RunData.FinishedPosition[0]) ) + "," +
 				 String.valueOf(ConvLong(RunData.FinishedPosition[1]));

 		 // Any value outside the five RUN_ codes, including the -1 of a freshly built
 		 // RunDataStorage, gets the final fallback text.
 		 if (RunData.RunStatus ==    RunDataStorage.RUN_ACCEPTED) RunStatus = "ACEITA";
 		 else if (RunData.RunStatus ==    RunDataStorage.RUN_REJECTED) RunStatus = "RECUSADA";
 		 else if (RunData.RunStatus ==    RunDataStorage.RUN_TIMEOUT) RunStatus = "RECUSADA POR TIMEOUT";
 		 else if (RunData.RunStatus ==    RunDataStorage.RUN_ABORTED_BY_BS) RunStatus = "CANCELADA PELA CENTRAL";
		 else if (RunData.RunStatus ==    RunDataStorage.RUN_ABORTED_BY_CL) RunStatus = "CANCELADA PELO CLIENTE";
		 else RunStatus = "INDISPON\u00cdVEL";

 		 this.RunCallStatus = RunData.RunCallStatus;
 		 this.RunVersion = RunData.RunVersion;
 		 this.ShowPhoneTime = RunData.ShowPhoneTime;
 		 this.Phone = RunData.Phone;
 	}


 	public int getCode()

 	{
 	     return this.Code;
 	}

 	public void setCode(int code)
 	{
 	     this.Code = code;
 	}

 	public String getRunNumber()

 	{
 	     return this.RunNumber;
 	}

 	public void setRunNumber(String RunNumber)
 	{
 	     this.RunNumber = RunNumber;
 	}


 	public String getRunType()

 	{
 	     return this.RunType;
 	}

 	public void setRunType(String RunType)
 	{
 	     this.RunType = RunType;
 	}

 	public String getRunPayment()

 	{
 	     return this.RunPayment;
 	}

 	public void setRunPayment(String RunPayment)
 	{
 	     this.RunPayment = RunPayment;
 	}

 	public String getRunClient()

 	{
 	     return this.Client;
 	}

 	public void setRunClient(String client)
 	{
 	     this.Client = client;
 	}

 	public String getRunAddress()

 	{
 	     return this.Address;
 	}

 	public void setRunAddress(String Address)
 	{
 	     this.Address = Address;
 	}

 	public String getRunAddData()

 	{
 	     return this.AdditionalInfo;
 	}

 	public void setRunAddData(String AddData)
 	{
 	     this.AdditionalInfo = AddData;
 	}

 	public String getRunRecTime()

 	{
 	     return this.ReceivedTime;
 	}

 	public void setRunRecTime(String RecTime)
 	{
 	     this.ReceivedTime = RecTime;
 	}

 	public String getRunColTime()

 	{
 	     return this.CollectedTime;
 	}

 	public void setRunColTime(String ColTime)
 	{
 	     this.CollectedTime = ColTime;
 	}

 	public String getRunFinishedTime()

 	{
 	     return this.FinishedTime;
 	}

 	public void setRunFinishedTime(String FinishedTime)
 	{
 	     this.FinishedTime = FinishedTime;
 	}

 	public String getRunRecPos()

 	{
 	     return this.ReceivedPosition;
 	}

 	public void setRunRecPos(String recPos)
 	{
 	     this.ReceivedPosition = recPos;
 	}


 	public String getRunColPos()

 	{
 	     return this.CollectedPosition;
 	}

 	public void setRunColPos(String ColPos)
 	{
 	     this.CollectedPosition = ColPos;
 	}

 	public String getRunFinishedPos()

 	{
 	     return this.FinishedPosition;
 	}

 	public void setRunFinishedPos(String FinishedPos)
 	{
 	     this.FinishedPosition = FinishedPos;
 	}


  	public String getRunStatus()

 	{
 	     return this.RunStatus;
 	}

 	public void setRunStatus(String Status)
 	{
 	     this.RunStatus = Status;
 	}

 	public int getRunCallStatus()

 	{
 	     return this.RunCallStatus;
 	}

 	public void setRunCallStatus(int status)
 	{
 	     this.RunCallStatus = status;
 	}

 	public int getRunVersion()

 	{
 	     return this.RunVersion;
 	}

 	public void setRunVersion(int version)
 	{
 	     this.RunVersion = version;
 	}

 	public long getRunShowPhoneTime()

 	{
 	     return this.ShowPhoneTime;
 	}

 	public void setRunShowPhoneTime(long time)
 	{
 	     this.ShowPhoneTime = time;
 	}

 	public String getRunPhone()

 	{
 	     return this.Phone;
 	}

 	public void setRunPhone(String phone)
 	{
 	     this.Phone = phone;
 	}


 	/**
 	 * Reassembles the low 32 bits of position as a signed int, ignoring higher bits, then clears
 	 * the sign bit and scales by 90 over 2^31. The divisor evaluates to -2147483648, because the
 	 * cast yields Integer.MIN_VALUE and negating it in int gives the same value, so results lie in
 	 * (-90, 0]; for example, 0x40000000 gives -45.0.
 	 */
 	public double Convlat(long position)

 	{
 		int AuxLat = 0;

 		// rebuild the 32-bit value byte by byte, most significant first
 		AuxLat = (int)(position >> 24 & 0xFF);
 		AuxLat = AuxLat << 8;
 		AuxLat = (AuxLat + (int)(position >> 16 & 0xFF)) << 8;
 		AuxLat = (AuxLat + (int)(position >> 8 & 0xFF)) << 8;
 		AuxLat = AuxLat + (int)(position & 0xFF);

 		return ((AuxLat & 0x7FFFFFFF) * 90.0) / (-(int)2147483648L);

 	}

 	/**
 	 * Same reassembly, but the sign bit is kept, so the int spans its full signed range. Dividing
 	 * by -2^31 and by 2, then negating, works out to int × 180 / 2^31, a value in [-180, 180); for
 	 * example, 0x40000000 gives 90.0 and 0xC0000000 gives -90.0.
 	 */
 	public double ConvLong(long position)

 	{
 		int AuxLong = 0;

 		AuxLong = (int)(position >> 24 & 0xFF);
 		AuxLong = AuxLong << 8;
 		AuxLong = (AuxLong + (int)(position >> 16 & 0xFF)) << 8;
 		AuxLong = (AuxLong + (int)(position >> 8 & 0xFF)) << 8;
 		AuxLong = AuxLong + (int)(position & 0xFF);

 		return -((AuxLong * 360.0) / (-(int)2147483648L) / 2);

 	}

}
