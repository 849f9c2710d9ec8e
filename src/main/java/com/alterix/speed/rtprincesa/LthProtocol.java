/*
 * Encodes and decodes the binary UDP messages exchanged between this device and a remote server,
 * keyed by a numeric device id. Each send method fills a byte array with a command byte, a
 * two-byte big-endian length and big-endian fields. SendToNetwork then prefixes the four-byte id
 * and hands the datagram to an AsyncTask that sends it to DestinationAddress and DestinationPort.
 * Incoming datagrams go through Parser, which keeps only those addressed to MyId, stores command,
 * length and payload in shared fields and posts them to the caller's Handler. ExtractPendencies
 * and ExtractMessageInfo decode specific payloads afterwards; the latter reads the Command left by
 * the last Parser call.
 */
package com.alterix.speed.rtprincesa;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;

/**
 * One instance holds both the state of the last received packet and the settings every send uses.
 * The Handler it is given receives message what 4 for each accepted packet and what 3 when a
 * datagram cannot be sent.
 */
public class LthProtocol {
	/**
	 * Size of Data; Parser discards packets whose declared payload length is above this, so its
	 * copy into Data stays inside the array.
	 */
	public final static int MAX_DATA_BUFFER_LENGTH = 1024;
	public final static int STATE_COMMAND = 0;
	public final static int STATE_ID0 = 0;
	public final static int STATE_LEN1 = 1;
	public final static int STATE_LEN2 = 2;
	public final static int STATE_DATA = 3;
	
	public final static int SEND_RUN_V2 = 0x68;
	
	public final static int QUIT_CAD_BY_DISTANCE = 1;
	public final static int QUIT_CAD_BY_SPEED = 2;	
	
	public final static int ALREADY_IN_RUN = 1;
	public final static int ALREADY_OCCUPED = 2;
	public final static int CAR_OFFLINE = 3;
	public final static int ALREADY_DOING_THAT = 4;
	
	public final static byte LOGIN_ERROR_USER_ERROR = 1;
	public final static byte LOGIN_ERROR_ANOTHER_USER_LOGGED = 2;
	public final static byte LOGIN_ERROR_WRONG_PASSWORD = 3;
	public final static byte LOGIN_ERROR_CLEAR_USER = 4;
	public final static byte LOGIN_ERROR_OLD_APP = 5;
	
	/**
	 * Command byte of the last packet accepted by Parser, masked to 0..255; ExtractMessageInfo
	 * reads it to choose the message type.
	 */
	public int Command;
	public int Length;
	/**
	 * Payload buffer reused for every received packet. Parser zeroes and refills this same array
	 * and passes the reference to the Handler, so a consumer that keeps the payload must copy it
	 * before the next Parser call.
	 */
	public byte[] Data;
	public int DataIndex;
	public int CarId;
	public int Velocidade;
	public int Accuracy;
	Timer ct;
	public Handler mHandler;
	/**
	 * Builds the datagram as the four-byte big-endian MyId followed by the first len bytes of
	 * buffer, then sends it on a background task. Only the low 32 bits of MyId are used, so MyId
	 * 0x0102ABCD gives the prefix 01 02 AB CD. DestinationAddress and DestinationPort must be set
	 * before the first call. The method returns once the task is queued, so the caller learns of a
	 * send failure only through the Handler.
	 */
	public void SendToNetwork (byte[] buffer, int len){
		byte[] Id;
		
		Id = new byte[4];
		
		byte[] b = new byte[len + 4];
		Id[0] = (byte) (MyId >> 24);
		Id[1] = (byte) (MyId >> 16);
		Id[2] = (byte) (MyId >> 8);
		Id[3] = (byte) (MyId);
		
		NetData data = new NetData();
		
		data.Server = DestinationAddress;
		data.Length = len + 4;
		
		System.arraycopy(Id, 0, b, 0, 4);
		// buffer must hold at least len bytes, otherwise this arraycopy throws
		// IndexOutOfBoundsException to the caller before anything is queued.
		System.arraycopy(buffer, 0, b, 4, len);
		
		data.Buffer = b;
		
		
		try{
			// A fresh task is created for each datagram because an AsyncTask instance can be
			// executed only once.
			new NetworkSend().execute(data);
		}catch (Exception e){
			Log.d(DestinationAddress, DestinationAddress);
		}
	
	}

	public
	 class NetData{
		String Server;
		int Length;
		byte[] Buffer;
	}
	/**
	 * Indexed by a 4-bit value from 0 to 15 to get its uppercase hex digit.
	 */
	protected static final char[] hexArray = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
	
	/**
	 * Formats only the first len bytes, so a buffer larger than its used part logs just the bytes
	 * that were sent; len above bytes.length throws.
	 */
	public String convertStringToHex(byte[] bytes, int len) {
		byte [] b = new byte[len]; 
		System.arraycopy(bytes, 0, b, 0, len);
		return byteArrayToHexString(b);
	}

	/**
	 * Writes three characters per byte, two hex digits and a space, so the bytes 0x0A and 0xFF
	 * become "0A FF " with a trailing space. Masking with 0xFF keeps negative bytes in 0..255
	 * before the two nibbles are split.
	 */
	public static String byteArrayToHexString(byte[] bytes) {
	    char[] hexChars = new char[bytes.length * 3];
	    for ( int j = 0; j < bytes.length; j++ ) {
	        int v = bytes[j] & 0xFF;
	        hexChars[j * 3] = hexArray[v >>> 4];
	        hexChars[j * 3 + 1] = hexArray[v & 0x0F];
	        hexChars[j * 3 + 2] = ' ';
	    }
	    return new String(hexChars);
	}
	
	/**
	 * Sends one NetData per execution over a new DatagramSocket that is closed in finally; the
	 * result is always null.
	 */
	private class NetworkSend extends AsyncTask<NetData, Void, String> {

