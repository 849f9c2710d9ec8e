/*
 * Frames a byte-oriented command protocol carried over a BlueThread link. ProtocolParser takes one
 * byte at a time and assembles frames made of a command byte, a two-byte big-endian length and a
 * payload. Each complete frame goes to the Handler as message 4, with arg1 = length, arg2 =
 * command and obj = a copy of the receive buffer. The send methods build outgoing frames in the
 * same layout, packing values as big-endian fields, and they write only when a BlueThread is
 * present. ExtractPendencies and ExtractMessageInfo decode received payloads. ExtractMessageInfo
 * reads the shared Command field, so it must run before the parser takes the next frame's first
 * byte.
 */
package com.alterix.speed.rtprincesa;

import android.content.Context;
import android.os.Handler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class SpeedProtocol {
	
	/**
	 * Parser states. They advance with ProtocolState++, so their values must stay consecutive in
	 * this order.
	 */
	public static final int STATE_COMMAND		= 0;
	public static final int STATE_LEN1			= 1;
	public static final int STATE_LEN2			= 2;
	public static final int STATE_DATA			= 3;
	
	/**
	 * Command byte values, placed in the first byte of a frame.
	 */
	public static final int SLEEP				= 0x10;
	public static final int WAKE_UP			= 0x0f;
	public static final int POINT_ACK			= 0x15;
	public static final int CAD_ACK			= 0x14;
	public static final int CAR_ACK			= 0x16;
	public static final int LOC_REP			= 0x07;
	public static final int REQ_LOC			= 0x12;
	public static final int LOC_REPLY			= 0x13;
	public static final int CAD_DEF_REP		= 0x18;
	public static final int POINT_CHK			= 0x0d;
	public static final int CAR_CHK			= 0x0e;
	public static final int LOGIN				= 0x31;
	public static final int LOGOUT				= 0x50;
	public static final int SEND_RUN			= 0x04;
	public static final int SEND_AC			= 0x0b;
	public static final int SEND_AE			= 0x0c;
	public static final int RUN_ACK  			= 0x05;
	public static final int RUN_NACK 			= 0x06;
	public static final int PENDENCY			= 0x2a;
	public static final int PENDENCY_ACK		= 0x2c;
	public static final int REQ_PENDENCY		= 0x2b;
	public static final int REP_STATUS			= 0x2f;
	public static final int REQ_STATUS 		= 0x2e;
	public static final int STATUS_ACK 		= 0x30;
	public static final int MSG                = 0xaa;
	public static final int UNCONF_MSG         = 0xba;
	public static final int MSG_ACK			= 0xaf;
	public static final int CONFIG				= 0x26;
	public static final int CONFIG_ACK			= 0x2d;
	public static final int CODE_MSG			= 0x24;
	public static final int ABORT_ACK			= 0x1d;
	public static final int RUN_ABORT			= 0x1e;
	public static final int REQ_CAD_DEF		= 0x0a;
	public static final int BUSY_CMD			= 0x19;
	public static final int CANT_ACCEPT		= 0x43;
	public static final int CANT_ACCEPT_ACK	= 0x44;

	public static final int QUIT_CAD			= 0x09;
	public static final int REQ_CAD			= 0x08;
	
	public static final int NACK          		= 0xff;
	public static final int ACK          		= 0x7f;

	   
	/**
	 * Size of the receive buffer and the largest payload length the parser accepts; frames that
	 * declare more are dropped.
	 */
	public static final int MAX_DATA_BUFFER_LENGTH	= 1024;   
    
	/**
	 * Reason codes, such as the value passed to sendCantAccept.
	 */
	public static final int ALREADY_IN_RUN 				= 1;
    public static final int ALREADY_OCCUPED	 			= 2;
    public static final int CAR_OFFLINE 				= 3;
    public static final int ALREADY_DOING_THAT 			= 4;
    public static final int DATA_MSG                    = 0x60;
    
    /**
     * Reason values for sendQuitCad, sent as its last payload byte.
     */
    public static final int QUIT_CAD_BY_DISTANCE    	= 1;
    public static final int QUIT_CAD_BY_SPEED    		= 2;
    
	public static final int MAX_PEND_NBR				= 9;
	
	public long RunToNack = 0;
	
	public long Latitude, Longitude;
	public int Velocidade, Accuracy;
	/**
	 * Current parser state, one of the STATE_ constants; it is also reset to STATE_COMMAND by the
	 * inactivity timer.
	 */
	public int ProtocolState = 0;
	/**
	 * Inactivity timer, replaced on every byte fed to ProtocolParser.
	 */
	Timer ct;
	public int Command;
	public int Length;
	/**
	 * Receive buffer, reused across frames; only the first Length bytes belong to the current
	 * frame.
	 */
	public byte[] Data;
	public int DataIndex;
	public Handler mHandler; 
	public BlueThread mBtThread;
	public ConfigParam Config;
	/**
	 * Fixed slots filled by ExtractPendencies; only the first NumberOfPendencies entries hold
	 * current data.
	 */
	public PendencyData[] PendData = new PendencyData[MAX_PEND_NBR];
	public int NumberOfPendencies = 0;
	public int CadPoint = 0;
	public int CadPointDef = 0;
	public int[] CarpointDefArray = new int[5];
	public long CodeMsgToSend = 0;
	public long AddDataMsgToSend = 0;
	public String MsgUncoded = "";
	public int PagPoint = 0;
	public long CantAcceptRun = 0;
	public int CantAcceptReason = 0;
	public int QuitCadReason;
	
    
	/**
	 * The Context argument is not stored. All pendency slots are created here, so later code can
	 * write into PendData entries without null checks.
	 */
	public SpeedProtocol(Context context, BlueThread BtThread, Handler handler)
	{
        ProtocolState = STATE_COMMAND;
        Command = STATE_COMMAND; 
        Length = 0;       
        Data = new byte[MAX_DATA_BUFFER_LENGTH];
        for (int i = 0; i < MAX_DATA_BUFFER_LENGTH; i++)
        {
            Data[i] = 0;
        }
        DataIndex = 0;
        mHandler = handler;
        mBtThread = BtThread;
        Config = new ConfigParam();
        for (int i = 0; i < MAX_PEND_NBR; i++)
        {
        	PendData[i] = new PendencyData();
        }
	}
	
	/**
	 * Feeds one received byte into the frame state machine. For example, the bytes 0x05 0x00 0x04
	 * followed by four data bytes produce one Handler message with command 5 and length 4.
	 */
	public void ProtocolParser(int data_byte)
	{
		// Each byte restarts the one-second timeout, so a partial frame is abandoned only after
		// the link has been silent.
		if (ct != null)
		{
			ct.cancel();
		}
		// Reset the parser if no further byte arrives within a second
		ct = new Timer();
		// The reset runs on the Timer's own thread, not the caller's.
		ct.schedule(new TimerTask() 
		{
			@Override
			public void run()
			{
				ProtocolState = STATE_COMMAND;
				Length = 0;
			}
		}, 1000);
		switch (ProtocolState)
		{
    		case STATE_COMMAND :
    			Command = data_byte;
    			Length = 0;
    			ProtocolState++;
    			break;
    		case STATE_LEN1 :
    			// High byte of the length. The bytes 0x01 then 0x02 give (1 << 8) + 2 = 258.
    			Length = (data_byte & 0x0ff);
    			Length = Length << 8;
    			ProtocolState++;
    			break;
    		case STATE_LEN2 :
    			Length += (data_byte & 0x0ff);
    			ProtocolState++;
    			DataIndex = 0;
    			// A length over 1024 would overrun Data, so the frame is discarded and parsing
    			// restarts at the next byte.
    			if (Length > Data.length)
    			{
    				ProtocolState = STATE_COMMAND;
    				Length = 0;
    			}
    			else if (Length == 0)
    			{ 
    				mHandler.obtainMessage
	    			(4, Length, Command, Data.clone()).sendToTarget(); 
    				ProtocolState = STATE_COMMAND;
    			}
    			break;	
    		case STATE_DATA :
    			// DataIndex was zeroed in STATE_LEN2, and Length is at most Data.length, so this
    			// index stays in range.
    			Data[DataIndex] = (byte) data_byte;
    			DataIndex++;
    			if (DataIndex == Length)
    			{ 
    				mHandler.obtainMessage
    				(4, Length, Command, Data.clone()).sendToTarget(); 
    				ProtocolState = STATE_COMMAND;
    			}
    			break;	
    	}
    }
	
	/**
	 * Sends a 7-byte frame: the command, a length of 4, then the run number. For example,
	 * 0x12345678 is sent as 12 34 56 78.
	 */
	public void sendRunAck(long RunNumber)
	{
		byte[] Data = new byte[8];
		for (int i = 0; i < 8; i++)
		{
			Data[i] = 0;
		}
		Data[0] = RUN_ACK;
		Data[1] = 0; 
		Data[2] = 4;
		// The byte casts keep only the low 32 bits of the long.
		Data[3] = (byte) (RunNumber >> 24);
		Data[4] = (byte) (RunNumber >> 16);
		Data[5] = (byte) (RunNumber >> 8);
		Data[6] = (byte) (RunNumber >> 0);
		if (mBtThread != null) mBtThread.write(Data, 0, 7); 		
	}
	
	public void sendRunNack(long RunNumber)
	{
		byte[] Data = new byte[8];
		for (int i = 0; i < 8; i++)
		{
			Data[i] = 0;
		}
		Data[0] = RUN_NACK;
		Data[1] = 0; 
		Data[2] = 4;
		Data[3] = (byte) (RunNumber >> 24);
		Data[4] = (byte) (RunNumber >> 16);
		Data[5] = (byte) (RunNumber >> 8);
		Data[6] = (byte) (RunNumber >> 0);
		if (mBtThread != null) mBtThread.write(Data, 0, 7); 		
	}
	
	public void sendMsgAck(long MsgNumber)
	{
		byte[] Data = new byte[8];
		for (int i = 0; i < 8; i++)
		{
			Data[i] = 0;
		}
		Data[0] = (byte) MSG_ACK;
		Data[1] = 0; 
		Data[2] = 4;
		Data[3] = (byte) (MsgNumber >> 24);
		Data[4] = (byte) (MsgNumber >> 16);
		Data[5] = (byte) (MsgNumber >> 8);
		Data[6] = (byte) (MsgNumber >> 0);
		if (mBtThread != null) mBtThread.write(Data, 0, 7); 		
	}
	
	/**
	 * Payload of 5 bytes: the run number, then a one-byte reason such as ALREADY_IN_RUN.
	 */
	public void sendCantAccept(long RunNumber, int Reason)
	{
		byte[] Data = new byte[8];
		for (int i = 0; i < 8; i++)
		{
			Data[i] = 0;
		}
		Data[0] = (byte) CANT_ACCEPT;
		Data[1] = 0; 
		Data[2] = 5;
		Data[3] = (byte) (RunNumber >> 24);
		Data[4] = (byte) (RunNumber >> 16);
		Data[5] = (byte) (RunNumber >> 8);
		Data[6] = (byte) (RunNumber >> 0);
		Data[7] = (byte) Reason;
		if (mBtThread != null) mBtThread.write(Data, 0, 8); 		
	}
	
	/**
	 * Payload of 8 bytes: latitude, then longitude, each as a big-endian 32-bit value.
	 * sendCadPoint, sendGoBusy, sendGoOffline and sendLocation use the same layout with a
	 * different command.
	 */
	public void sendGoOnline(long Lat, long Longi)
	{
		byte[] Data = new byte[12];
		for (int i = 0; i < 12; i++)
		{
			Data[i] = 0;
		}
		Data[0] = WAKE_UP;
		Data[1] = 0; 
		Data[2] = 8;
		Data[3] = (byte) (Lat >> 24);
		Data[4] = (byte) (Lat >> 16);
		Data[5] = (byte) (Lat >> 8);
		Data[6] = (byte) (Lat >> 0);
		Data[7] = (byte) (Longi >> 24);
		Data[8] = (byte) (Longi >> 16);
		Data[9] = (byte) (Longi >> 8);
		Data[10] = (byte) (Longi >> 0);
		if (mBtThread != null) mBtThread.write(Data, 0, 11); 		
	}
	
	public void sendCadPoint(long Lat, long Longi)
	{
		byte[] Data = new byte[12];
		for (int i = 0; i < 12; i++)
		{
			Data[i] = 0;
		}
		Data[0] = REQ_CAD;
		Data[1] = 0; 
		Data[2] = 8;
		Data[3] = (byte) (Lat >> 24);
		Data[4] = (byte) (Lat >> 16);
		Data[5] = (byte) (Lat >> 8);
		Data[6] = (byte) (Lat >> 0);
		Data[7] = (byte) (Longi >> 24);
		Data[8] = (byte) (Longi >> 16);
		Data[9] = (byte) (Longi >> 8);
		Data[10] = (byte) (Longi >> 0);
		if (mBtThread != null) mBtThread.write(Data, 0, 11); 		
	}
	
	public void sendGoBusy(long Lat, long Longi)
	{
		byte[] Data = new byte[12];
		for (int i = 0; i < 12; i++)
		{
			Data[i] = 0;
		}
		Data[0] = BUSY_CMD;
		Data[1] = 0; 
		Data[2] = 8;
		Data[3] = (byte) (Lat >> 24);
		Data[4] = (byte) (Lat >> 16);
		Data[5] = (byte) (Lat >> 8);
		Data[6] = (byte) (Lat >> 0);
		Data[7] = (byte) (Longi >> 24);
		Data[8] = (byte) (Longi >> 16);
		Data[9] = (byte) (Longi >> 8);
		Data[10] = (byte) (Longi >> 0);
		if (mBtThread != null) mBtThread.write(Data, 0, 11); 		
	}
	
	public void sendGoOffline(long Lat, long Longi)
	{
		byte[] Data = new byte[12];
		for (int i = 0; i < 12; i++)
		{
			Data[i] = 0;
		}
		Data[0] = SLEEP;
		Data[1] = 0; 
		Data[2] = 8;
		Data[3] = (byte) (Lat >> 24);
		Data[4] = (byte) (Lat >> 16);
		Data[5] = (byte) (Lat >> 8);
		Data[6] = (byte) (Lat >> 0);
		Data[7] = (byte) (Longi >> 24);
		Data[8] = (byte) (Longi >> 16);
		Data[9] = (byte) (Longi >> 8);
		Data[10] = (byte) (Longi >> 0);
		if (mBtThread != null) mBtThread.write(Data, 0, 11); 		
	}
	
	/**
	 * Payload of 2 bytes holding the point as a 16-bit value. For example, 300 is sent as 0x01
	 * 0x2C; higher bits are dropped.
	 */
	public void sendCadDefReply(int point)
	{
		byte[] Data = new byte[12];
		for (int i = 0; i < 12; i++)
		{
			Data[i] = 0;
		}
		Data[0] = CAD_DEF_REP;
		Data[1] = 0; 
		Data[2] = 2;
		Data[3] = (byte) (point >> 8);
		Data[4] = (byte) (point);
		if (mBtThread != null) mBtThread.write(Data, 0, 5); 		
	}
	
	/**
	 * Payload of 12 bytes: the run number, latitude and longitude, each 32-bit. The frame is 15
	 * bytes written from a 16-byte array.
	 */
	public void sendAC(long RunNumber, long Lat, long Longi)
	{
		byte[] Data = new byte[16];
		for (int i = 0; i < 12; i++)
		{
			Data[i] = 0;
		}
		Data[0] = SEND_AC;
		Data[1] = 0; 
		Data[2] = 12;
		Data[3] = (byte) (RunNumber >> 24);
		Data[4] = (byte) (RunNumber >> 16);
		Data[5] = (byte) (RunNumber >> 8);
		Data[6] = (byte) (RunNumber >> 0);
		Data[7] = (byte) (Lat >> 24);
		Data[8] = (byte) (Lat >> 16);
		Data[9] = (byte) (Lat >> 8);
		Data[10] = (byte) (Lat >> 0);
		Data[11] = (byte) (Longi >> 24);
		Data[12] = (byte) (Longi >> 16);
		Data[13] = (byte) (Longi >> 8);
		Data[14] = (byte) (Longi >> 0);
		if (mBtThread != null) mBtThread.write(Data, 0, 15); 		
	}
	
	public void sendAE(long RunNumber, long Lat, long Longi)
	{
		byte[] Data = new byte[16];
		for (int i = 0; i < 12; i++)
		{
			Data[i] = 0;
		}
		// Data[1], the high length byte, is left at the 0 it holds from allocation.
		Data[0] = SEND_AE;
		Data[2] = 12;
		Data[3] = (byte) (RunNumber >> 24);
		Data[4] = (byte) (RunNumber >> 16);
		Data[5] = (byte) (RunNumber >> 8);
		Data[6] = (byte) (RunNumber >> 0);
		Data[7] = (byte) (Lat >> 24);
		Data[8] = (byte) (Lat >> 16);
		Data[9] = (byte) (Lat >> 8);
		Data[10] = (byte) (Lat >> 0);
		Data[11] = (byte) (Longi >> 24);
		Data[12] = (byte) (Longi >> 16);
		Data[13] = (byte) (Longi >> 8);
		Data[14] = (byte) (Longi >> 0);
		if (mBtThread != null) mBtThread.write(Data, 0, 15); 		
	}
	
	/**
	 * Payload of 9 bytes: latitude, longitude, then the reason masked to one byte.
	 */
	public void sendQuitCad(int reason, long Lat, long Longi)
	{
		byte[] Data = new byte[13];
		for (int i = 0; i < 13; i++)
		{
			Data[i] = 0;
		}
		Data[0] = QUIT_CAD;
		Data[1] = 0; 
		Data[2] = 9;
		Data[3] = (byte) (Lat >> 24);
		Data[4] = (byte) (Lat >> 16);
		Data[5] = (byte) (Lat >> 8);
		Data[6] = (byte) (Lat >> 0);
		Data[7] = (byte) (Longi >> 24);
		Data[8] = (byte) (Longi >> 16);
		Data[9] = (byte) (Longi >> 8);
		Data[10] = (byte) (Longi >> 0);
		Data[11] = (byte) (reason & 0xff);
		if (mBtThread != null) mBtThread.write(Data, 0, 12); 		
	}

	
	public void sendRunAbortAck(long RunNumber, long Lat, long Longi)
	{
		byte[] Data = new byte[16];
		for (int i = 0; i < 16; i++)
		{
			Data[i] = 0;
		}
		Data[0] = ABORT_ACK;
		Data[1] = 0; 
		Data[2] = 12;
		Data[3] = (byte) (RunNumber >> 24);
		Data[4] = (byte) (RunNumber >> 16);
		Data[5] = (byte) (RunNumber >> 8);
		Data[6] = (byte) (RunNumber >> 0);
		Data[7] = (byte) (Lat >> 24);
		Data[8] = (byte) (Lat >> 16);
		Data[9] = (byte) (Lat >> 8);
		Data[10] = (byte) (Lat >> 0);
		Data[11] = (byte) (Longi >> 24);
		Data[12] = (byte) (Longi >> 16);
		Data[13] = (byte) (Longi >> 8);
		Data[14] = (byte) (Longi >> 0);
		if (mBtThread != null) mBtThread.write(Data, 0, 15); 		
	}
	
	/**
	 * Payload of 18 bytes: the run number (4 bytes), the code (2 bytes), AddData (4 bytes),
	 * latitude (4 bytes) and longitude (4 bytes), for a 21-byte frame.
	 */
	public void sendCodeMsg(long RunNumber, long Code, long AddData, long Lat, long Longi)
	{
		byte[] Data = new byte[24];
		for (int i = 0; i < 24; i++)
		{
			Data[i] = 0;
		}
		Data[0] = CODE_MSG;
		Data[1] = 0; 
		Data[2] = 18;
		Data[3] = (byte) (RunNumber >> 24);
		Data[4] = (byte) (RunNumber >> 16);
		Data[5] = (byte) (RunNumber >> 8);
		Data[6] = (byte) (RunNumber >> 0);
		Data[7] = (byte) (Code >> 8);
		Data[8] = (byte) (Code >> 0);
		Data[9] = (byte) (AddData >> 24);
		Data[10] = (byte) (AddData >> 16);
		Data[11] = (byte) (AddData >> 8);
		Data[12] = (byte) (AddData >> 0);
		Data[13] = (byte) (Lat >> 24);
		Data[14] = (byte) (Lat >> 16);
		Data[15] = (byte) (Lat >> 8);
		Data[16] = (byte) (Lat >> 0);
		Data[17] = (byte) (Longi >> 24);
		Data[18] = (byte) (Longi >> 16);
		Data[19] = (byte) (Longi >> 8);
		Data[20] = (byte) (Longi >> 0);
		if (mBtThread != null) mBtThread.write(Data, 0, 21); 		
	}
	
	/**
	 * Builds a variable-length frame: the run number, the message characters, AddData and the
	 * coordinates. For the message "HI", the array has 21 bytes, the length field is 18, and i
	 * ends at 21, so all 21 bytes are written.
	 */
	public void sendMsg(long RunNumber, String Msg, long AddData, long Lat, long Longi)
	{
		int i = 0;
		byte[] Data = new byte[Msg.length() + 19];
		for (i = 0; i < Data.length; i++)
		{
			Data[i] = 0;
		}
		Data[0] = DATA_MSG;
		// The length is split into two bytes, so messages longer than 65535 - 16 characters would
		// not fit the field.
		Data[1] = (byte) ((Msg.length() + 16) >> 8); 
		Data[2] = (byte) (Msg.length() + 16);
		Data[3] = (byte) (RunNumber >> 24);
		Data[4] = (byte) (RunNumber >> 16);
		Data[5] = (byte) (RunNumber >> 8);
		Data[6] = (byte) (RunNumber >> 0);
		for (i = 7; i < Msg.length() + 7; i++)
		{
			// Only the low 8 bits of each char are kept, one byte per character.
			Data[i] = (byte) Msg.charAt(i - 7);
		}
		Data[i++] = (byte) (AddData >> 24);
		Data[i++] = (byte) (AddData >> 16);
		Data[i++] = (byte) (AddData >> 8);
		Data[i++] = (byte) (AddData >> 0);
		Data[i++] = (byte) (Lat >> 24);
		Data[i++] = (byte) (Lat >> 16);
		Data[i++] = (byte) (Lat >> 8);
		Data[i++] = (byte) (Lat >> 0);
		Data[i++] = (byte) (Longi >> 24);
		Data[i++] = (byte) (Longi >> 16);
		Data[i++] = (byte) (Longi >> 8);
		Data[i++] = (byte) (Longi >> 0);
		if (mBtThread != null) mBtThread.write(Data, 0, i); 		
	}
	
	/**
	 * A frame with an empty payload: the command and a length of 0, 3 bytes in all.
	 */
	public void sendConfigAck()
	{
		byte[] Data = new byte[4];
		for (int i = 0; i < 4; i++)
		{
			Data[i] = 0;
		}
		Data[0] = CONFIG_ACK;
		Data[1] = 0; 
		Data[2] = 0;
		if (mBtThread != null) mBtThread.write(Data, 0, 3); 		
	}
	
	public void sendLocation(long Lat, long Longi)
	{
		byte[] Data = new byte[12];
		for (int i = 0; i < 12; i++)
		{
			Data[i] = 0;
		}
		Data[0] = LOC_REPLY;
		Data[1] = 0; 
		Data[2] = 8;
		Data[3] = (byte) (Lat >> 24);
		Data[4] = (byte) (Lat >> 16);
		Data[5] = (byte) (Lat >> 8);
		Data[6] = (byte) (Lat >> 0);
		Data[7] = (byte) (Longi >> 24);
		Data[8] = (byte) (Longi >> 16);
		Data[9] = (byte) (Longi >> 8);
		Data[10] = (byte) (Longi >> 0);
		if (mBtThread != null) mBtThread.write(Data, 0, 11); 		
	}
	
	/**
	 * Reads a count from Buffer[0], then up to 9 entries of 10 bytes each: a 16-bit zone number
	 * followed by an 8-character name. Entry n starts at offset n*10+1, so Buffer must hold at
	 * least 1 + 10 × count bytes. It returns true only when the count is non-zero.
	 */
	public boolean ExtractPendencies(byte[] Buffer)
	{
		boolean ret = false;
		char[] AuxBuffer = new char[Buffer.length];
		for (int i = 0; i < Buffer.length; i++)
		{
			// Each byte is mapped to a char in the range 0 to 255, so the names keep their raw
			// byte values.
			AuxBuffer[i] = (char) (Buffer[i] & 0xff);
		}
		int NbrPendReceived = Buffer[0] & 0xff;
		if (NbrPendReceived == 0)
		{
			NumberOfPendencies = 0;
		}
		else
		{
			int Index = 0;
			// Entries beyond the 9 slots are ignored, and NumberOfPendencies never exceeds
			// MAX_PEND_NBR.
			if (NbrPendReceived > MAX_PEND_NBR)
			{
				NbrPendReceived = MAX_PEND_NBR;
			}
			for (Index = 0; Index < NbrPendReceived; Index++)
			{	
				PendData[Index].PendZoneNbr = (((Buffer[Index * 10 + 1] & 0xff) << 8) + 
						(Buffer[Index * 10 + 2] & 0xff));
				PendData[Index].PendName = String.copyValueOf(AuxBuffer, Index * 10 + 3, 8);
			}
			NumberOfPendencies = NbrPendReceived;
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Sends a CODE_MSG frame with run number 0 and code 999, carrying the zone number of
	 * PendData[index] in the AddData field. The index must be below MAX_PEND_NBR; entries at or
	 * beyond NumberOfPendencies hold stale or default data.
	 */
	public void sendRequestPend(int index, long Lat, long Longi)
	{
		byte[] Data = new byte[24];
		int code = 999;
		for (int i = 0; i < 24; i++)
		{
			Data[i] = 0;
		}
		Data[0] = CODE_MSG;
		Data[1] = 0; 
		Data[2] = 18;
		Data[3] = 0;
		Data[4] = 0;
		Data[5] = 0;
		Data[6] = 0;
		Data[7] = (byte) (code >> 8);
		Data[8] = (byte) code;
		
		Data[9] = (byte) (PendData[index].PendZoneNbr >> 24);
		Data[10] = (byte) (PendData[index].PendZoneNbr >> 16);
		Data[11] = (byte) (PendData[index].PendZoneNbr >> 8);
		Data[12] = (byte) (PendData[index].PendZoneNbr >> 0);
		
		Data[13] = (byte) (Lat >> 24);
		Data[14] = (byte) (Lat >> 16);
		Data[15] = (byte) (Lat >> 8);
		Data[16] = (byte) (Lat >> 0);
		Data[17] = (byte) (Longi >> 24);
		Data[18] = (byte) (Longi >> 16);
		Data[19] = (byte) (Longi >> 8);
		Data[20] = (byte) (Longi >> 0);
		if (mBtThread != null) mBtThread.write(Data, 0, 21); 		
	}

	/**
	 * Fills Msg from a message payload. Bytes 0 to 3 are the big-endian ID, bytes 4 to 8 are
	 * skipped, and the text runs from offset 9 to length, so length must be at least 9.
	 */
	public void ExtractMessageInfo(byte[] Buffer, MessageDatabase Msg, int length)
	{
		Msg.setMsgID(((Buffer[0] & 0xff) << 24) + ((Buffer[1] & 0xff) << 16) + ((Buffer[2] & 0xff) << 8) + (Buffer[3] & 0xff));
		Msg.setMsgReaded("UNREADED");
		// The position is taken from the Latitude and Longitude fields as last set by callers, not
		// from the payload.
		Msg.setMsgRecPos(String.valueOf(Latitude) + "," + String.valueOf(Longitude));
        String Text = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());
        Msg.setMsgRecTime(Text);
        Msg.setMsgResponse("");
        
        // Decoded with the platform default charset.
        Text = new String(Buffer, 9, length - 9);
        Msg.setMsgText(Text);
        if (Command == MSG)
        {
        	Text = "CONFIRMED";
        }
        else if (Command == UNCONF_MSG)
        {
        	Text = "UNCONFIRMED";
        }
        Msg.setMsgType(Text);
	}
	
	/**
	 * Builds the same 7-byte acknowledgement frame as sendMsgAck, but takes an int ID.
	 */
	public void sendMessageAck(int MsgId)
	{
		byte[] Data = new byte[16];
		for (int i = 0; i < 16; i++)
		{
			Data[i] = 0;
		}
		Data[0] = (byte) MSG_ACK;
		Data[1] = 0; 
		Data[2] = 4;
		Data[3] = (byte) (MsgId >> 24);
		Data[4] = (byte) (MsgId >> 16);
		Data[5] = (byte) (MsgId >> 8);
		Data[6] = (byte) (MsgId >> 0);
		if (mBtThread != null) mBtThread.write(Data, 0, 7); 		
	}
	

}