	@Override
	protected String doInBackground(NetData... params) {
			DatagramSocket clientSocket = null;
			byte pendId = 1;
			InetAddress IPAddress;
			 
			try
				{
				  clientSocket = new DatagramSocket();
				  // The host string is resolved on the background thread, so a name lookup does
				  // not block the caller; an unknown host raises an IOException subclass and takes
				  // the failure path below.
				  IPAddress = InetAddress.getByName(params[0].Server);
				  DatagramPacket sendPacket = new DatagramPacket(params[0].Buffer, params[0].Length, IPAddress, DestinationPort);
				  
					clientSocket.send(sendPacket);
					// Holds the task for 100 ms after each datagram; when tasks share AsyncTask's
					// default serial executor, this pause also spaces consecutive sends.
					Thread.sleep(100);
					
				}
				catch (IOException e){
					System.out.println("Erro Enviando->CAMINHO: " + pendId + " Erro: " + e.getMessage());
					// Message what 3 tells the main Handler that the datagram could not be sent;
					// an InterruptedException from the sleep happens after the send and is not
					// reported this way.
					mHandler.obtainMessage(3).sendToTarget();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}finally {
					if (clientSocket != null)
						clientSocket.close();
					// Login packets carry the password, so their content is not dumped
					String msg = ((params[0].Buffer[4] & 0xFF) == LOGIN) ? "(login)" : convertStringToHex(params[0].Buffer, params[0].Length);
					Log.d("GPRS", "Sent to Network: " + String.valueOf(params[0].Length) + " bytes ->  " + msg);
				}
			
				return null;
		}
		
	}
	
	// Protocol Commands
	public final static int NACK = 0xFF;					// Negative
	public final static int RUN_NACK = 0x06;				// Nack Run Commmand
	public final static int RUN_ACK = 0x05;					// Ack Run Commmand	
	public final static int SEND_RUN = 0x04;				// Send Run Information Command
	public final static int SEND_AC = 0x0B;					// Send Run Initial AC to RT
	public final static int SEND_AE = 0x0C;					// Send Run End AC to RT
	public final static int SLEEP = 0x10;					// Dormir
	public final static int WAKE_UP = 0x0F;					// Acordar
	public final static int CAR_CHK = 0x0E;					// Car Checkpoint Command
	public final static int POINT_CHK = 0x0D;				// Point Checkpoint Command
	public final static int REQ_LOC = 0x12;					// Requisição de localização
	public final static int QUIT_CAD = 0x09;				// Abandonar Andamento
	public final static int REQ_CAD = 0x08;					// Cadastrar Ponto
	public final static int CANT_ACCEPT = 0x43;				// Can't Accept Run command
	public final static int CANT_ACCEPT_ACK = 0x44;			// Can't Accept ACK command
	public final static int CAD_ACK = 0x14;					// Reply to CAD_PNT Message
	public final static int BUSY_CMD = 0x19;				// Busy Command
	public final static int CAR_ACK = 0x16;					// Reply to CAR_CHK Message
	public final static int POINT_ACK = 0x15;				// Reply to POINT_CHK Massage
	public final static int LOC_REP = 0x07;					// Reply to REQ_LOC
	public final static int LOGIN = 0x31;					// LOGIN Message
	public final static int LOGOUT = 0x50;					// LOGOUT Message
	public final static int LOGIN_NACK = 0x32;				// LOGIN NACK Message
	public final static int STATUS_ACK = 0x30;				// STATUS ACK Message
	public final static int ACK = 0x7F;						// ACK Message
	public final static int CANCEL_SPEED_PANIC = 0x9A;		// CANCEL SPEED PANIC Message
	public final static int LOC_REPLY = 0x13;				// Location reply message
	public final static int PENDENCY = 0x2A;				// Pendency Message
	public final static int REQ_PENDENCY = 0x2B;			// Request Pendency Command Message
	public final static int PENDENCY_ACK = 0x2C;			// Pendency Reply Message
	public final static int REQ_CAD_DEF = 0x0A;				// Request Cad Def Command - Message
	public final static int CAD_DEF_REP = 0x18;				// Cad Def Reply
	public final static int CONFIG = 0x26;					// Set Config
	public final static int CONFIG_ACK = 0x2D;				// Config Ack
	public final static int REQ_STATUS = 0x2E;				// Request Status
	public final static int REP_STATUS = 0x2F;				// Reply Status	
	public final static int BLOCK_USER_EVENTS = 0x70;		// Block User Events
	public final static int BLOCK_USER_EVENTS_ACK = 0x71;	// Block User Events Ack
	public final static int CONFIG_TIMERS = 0x69;
	public final static int ABORT_ACK = 0x1D;
	public final static int RUN_ABORT = 0x1E;
	public final static int CODE_MSG = 0x24;
	public final static int PORT_TO_SEND = 50004;
	public final static int DATA_MSG = 0x60;
	public final static int CLIENT_MSG = 0x61;
	public final static int CLIENT_MSG_ACK = 0x62;
	public final static int SPEED_CONFIG = 0x63;
	public final static int SPEED_CONFIG_CLEAR = 0x64;
	public final static int SPEED_STATUS_REPORT = 0x65;
	public final static int FORCE_CLOSE_SPEED = 0x66;
	public final static int MUST_UPDATE_APP = 0x67;
	public final static int MSG = 0xAA;
	public final static int MSG_ACK = 0xAF;
	public final static int SPEED_PANIC = 0x99;
	public final static int DO_NOT_USE = 0x98;
	public final static int RESET_APP_ONLY = 0x9B;
	public final static int MUST_TAKE_PICTURE = 0x9C;
	public final static int UNCONF_MSG = 0xBA;
	
	/**
	 * Created in the constructor, so it is never null once the object exists.
	 */
	public ConfigParam Config;
	
	
	/**
	 * Read by ExtractMessageInfo to record the position at which a message arrived.
	 */
	public long Latitude;
	public long Longitude;
	/**
	 * Voucher values that sendAE appends to SEND_AE when IsVoucher is true; set them before that
	 * call.
	 */
	public long km_init;
	public long km_end;
	public long voucher_nbr;
	public long voucher_value;
	public long voucher_obs;
	public long RunToNack = 0;
	public int QuitCadReason;
	public String SourceAddress;
	
	/**
	 * Host name or address string resolved on every send; SendToNetwork also uses it as the log
	 * tag when queuing the task fails.
	 */
	public String DestinationAddress;
	public int DestinationPort;
	/**
	 * Identity written in front of every outgoing datagram and compared with the target id of
	 * every incoming one in Parser.
	 */
	public long MyId;
	
	/**
	 * Capacity of PendData; ExtractPendencies truncates larger received counts to this value.
	 */
	public final static int MAX_PEND_NBR = 20;
	public int ProtocolState = 0;
	//variaveis Pendencia
	
	public PendencyData[] PendData = new PendencyData[MAX_PEND_NBR];			// Pendencies Data
	/**
	 * Set by ExtractPendencies from the first payload byte after capping at MAX_PEND_NBR, so it
	 * never exceeds the length of PendData.
	 */
	public int NumberOfPendencies = 0;											// Number of pendencies
	//  Variaveis Carpoint
	public int CadPoint = 0;													// Cad Point Number
	public int CadPointDef = 0;													// Cad Point Defined
	public int[] CarpointDefArray =  new int[5];								// Cad Points Defined
	// Msg Code
	public long CodeMsgToSend = 0;
	public long AddDataMsgToSend = 0;
	
	// Mensagem UNCODED
	public String MsgUncoded = "";
	// PAGAR CAPOINT
	public int PagPoint = 0;
	// Variaveis Cant Accept Run
	public long CantAcceptRun = 0;
	public int CantAcceptReason = 0;
	
	/**
	 * Preallocates the receive buffer and one PendencyData per slot, so ExtractPendencies can
	 * assign fields without creating objects. mainHandler must not be null because both Parser and
	 * failed sends post to it.
	 */
	public LthProtocol (Context c, Handler mainHandler, long myId){
		ProtocolState = STATE_ID0;
		Command = 0;
		Length = 0;
		Data = new byte[MAX_DATA_BUFFER_LENGTH];
		for(int i=0; i<MAX_DATA_BUFFER_LENGTH; i++){
			Data[i] = 0;
		}		
		DataIndex = 0;
		mHandler = mainHandler;
		Config = new ConfigParam();
		
		for(int i=0; i<MAX_PEND_NBR; i++){				// Inicializa o ponteiro da classe de pendencia
			PendData[i] = new PendencyData();
		}
		MyId = myId;
	}
	
	/**
	 * Accepts one datagram laid out as a four-byte big-endian target id, a command byte, a
	 * two-byte big-endian payload length and the payload. Packets for another id, shorter than 7
	 * bytes, or whose declared length exceeds the bytes present or the Data buffer are dropped
	 * with no Handler message. For example, with MyId 42 the bytes 00 00 00 2A 7F 00 02 AB CD give
	 * CarId 42, length 2 (not above 9 - 7), Command 0x7F and Data starting AB CD.
	 */
	public void Parser (byte[] buffer, int packet_length){
		if (packet_length < 4){
			return;
		}
		
		// Works on a copy of the first packet_length bytes, so reuse of the caller's receive
		// buffer cannot change the values read below; packet_length above buffer.length throws.
		byte[] buf = new byte[packet_length];
		
		int i;
		
		System.arraycopy(buffer, 0, buf, 0, packet_length);
		
		// Each byte is masked before it is added so a negative byte does not sign-extend into the
		// higher bits.
		CarId = buf[0] & 0xFF;
		CarId = CarId << 8;
		CarId += buf[1] & 0xFF;
		CarId = CarId << 8;
		CarId += buf[2] & 0xFF;
		CarId = CarId << 8;
		CarId += buf[3] & 0xFF;
		
		// Data is cleared on every call, even for packets addressed to another id, so any
		// reference to it handed out earlier sees zeros afterwards.
		for(i=0; i<LthProtocol.MAX_DATA_BUFFER_LENGTH; i++){
			Data[i] = 0;
		}
		
		if (MyId == CarId){
		
			if (packet_length < 7){
				return;
			}
			int len = (buf[5] & 0xFF) << 8;
			len += buf[6] & 0xFF;
			if (len > packet_length - 7 || len > MAX_DATA_BUFFER_LENGTH){
				return;
			}
			
			Command = buf[4];
			Command = Command & 0xFF;
			Length = len;
			System.arraycopy(buf, 7, Data, 0, Length);
			
			// The Handler message carries the payload length in arg1, the command in arg2 and the
			// shared Data array as obj.
			mHandler.obtainMessage(4, Length, Command, Data).sendToTarget();
		}		
		
	}

    /**
     * Payload is the run number as four big-endian bytes, so the length field is 4 and the 3
     * header bytes plus 4 give the 7 bytes sent; only the low 32 bits of RunNumber go out.
     */
    public void sendRunAck(long RunNumber){                          // OK
		byte[] b = new byte[8];
		
		for(int i=0; i<8; i++){
			b[i] = 0;
		}
		
		b[0] = RUN_ACK;
		b[1] = 0;
		b[2] = 4;
		b[3] = (byte) (RunNumber >> 24);
		b[4] = (byte) (RunNumber >> 16);
		b[5] = (byte) (RunNumber >> 8);
		b[6] = (byte) (RunNumber);
					
		SendToNetwork(b, 7);

	}
	
	/**
	 * The length field counts the four run-number bytes plus the text, so a 5-character text gives
	 * len 9 and 12 bytes sent. ISO-8859-1 encodes each char as exactly one byte, which keeps aux
	 * as long as data.length(); characters outside that charset are replaced rather than changing
	 * the count.
	 */
	public void sendClientMsg (long RunNumber, String data){
		byte[] b = new byte[data.length() + 7];
		
		for(int i=0; i<data.length()+7; i++){
			b[i] = 0;
		}		
		
		b[0] = (byte) CLIENT_MSG;
		int len = data.length() + 4;
		b[1] = (byte) (len >> 8);
		b[2] = (byte) (len);
		b[3] = (byte) (RunNumber >> 24);
		b[4] = (byte) (RunNumber >> 16);
		b[5] = (byte) (RunNumber >> 8);
		b[6] = (byte) (RunNumber);
		
		byte[] aux = data.getBytes(Charset.forName("ISO-8859-1"));
		
		for (int i=7; i<data.length()+7; i++)
		{
			b[i] = aux[i-7];
		}
					
		SendToNetwork(b, len + 3);		
	}
	
	/**
	 * Same layout as sendRunAck plus one reason byte, hence length 5 and 8 bytes sent; type keeps
	 * only its low 8 bits.
	 */
	public void sendRunNack(long RunNumber, int type){                          // OK
		byte[] b = new byte[9];
		
		for(int i=0; i<9; i++){
			b[i] = 0;
		}
		
		b[0] = RUN_NACK;
		b[1] = 0;
		b[2] = 5;
		b[3] = (byte) (RunNumber >> 24);
		b[4] = (byte) (RunNumber >> 16);
		b[5] = (byte) (RunNumber >> 8);
		b[6] = (byte) (RunNumber);
		b[7] = (byte) (type & 0xFF);
					
		SendToNetwork(b, 8);
	}
	
	/**
	 * Acknowledges a message by its 32-bit number with MSG_ACK; it builds the same seven bytes as
	 * sendMessageAck, which takes an int.
	 */
	public void sendMsgAck(long MsgNumber){                          
		byte[] b = new byte[8];
		
		for(int i=0; i<8; i++){
			b[i] = 0;
		}
		
		b[0] = (byte) MSG_ACK;
		b[1] = 0;
		b[2] = 4;
		b[3] = (byte) (MsgNumber >> 24);
		b[4] = (byte) (MsgNumber >> 16);
		b[5] = (byte) (MsgNumber >> 8);
		b[6] = (byte) (MsgNumber);
					
		SendToNetwork(b, 7);

	}	

	/**
	 * Sends User and Pass as four big-endian bytes each, then AppData at one byte per char,
	 * keeping only the low 8 bits of each char. The header length byte is set to 16, while the
	 * count sent is 11 plus the AppData length. AppData must have at most 117 characters or the
	 * write past the 128-byte array throws.
	 */
	public void sendLogin(long User, long Pass, long Lat, long Longi, String AppData){  // OK
		byte[] b = new byte[128];
		int i;
		
		for(i=0; i<128; i++){
			b[i] = 0;
		}		
		
		b[0] = LOGIN;
		b[1] = 0;
		b[2] = 16;
		b[3] = (byte) (User >> 24);
		b[4] = (byte) (User >> 16);
		b[5] = (byte) (User >> 8);
		b[6] = (byte) (User);		
		b[7] = (byte) (Pass >> 24);
		b[8] = (byte) (Pass >> 16);
		b[9] = (byte) (Pass >> 8);
		b[10] = (byte) (Pass);
		
		for (int j=0; j < AppData.length(); j++){
			b[j+11] = (byte)AppData.charAt(j);
		}
		
		SendToNetwork(b, 11 + AppData.length());
		
	}
	
	/**
	 * Reason is cut to one byte; with the run number the payload is 5 bytes and 8 bytes are sent.
	 */
	public void sendCantAccept(long RunNumber, int Reason){                          // OK
		byte[] b = new byte[8];
		
		for(int i=0; i<8; i++){
			b[i] = 0;
		}
		
		b[0] = (byte) CANT_ACCEPT;
		b[1] = 0;
		b[2] = 5;
		b[3] = (byte) (RunNumber >> 24);
		b[4] = (byte) (RunNumber >> 16);
		b[5] = (byte) (RunNumber >> 8);
		b[6] = (byte) (RunNumber);		
		b[7] = (byte)Reason;
		
		SendToNetwork(b, 8);
		
	}
	
	/**
	 * Lat and Longi are each sent as their low 32 bits in big-endian order, so 0x01020304 becomes
	 * 01 02 03 04, giving the 8-byte payload and 11 bytes sent. sendCadPoint, sendGoBusy,
	 * sendGoOffline, sendLogout, sendRepStatus, sendLocation and sendPanic build the same frame
	 * under a different command byte.
	 */
	public void sendGoOnline(long Lat, long Longi){                          
		byte[] b = new byte[12];
		
		for(int i=0; i<12; i++){
			b[i] = 0;
		}
		
		b[0] = WAKE_UP;
		b[1] = 0;
		b[2] = 8;
		b[3] = (byte) (Lat >> 24);
		b[4] = (byte) (Lat >> 16);
		b[5] = (byte) (Lat >> 8);
		b[6] = (byte) (Lat);		
		b[7] = (byte) (Longi >> 24);
		b[8] = (byte) (Longi >> 16);
		b[9] = (byte) (Longi >> 8);
		b[10] = (byte) (Longi);		
					
		SendToNetwork(b, 11);
	}
	
	/**
	 * REQ_CAD with the position at which the point is to be registered.
	 */
	public void sendCadPoint(long Lat, long Longi){                          
		byte[] b = new byte[12];
		
		for(int i=0; i<12; i++){
			b[i] = 0;
		}
		
		b[0] = REQ_CAD;
		b[1] = 0;
		b[2] = 8;
		b[3] = (byte) (Lat >> 24);
		b[4] = (byte) (Lat >> 16);
		b[5] = (byte) (Lat >> 8);
		b[6] = (byte) (Lat);		
		b[7] = (byte) (Longi >> 24);
		b[8] = (byte) (Longi >> 16);
		b[9] = (byte) (Longi >> 8);
		b[10] = (byte) (Longi);		
					
		SendToNetwork(b, 11);
	}

	
	public void sendGoBusy(long Lat, long Longi){                          
		byte[] b = new byte[12];
		
		for(int i=0; i<12; i++){
			b[i] = 0;
		}
		
		b[0] = BUSY_CMD;
		b[1] = 0;
		b[2] = 8;
		b[3] = (byte) (Lat >> 24);
		b[4] = (byte) (Lat >> 16);
		b[5] = (byte) (Lat >> 8);
		b[6] = (byte) (Lat);		
		b[7] = (byte) (Longi >> 24);
		b[8] = (byte) (Longi >> 16);
		b[9] = (byte) (Longi >> 8);
		b[10] = (byte) (Longi);		
					
		SendToNetwork(b, 11);
	}
	
	public void sendGoOffline(long Lat, long Longi){                          
		byte[] b = new byte[12];
		
		for(int i=0; i<12; i++){
			b[i] = 0;
		}
		
		b[0] = SLEEP;
		b[1] = 0;
		b[2] = 8;
		b[3] = (byte) (Lat >> 24);
		b[4] = (byte) (Lat >> 16);
		b[5] = (byte) (Lat >> 8);
		b[6] = (byte) (Lat);		
		b[7] = (byte) (Longi >> 24);
		b[8] = (byte) (Longi >> 16);
		b[9] = (byte) (Longi >> 8);
		b[10] = (byte) (Longi);		
					
		SendToNetwork(b, 11);
	}

	/**
	 * Only sends the LOGOUT datagram with the position; no field of this object changes.
	 */
	public void sendLogout(long Lat, long Longi){                          
		byte[] b = new byte[12];
		
		for(int i=0; i<12; i++){
			b[i] = 0;
		}
		
		b[0] = LOGOUT;
		b[1] = 0;
		b[2] = 8;
		b[3] = (byte) (Lat >> 24);
		b[4] = (byte) (Lat >> 16);
		b[5] = (byte) (Lat >> 8);
		b[6] = (byte) (Lat);		
		b[7] = (byte) (Longi >> 24);
		b[8] = (byte) (Longi >> 16);
		b[9] = (byte) (Longi >> 8);
		b[10] = (byte) (Longi);		
					
		SendToNetwork(b, 11);
	}

	public void sendRepStatus(long Lat, long Longi){                          
		byte[] b = new byte[12];
		
		for(int i=0; i<12; i++){
			b[i] = 0;
		}
		
		b[0] = REP_STATUS;
		b[1] = 0;
		b[2] = 8;
		b[3] = (byte) (Lat >> 24);
		b[4] = (byte) (Lat >> 16);
		b[5] = (byte) (Lat >> 8);
		b[6] = (byte) (Lat);		
		b[7] = (byte) (Longi >> 24);
		b[8] = (byte) (Longi >> 16);
		b[9] = (byte) (Longi >> 8);
		b[10] = (byte) (Longi);		
					
		SendToNetwork(b, 11);
	}
	
	/**
	 * The point is sent as two big-endian bytes, so values above 65535 lose their upper bits; 5
	 * bytes go out.
	 */
	public void sendCadDefReply(int point){                          
		byte[] b = new byte[12];
		
		for(int i=0; i<12; i++){
			b[i] = 0;
		}
		
		b[0] = CAD_DEF_REP;
		b[1] = 0;
		b[2] = 2;
		b[3] = (byte) (point >> 8);
		b[4] = (byte) (point);
		
		SendToNetwork(b, 5);
	}	
	
	/**
	 * Payload is run number, Lat and Longi at four bytes each, so 12 in the length field and 15
	 * bytes sent; the sixteenth byte of b is never sent.
	 */
	public void sendAC(long RunNumber, long Lat, long Longi){                          // OK
		byte[] b = new byte[16];
		
		for(int i=0; i<12; i++){
			b[i] = 0;
		}
		
		b[0] = SEND_AC;
		b[1] = 0;
		b[2] = 12;
		b[3] = (byte) (RunNumber >> 24);
		b[4] = (byte) (RunNumber >> 16);
		b[5] = (byte) (RunNumber >> 8);
		b[6] = (byte) (RunNumber);		
		b[7] = (byte) (Lat >> 24);
		b[8] = (byte) (Lat >> 16);
		b[9] = (byte) (Lat >> 8);
		b[10] = (byte) (Lat);		
		b[11] = (byte) (Longi >> 24);
		b[12] = (byte) (Longi >> 16);
		b[13] = (byte) (Longi >> 8);
		b[14] = (byte) (Longi);		
					
		SendToNetwork(b, 15);
	}

	/**
	 * ChoosedPoint takes two big-endian bytes ahead of the position, giving the 10-byte payload
	 * and 13 bytes sent.
	 */
	public void sendCarPoint(int ChoosedPoint, long Lat, long Longi){                          // OK
		byte[] b = new byte[16];
		
		for(int i=0; i<16; i++){
			b[i] = 0;
		}
		
		b[0] = POINT_CHK;
		b[1] = 0;
		b[2] = 10;
		b[3] = (byte) (ChoosedPoint>> 8);
		b[4] = (byte) (ChoosedPoint);
		b[5] = (byte) (Lat >> 24);
		b[6] = (byte) (Lat >> 16);
		b[7] = (byte) (Lat >> 8);
		b[8] = (byte) (Lat);		
		b[9] = (byte) (Longi >> 24);
		b[10] = (byte) (Longi >> 16);
		b[11] = (byte) (Longi >> 8);
		b[12] = (byte) (Longi);		
					
		SendToNetwork(b, 13);
	}	

	
	/**
	 * Without a voucher it sends the same 15-byte frame as sendAC under SEND_AE. With IsVoucher
	 * the five voucher fields follow at four bytes each, so the length byte grows from 12 to 32
	 * and Size from 15 to 35; those fields must be set beforehand.
	 */
	public void sendAE(long RunNumber, long Lat, long Longi, boolean IsVoucher){                          // OK
		byte[] b = new byte[48];
		int Size;
		
		for(int i=0; i<12; i++){
			b[i] = 0;
		}
		
		
		b[0] = SEND_AE;
		b[1] = 0;
		b[2] = 12;
		b[3] = (byte) (RunNumber >> 24);
		b[4] = (byte) (RunNumber >> 16);
		b[5] = (byte) (RunNumber >> 8);
		b[6] = (byte) (RunNumber);		
		b[7] = (byte) (Lat >> 24);
		b[8] = (byte) (Lat >> 16);
		b[9] = (byte) (Lat >> 8);
		b[10] = (byte) (Lat);		
		b[11] = (byte) (Longi >> 24);
		b[12] = (byte) (Longi >> 16);
		b[13] = (byte) (Longi >> 8);
		b[14] = (byte) (Longi);	
		
		Size = 15;
		
		if(IsVoucher){
			b[15] = (byte) (km_init >> 24);
			b[16] = (byte) (km_init >> 16);
			b[17] = (byte) (km_init >> 8);
			b[18] = (byte) (km_init);		
			b[19] = (byte) (km_end >> 24);
			b[20] = (byte) (km_end >> 16);
			b[21] = (byte) (km_end >> 8);
			b[22] = (byte) (km_end);
			b[23] = (byte) (voucher_nbr >> 24);
			b[24] = (byte) (voucher_nbr >> 16);
			b[25] = (byte) (voucher_nbr >> 8);
			b[26] = (byte) (voucher_nbr);		
			b[27] = (byte) (voucher_value >> 24);
			b[28] = (byte) (voucher_value >> 16);
			b[29] = (byte) (voucher_value >> 8);
			b[30] = (byte) (voucher_value);
			b[31] = (byte) (voucher_obs >> 24);
			b[32] = (byte) (voucher_obs >> 16);
			b[33] = (byte) (voucher_obs >> 8);
			b[34] = (byte) (voucher_obs);
			
			Size += 4*5;
			// The sum stays at 32, well under 128, so the byte addition cannot wrap to a negative
			// value.
			b[2] += 4*5;
		}
					
		SendToNetwork(b, Size);
	}	
	
	/**
	 * Run number plus position under ABORT_ACK; sendRunAbort builds the same 15 bytes with
	 * RUN_ABORT instead.
	 */
	public void sendRunAbortAck(long RunNumber, long Lat, long Longi){                          
		byte[] b = new byte[16];
		
		for(int i=0; i<16; i++){
			b[i] = 0;
		}
		
		b[0] = ABORT_ACK;
		b[1] = 0;
		b[2] = 12;
		b[3] = (byte) (RunNumber >> 24);
		b[4] = (byte) (RunNumber >> 16);
		b[5] = (byte) (RunNumber >> 8);
		b[6] = (byte) (RunNumber);		
		b[7] = (byte) (Lat >> 24);
		b[8] = (byte) (Lat >> 16);
		b[9] = (byte) (Lat >> 8);
		b[10] = (byte) (Lat);		
		b[11] = (byte) (Longi >> 24);
		b[12] = (byte) (Longi >> 16);
		b[13] = (byte) (Longi >> 8);
		b[14] = (byte) (Longi);		

		SendToNetwork(b, 15);
	}
	
	public void sendRunAbort(long RunNumber, long Lat, long Longi){                          
		byte[] b = new byte[16];
		
		for(int i=0; i<16; i++){
			b[i] = 0;
		}
		
		b[0] = RUN_ABORT;
		b[1] = 0;
		b[2] = 12;
		b[3] = (byte) (RunNumber >> 24);
		b[4] = (byte) (RunNumber >> 16);
		b[5] = (byte) (RunNumber >> 8);
		b[6] = (byte) (RunNumber);		
		b[7] = (byte) (Lat >> 24);
		b[8] = (byte) (Lat >> 16);
		b[9] = (byte) (Lat >> 8);
		b[10] = (byte) (Lat);		
		b[11] = (byte) (Longi >> 24);
		b[12] = (byte) (Longi >> 16);
		b[13] = (byte) (Longi >> 8);
		b[14] = (byte) (Longi);		

		SendToNetwork(b, 15);		
	}	
	
	/**
	 * Code keeps only its low 16 bits and AddData its low 32; the 18-byte payload is 4 run, 2
	 * code, 4 data and 4 plus 4 position bytes, 21 bytes sent.
	 */
	public void sendCodeMsg(long RunNumber, long Code, long AddData, long Lat, long Longi){                          
		byte[] b = new byte[24];
		
		for(int i=0; i<24; i++){
			b[i] = 0;
		}
		
		b[0] = CODE_MSG;
		b[1] = 0;
		b[2] = 18;
		b[3] = (byte) (RunNumber >> 24);
		b[4] = (byte) (RunNumber >> 16);
		b[5] = (byte) (RunNumber >> 8);
		b[6] = (byte) (RunNumber);
		
		b[7] = (byte) (Code >> 8);
		b[8] = (byte) (Code);
		
		b[9] = (byte) (AddData >> 24);
		b[10] = (byte) (AddData >> 16);
		b[11] = (byte) (AddData >> 8);
		b[12] = (byte) (AddData);
		
		b[13] = (byte) (Lat >> 24);
		b[14] = (byte) (Lat >> 16);
		b[15] = (byte) (Lat >> 8);
		b[16] = (byte) (Lat);
		
		b[17] = (byte) (Longi >> 24);
		b[18] = (byte) (Longi >> 16);
		b[19] = (byte) (Longi >> 8);
		b[20] = (byte) (Longi);		
					
		SendToNetwork(b, 21);		
	}
	
	/**
	 * The text sits between the run number and the position; with n characters the length field is
	 * n + 12 and n + 15 bytes go out. For "OK", n is 2, the field is 14 and index ends at 17. Each
	 * char keeps only its low 8 bits.
	 */
	public void sendMsg(long RunNumber, String Msg, long AddData, long Lat, long Longi){                          
		byte[] b = new byte[Msg.length() + 15];
		
		for(int i=0; i<b.length; i++){
			b[i] = 0;
		}
		
		int index = 0;
		
		b[index++] = (byte) DATA_MSG;
		b[index++] = (byte) ((Msg.length() + 12) >> 8);
		b[index++] = (byte) (Msg.length() + 12);
		b[index++] = (byte) (RunNumber >> 24);
		b[index++] = (byte) (RunNumber >> 16);
		b[index++] = (byte) (RunNumber >> 8);
		b[index++] = (byte) (RunNumber);		
		
		for (int i=7; i<Msg.length() + 7; i++)
		{
			b[index++] = (byte) (Msg.charAt(i - 7));
		}
		
		b[index++] = (byte) (Lat >> 24);
		b[index++] = (byte) (Lat >> 16);
		b[index++] = (byte) (Lat >> 8);
		b[index++] = (byte) (Lat);	

		b[index++] = (byte) (Longi >> 24);
		b[index++] = (byte) (Longi >> 16);
		b[index++] = (byte) (Longi >> 8);
		b[index++] = (byte) (Longi);	
					
		// The post-increment passes the value of index before it changes, which equals the number
		// of bytes written.
		SendToNetwork(b, index++);
	}	

	/**
	 * Empty payload: the length field is 0 and only the 3-byte header follows the id.
	 */
	public void sendConfigAck(){                          
		byte[] b = new byte[4];
		
		for(int i=0; i<4; i++){
			b[i] = 0;
		}
		
		b[0] = CONFIG_ACK;
		b[1] = 0;
		b[2] = 0;
						
		SendToNetwork(b, 3);		
	}
	
	public void sendLocation(long Lat, long Longi){                          
		byte[] b = new byte[12];
		
		for(int i=0; i<12; i++){
			b[i] = 0;
		}
		
		b[0] = LOC_REPLY;
		b[1] = 0;
		b[2] = 8;
		b[3] = (byte) (Lat >> 24);
		b[4] = (byte) (Lat >> 16);
		b[5] = (byte) (Lat >> 8);
		b[6] = (byte) (Lat);		
		b[7] = (byte) (Longi >> 24);
		b[8] = (byte) (Longi >> 16);
		b[9] = (byte) (Longi >> 8);
		b[10] = (byte) (Longi);		
					
		SendToNetwork(b, 11);		
	}
	
	/**
	 * Packs the status flags, run number, car point, position and User into 24 fixed bytes, then
	 * AppData at one byte per char. The length field is AppData.length() + 21, the count after the
	 * header, kept to a single byte with the high length byte left at 0. AppData longer than 104
	 * characters overflows the 128-byte array.
	 */
	public void sendStatusReport(int logged, int status, int run_status, long run_number, int car_point, long Lat, long Longi, int User, String AppData){		
		byte[] b = new byte[128];
		
		for(int i=0; i<128; i++){
			b[i] = 0;
		}
		
		b[0] = SPEED_STATUS_REPORT;
		b[1] = 0;
		b[2] = (byte)((AppData.length() + 21) & 0xFF);						// Length
		b[3] = (byte)(logged & 0xFF);												// Logged
		b[4] = (byte)(status & 0xFF);												// Status
		b[5] = (byte)(run_status & 0xFF);											// Run Status
		b[6] = (byte)((run_number >> 24) & 0xFF);									// Run Number
		b[7] = (byte)((run_number >> 16) & 0xFF);									// Run Number
		b[8] = (byte)((run_number >> 8) & 0xFF);									// Run Number
		b[9] = (byte)(run_number & 0xFF);											// Run Number
		b[10] = (byte)((car_point >> 8) & 0xFF);										// Car Point
		b[11] = (byte)(car_point & 0xFF);										// Car Point
		b[12] = (byte) (Lat >> 24);													// Lat
		b[13] = (byte) (Lat >> 16);													// Lat
		b[14] = (byte) (Lat >> 8);													// Lat
		b[15] = (byte) (Lat);														// Lat
		b[16] = (byte) (Longi >> 24);												// Longi	
		b[17] = (byte) (Longi >> 16);												// Longi
		b[18] = (byte) (Longi >> 8);												// Longi
		b[19] = (byte) (Longi);														// Longi	
		b[20] = (byte) (User >> 24);
		b[21] = (byte) (User >> 16);
		b[22] = (byte) (User >> 8);
		b[23] = (byte) (User);
		
		for (int j=0; j < AppData.length(); j++){
			b[j+24] = (byte)AppData.charAt(j);
		}
		
		SendToNetwork(b, 24 + AppData.length());		
	}
	
	/**
	 * Unlike the other position messages, the reason byte follows Lat and Longi, making the
	 * payload 9 bytes and the send 12.
	 */
	public void sendQuitCad(int reason, long Lat, long Longi){                          // OK
		byte[] b = new byte[13];
		
		for(int i=0; i<13; i++){
			b[i] = 0;
		}
		
		b[0] = QUIT_CAD;
		b[1] = 0;
		b[2] = 9;
		b[3] = (byte) (Lat >> 24);
		b[4] = (byte) (Lat >> 16);
		b[5] = (byte) (Lat >> 8);
		b[6] = (byte) (Lat);		
		b[7] = (byte) (Longi >> 24);
		b[8] = (byte) (Longi >> 16);
		b[9] = (byte) (Longi >> 8);
		b[10] = (byte) (Longi);		
		b[11] = (byte) (reason & 0xFF);						
		SendToNetwork(b, 12);
	}
	
	/**
	 * SPEED_PANIC is above 0x7F, so storing it into the byte array needs the explicit byte cast.
	 */
	public void sendPanic(long Lat, long Longi){                          
		byte[] b = new byte[12];
		
		for(int i=0; i<12; i++){
			b[i] = 0;
		}
		
		b[0] = (byte) SPEED_PANIC;
		b[1] = 0;
		b[2] = 8;
		b[3] = (byte) (Lat >> 24);
		b[4] = (byte) (Lat >> 16);
		b[5] = (byte) (Lat >> 8);
		b[6] = (byte) (Lat);		
		b[7] = (byte) (Longi >> 24);
		b[8] = (byte) (Longi >> 16);
		b[9] = (byte) (Longi >> 8);
		b[10] = (byte) (Longi);		
					
		SendToNetwork(b, 11);		
	}	
	

	/**
	 * Decodes a pendency list into PendData, with byte 0 as the count capped at MAX_PEND_NBR. A
	 * count of 0 only clears NumberOfPendencies and returns false; any other count returns true
	 * and sets NumberOfPendencies to the capped count. If no '|' occurs in the buffer, records are
	 * fixed at 10 bytes, a two-byte zone number and an 8-character name, so record 1 reads its
	 * zone from bytes 11 and 12 and its name from 13 to 20. Otherwise each record is a zone number
	 * followed by a name ended by '|'.
	 */
	public boolean ExtractPendencies(byte[] buffer){           // OK - Extrai as Pendencias
		
		/*
		 * Returns true if array if is to be appended, false otherwise 
		 */
		int i;
		boolean append = false;
		// Each byte masked to 0..255 becomes the char with the same code, so names are read one
		// byte per character.
		char[] ascii = new char [buffer.length];
		
		for(i=0;i<buffer.length;i++){
			ascii[i] = (char) (buffer[i] & 0xFF);
		}
		
		// Built only to search for '|'; it decodes with the platform default charset.
		String AuxString = new String(buffer);
		
		int NbrPendReceived = buffer[0] & 0xFF;
				
		if (NbrPendReceived == 0){
			NumberOfPendencies = NbrPendReceived;
		}else{
			
			int PendIndex = 0;
		
			if(NbrPendReceived > MAX_PEND_NBR){					// E' superior
				NbrPendReceived = MAX_PEND_NBR;					// Nao extrai todas as pendencias
			}		
		
			if(AuxString.indexOf('|') == -1){			// Caso nao tenha os caracteres de elementos
			
				for(i=0; i<NbrPendReceived; i++){
				
					PendData[i].PendZoneNbr = buffer[(i*10) + 1] & 0xFF;						// Zone Number
				    PendData[i].PendZoneNbr = (PendData[i].PendZoneNbr << 8);							// Zone Number
				    PendData[i].PendZoneNbr += buffer[(i*10) + 2] & 0xFF;						// Zone Number
					PendData[i].PendName = String.copyValueOf(ascii, (i*10) + 3, 8);
				
				}
			
				NumberOfPendencies = NbrPendReceived;
				
				append = true;
			}else{										// Caso tenha itens separados por caracteres
				
				int index = 1;
				for(index = 1; index < buffer.length; index++){		// index++ salta o separador '|'
					
					int counter = 2;
				
					PendData[PendIndex].PendZoneNbr = buffer[index] & 0xFF;		// Zone Number
				    PendData[PendIndex].PendZoneNbr = (PendData[PendIndex].PendZoneNbr << 8);
				    PendData[PendIndex].PendZoneNbr += buffer[index + 1] & 0xFF;		// Zone Number
					PendData[PendIndex].PendName = "";															// Name of Pendency
					// Example: with bytes 2, 0, 5, 'A', 'B', '|', 0, 7, 'C', '|' the first pass
					// reads zone 5 and name AB and stops at index 5; the next pass starts at 6 and
					// reads zone 7 and name C, after which PendIndex reaches 2 and the loop ends.
					while(ascii[index + counter] != '|'){
						PendData[PendIndex].PendName += ascii[index + counter];
						counter++;
					}
					// Leaves index on the '|', so the for loop's increment steps over it to the
					// next zone number.
					index += counter;
				
					PendIndex++;
				
					if(PendIndex >= NbrPendReceived)	// Atingiu o limite de pendencias recebidas
					{
						break;							// Nao percorre mais o array de dados
					}
				}
				
				NumberOfPendencies = NbrPendReceived;
				append = true;
			}
		
		}
		return append;
	}
	
	/**
	 * Reuses the CODE_MSG layout of sendCodeMsg with run number 0, the two code bytes set from the
	 * constants shown, and the zone number of PendData[index] in the additional-data slot. index
	 * must lie in 0 to MAX_PEND_NBR - 1, and the zone number comes from an earlier
	 * ExtractPendencies call.
	 */
	public void sendRequestPend(int index, long Lat, long Longi){                          
		
		byte[] b = new byte[24];
		
		for(int i=0; i<24; i++){
			b[i] = 0;
		}
		
		b[0] = CODE_MSG;
		b[1] = 0;
		b[2] = 18;
		b[3] = 0;								// Run Number
		b[4] = 0;								// Run Number
		b[5] = 0;								// Run Number
		b[6] = 0;								// Run Number
		
		b[7] = (byte) (3);
		
		b[8] = (byte) (999);
		
		b[9] = (byte) (PendData[index].PendZoneNbr >> 24);
		b[10] = (byte) (PendData[index].PendZoneNbr >> 16);
		b[11] = (byte) (PendData[index].PendZoneNbr >> 8);
		b[12] = (byte) (PendData[index].PendZoneNbr);
		
		b[13] = (byte) (Lat >> 24);
		b[14] = (byte) (Lat >> 16);
		b[15] = (byte) (Lat >> 8);
		b[16] = (byte) (Lat);
		
		b[17] = (byte) (Longi >> 24);
		b[18] = (byte) (Longi >> 16);
		b[19] = (byte) (Longi >> 8);
		b[20] = (byte) (Longi);		
					
		SendToNetwork(b, 21);		
	}
	
	/**
	 * Fills Msg from a message payload: bytes 0 to 3 are the big-endian id and the text runs from
	 * byte 9 to length, decoded with the platform default charset; bytes 4 to 8 are not read. It
	 * also stamps the current Latitude and Longitude as "lat,long" and the device clock as
	 * dd-MM-yyyy HH:mm:ss. Call it right after Parser accepts the packet, because the CONFIRMED or
	 * UNCONFIRMED type comes from the Command field Parser set.
	 */
	public void ExtractMessageInfo(byte[] Buffer, MessageDatabase Msg, int length){
		String Text;
		
		// Shifting the top byte into bit 31 makes ids from 0x80000000 up come out as negative
		// ints.
		Msg.setMsgID(((Buffer[0] & 0xFF) << 24) + ((Buffer[1] & 0xFF) << 16) + ((Buffer[2] & 0xFF) << 8) + (Buffer[3] & 0xFF));
		Msg.setMsgReaded("UNREADED");
		Msg.setMsgRecPos(String.valueOf(Latitude) + "," + String.valueOf(Longitude));
		Msg.setMsgRecTime(new SimpleDateFormat ("dd-MM-yyyy HH:mm:ss").format(new Date()));	// Obtem a data atual e transforma em string (Hora recebida e do celular)
		Msg.setMsgResponse("");
		// A length below 9 makes the count negative and this String constructor throws.
		Text = new String(Buffer,9 ,length-9);
		Msg.setMsgText(Text);
		if (Command == MSG)
			Text = "CONFIRMED";
		else if (Command == UNCONF_MSG)
			Text = "UNCONFIRMED";
		Msg.setMsgType(Text);
		
	}

	/**
	 * Same MSG_ACK frame as sendMsgAck but from an int id, so an id held as a negative int still
	 * sends its four bytes unchanged.
	 */
	public void sendMessageAck(int MsgId){
		
		byte [] b = new byte[16];
		
		for(int i=0; i<16; i++){
			b[i] = 0;
		}		
		
		b[0] = (byte)MSG_ACK;
		b[1] = 0;
		b[2] = 4;
		b[3] = (byte)(MsgId >> 24);
		b[4] = (byte)(MsgId >> 16);
		b[5] = (byte)(MsgId >> 8);
		b[6] = (byte)(MsgId);
		
		SendToNetwork(b, 7);		
	}
	
	/**
	 * Acknowledges a client message by id with CLIENT_MSG_ACK; only bytes 0 to 6 of the 16-byte
	 * array are sent.
	 */
	public void sendClientMsgAck(int clientMsgId) {
byte[] b = new byte[16];
		
		for(int i=0; i<16; i++){
			b[i] = 0;
		}
		
		b[0] = (byte) CLIENT_MSG_ACK;
		b[1] = 0;
		b[2] = 4;
		b[3] = (byte) (clientMsgId >> 24);
		b[4] = (byte) (clientMsgId >> 16);
		b[5] = (byte) (clientMsgId >> 8);
		b[6] = (byte) (clientMsgId);

		SendToNetwork(b, 7);		
		
	}
}
