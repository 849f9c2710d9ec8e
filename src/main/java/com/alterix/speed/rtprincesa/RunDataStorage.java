/*
 * Holds one run's data as public fields and fills them by decoding a received byte message in one
 * of two layouts. The constructor sets every string except Number and CallTime to empty, Code and
 * RunStatus to -1, RunCallStatus to RUN_CALL_RECEIVED, and stamps ReceivedTimeMillis with the
 * current clock. ExtractAll reads a fixed header followed by three '|'-terminated text fields and
 * sets RunVersion to 0. ExtractAllv2 reads the same header followed by tag-length-value objects,
 * composes Address from the street parts and sets RunVersion to 1. Both decoders map each byte
 * 0–255 to the char with that code, and neither touches positions, collected or finished times, or
 * status.
 */
package com.alterix.speed.rtprincesa;

import android.content.Context;
import android.os.Handler;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class RunDataStorage implements Serializable
{
    
    /**
     * Fixed so Java serialization does not derive an ID from the class shape; changing it makes
     * objects serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Values for RunCallStatus; the constructor starts at RUN_CALL_RECEIVED, and no constant here
     * has the value 2.
     */
    public static final int RUN_CALL_RECEIVED = 0;
    public static final int RUN_CALL_ACCEPTED = 1;
    public static final int RUN_CALL_CONFIRMED = 3;
    
    /**
     * Values for RunStatus; RunDatabase maps each of these five to a fixed text and any other
     * value, including the constructor's -1, to a fallback text.
     */
    public static final int RUN_ACCEPTED        = 0;
    public static final int RUN_REJECTED        = 1;
    public static final int RUN_TIMEOUT         = 2;
    public static final int RUN_ABORTED_BY_BS   = 3;
    public static final int RUN_ABORTED_BY_CL   = 4;
    
    /**
     * Tag bytes recognised by ExtractAllv2; an object whose tag is not one of these is skipped by
     * its length.
     */
    public static final int OBJ_CLIENT = 1;
    public static final int OBJ_STREET = 2;
    public static final int OBJ_NUMBER = 3;
    public static final int OBJ_NEIGHBOR = 4;
    public static final int OBJ_COMPLEMENT = 5;
    public static final int OBJ_CITY = 6;
    public static final int OBJ_ORIGIN = 7;
    public static final int OBJ_CLIENT_LAT = 8;
    public static final int OBJ_CLIENT_LONG = 9;
    public static final int OBJ_PHONE = 10;
    public static final int OBJ_ADD_DATA = 11;
    public static final int OBJ_ENTERPRISE = 12;
    
    /**
     * Wall-clock milliseconds taken at construction, not the time carried in the message, which
     * goes to ReceivedTime.
     */
    public long ReceivedTimeMillis;
    public long ShowPhoneTime;  // time the user clicked on show phone
    
    public int Code;
    
    /**
     * Filled from bytes 0–3 as a big-endian value summed in int before widening, so a first byte
     * of 0x80 or more yields a negative number.
     */
    public long RunNumber;
    public String RunType;
    public String RunPayment;
    public String Client;
    public String Enterprise;
    /**
     * In version 1 this is composed from Street, Number, Neighbor and City; in version 0 it is
     * read directly as the second '|' field.
     */
    public String Address;
    public String AdditionalInfo;
    public String Street;
    /**
     * Together with CallTime, the only string the constructor leaves null; ExtractAll never sets
     * it.
     */
    public String Number;
    public String Neighbor;
    public String Compl;
    public String City;
    public String Origin;
    /**
     * Kept as the raw text of the tagged object; nothing here parses them as numbers.
     */
    public String ClientLat;
    public String ClientLong;
    public String Phone;
    public String ReceivedTime;
    public String CollectedTime;
    public String FinishedTime;
    public String CallTime;
    /**
     * Two values each; RunDatabase reads index 0 as latitude and index 1 as longitude, and both
     * start at 0.
     */
    public long[] ReceivedPosition;
    public long[] CollectedPosition;
    public long[] FinishedPosition;
    
    public int RunStatus;
    
    /**
     * 0 after ExtractAll and 1 after ExtractAllv2, so it records which layout filled the object.
     */
    public int RunVersion;

    public int RunCallStatus;
    
    public boolean Collected;
    
    
    /**
     * Starts every field in a known state; ExtractAllv2 calls equals on Street, Neighbor and City,
     * so these must stay non-null.
     */
    public RunDataStorage(Context cx, Handler buttonHandler)
    {
        this.Code = -1;
        this.RunNumber = 0;
        this.RunType = "";
        this.RunPayment = "";
        this.Client = "";
        this.Address = "";
        this.AdditionalInfo = "";
        
        this.Collected = false;
        
        this.ReceivedTime = "";
        this.CollectedTime = "";
        this.FinishedTime = "";
        
        this.ReceivedPosition = new long[2];
        this.CollectedPosition = new long[2];
        this.FinishedPosition = new long[2];
        
        this.RunStatus = -1;
        this.RunCallStatus = RUN_CALL_RECEIVED;
        
        this.ReceivedTimeMillis = System.currentTimeMillis();
        
        this.ShowPhoneTime = 0;  // no time present
        
        this.ClientLat = "";
        this.ClientLong = "";
        
        this.Street = "";
        this.Neighbor = "";
        this.Compl = "";
        this.City = "";
        this.Origin = "";
        this.Phone = "";
        this.Enterprise = "";
        
        this.RunVersion = 0;
    }
    
    /**
     * Decodes the pipe layout: bytes 0–3 run number, 4–5 hour and minute, 6–8 day, month and
     * two-digit year, 9–15 RunType, 16–24 RunPayment, then Client, Address and AdditionalInfo,
     * each ended by a '|'. Fields absent from this layout keep their previous values.
     */
    public void ExtractAll(byte[] runData)
    
    {
        
        // Keeping string indices equal to byte offsets is what lets the indexOf results below be
        // used directly as indices into runData.
        String Data = new String(runData, Charset.forName("ISO-8859-1"));	// one char per byte
        
        RunNumber = ((runData[0] & 0xFF) << 24) + ((runData[1] & 0xFF) << 16) +
                ((runData[2] & 0xFF) << 8) + (runData[3] & 0xFF);
        
        int Hour = runData[4];
        int Minute = runData[5];
        // No seconds are carried in the message, so the formatted time always falls on a whole
        // minute.
        int Second = 0;
        
        int Day = runData[6];
        int Month = runData[7];
        int Year = runData[8];
        
        int startindex = 9, endindex = startindex + 7;
        
        RunType = "";
        
        for (int i = 0; i < 7; i++)
        {
            RunType += (char) (runData[startindex + i] & 0xFF);
        }
        
        startindex = endindex;
        endindex = startindex + 9;
        
        RunPayment = "";
        
        // Offset 16 is the startindex set just above, so RunPayment covers bytes 16–24.
        for (int i = 0; i < 9; i++)
        {
            RunPayment += (char) (runData[16 + i] & 0xFF);
        }
        
        startindex = endindex;
        // The first '|' at or after byte 25 ends Client, so Client is bytes 25 up to that
        // separator.
        endindex = Data.indexOf('|', startindex);
        
        Client = "";
        
        for (int i = 0; i < (endindex - 25); i++)
        {
            Client += (char) (runData[25 + i] & 0xFF);
        }
        
        startindex = endindex + 1;
        // Data is cut to what follows that '|', so indexOf gives an offset relative to startindex,
        // and adding startindex makes it absolute again. Example: bytes from 25 reading Ana|Rua
        // X|obs| end Client at 28, set startindex to 29, Data starts Rua X| so indexOf is 5,
        // endindex is 34, and Address is Rua X.
        Data = Data.substring(endindex + 1);
        endindex = startindex + Data.indexOf('|');
        
        Address = "";
        
        for (int i = 0; i < (endindex - startindex); i++)
        {
            Address += (char) (runData[startindex + i] & 0xFF);
        }
        
        // Same step for the third field: in the example Data becomes obs|, startindex is 35,
        // endindex 38, and AdditionalInfo is obs.
        Data = Data.substring(Data.indexOf('|') + 1);
        startindex = endindex + 1;
        endindex = startindex + Data.indexOf('|');
        
        AdditionalInfo = "";
        
        for (int i = 0; i < (endindex - startindex); i++)
        {
            AdditionalInfo += (char) (runData[startindex + i] & 0xFF);
        }
        
        SimpleDateFormat AuxDate = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        Calendar cal = Calendar.getInstance();
        // Calendar months count from 0, hence Month - 1; the millisecond field keeps its current
        // value, which the pattern does not print.
        cal.set(Year + 2000, Month - 1, Day, Hour, Minute, Second);
        
        ReceivedTime = AuxDate.format(cal.getTime());
        RunVersion = 0;
        
    }


    /**
     * Decodes the tagged layout: the same header in bytes 0–24, then from byte 27 a sequence of
     * objects, each a tag byte, a two-byte big-endian length and that many data bytes; bytes 25
     * and 26 are not read. A repeated tag keeps the later value, because each case resets its
     * field first, and a field whose tag is absent keeps its previous value.
     */
    public void ExtractAllv2(byte[] runData, int len)

    {

        int Hour, Minute, Second, Day, Month, Year;
        int ObjLen;

        String Data = new String(runData);

        RunNumber = ((runData[0] & 0xFF) << 24) + ((runData[1] & 0xFF) << 16) +
                ((runData[2] & 0xFF) << 8) + (runData[3] & 0xFF);

        Hour = runData[4];
        Minute = runData[5];
        Second = 0;

        Day = runData[6];
        Month = runData[7];
        Year = runData[8];

        int startindex = 9, endindex = startindex + 7, tag = 0;


        RunType = "";

        for (int i = 0; i < 7; i++)
        {
            RunType += (char) (runData[startindex + i] & 0xFF);
        }

        startindex = endindex;
        endindex = startindex + 9;

        RunPayment = "";

        for (int i = 0; i < 9; i++)
        {
            RunPayment += (char) (runData[16 + i] & 0xFF);
        }

        // tagged objects: 1 byte tag, 2 bytes length (big endian), then the data
        startindex = 27;

        // Reads are bounded by the smaller of len and the array length, so a len larger than the
        // array cannot push indexing past its end.
        int limit = Math.min(len, runData.length);

        do
        {
            // Fewer than three bytes left means there is no complete object header, so decoding
            // stops; on the first pass of the do-while this also covers an empty object area.
            if (startindex + 3 > limit)
            {
                break;
            }

            // Read as a signed byte: 1–12 match the OBJ_ constants, while any byte above 127
            // becomes negative and falls to default.
            tag = runData[startindex];

            // Length is 0–65535. Example: bytes 01 00 03 followed by Ana give tag 1 and ObjLen 3,
            // so Client becomes Ana and startindex moves from 27 to 33.
            ObjLen = ((runData[startindex + 1] & 0xFF) << 8) + ((runData[startindex + 2] & 0x00FF));

            // An object whose data would run past the limit ends decoding, so it and everything
            // after it stay unread.
            if (startindex + 3 + ObjLen > limit)
            {
                break;
            }

            switch (tag)
            {
                case OBJ_CLIENT:
                    ObjLen = ((runData[startindex + 1] & 0xFF) << 8) + ((runData[startindex + 2] & 0x00FF));
                    startindex += 3;

                    Client = "";
                    for (int i = 0; i < ObjLen; i++)
                    {
                        Client += (char) (runData[startindex + i] & 0xFF);
                    }
                    startindex += ObjLen;

                break;
                case OBJ_STREET:
                    ObjLen = ((runData[startindex + 1] & 0xFF) << 8) + ((runData[startindex + 2] & 0x00FF));
                    startindex += 3;

                    Street = "";
                    for (int i = 0; i < ObjLen; i++)
                    {
                        Street  += (char) (runData[startindex + i] & 0xFF);
                    }
                    startindex += ObjLen;

                break;
                case OBJ_NUMBER:
                    ObjLen = ((runData[startindex + 1] & 0xFF) << 8) + ((runData[startindex + 2] & 0x00FF));

                    startindex += 3;

                    Number = "";
                    for (int i = 0; i < ObjLen; i++)
                    {
                        Number += (char) (runData[startindex + i] & 0xFF);
                    }
                    startindex += ObjLen;

                break;
                case OBJ_NEIGHBOR:
                    ObjLen = ((runData[startindex + 1] & 0xFF) << 8) + ((runData[startindex + 2] & 0x00FF));

                    startindex += 3;

                    Neighbor = "";
                    for (int i = 0; i < ObjLen; i++)
                    {
                        Neighbor += (char) (runData[startindex + i] & 0xFF);
                    }
                    startindex += ObjLen;

                    break;
                case OBJ_COMPLEMENT:
                    ObjLen = ((runData[startindex + 1] & 0xFF) << 8) + ((runData[startindex + 2] & 0x00FF));
                    startindex += 3;

                    Compl = "";
                    for (int i = 0; i < ObjLen; i++)
                    {
                        Compl += (char) (runData[startindex + i] & 0xFF);
                    }
                    startindex += ObjLen;

                    break;
                case OBJ_CITY:
                    ObjLen = ((runData[startindex + 1] & 0xFF) << 8) + ((runData[startindex + 2] & 0x00FF));
                    startindex += 3;

                    City = "";
                    for (int i = 0; i < ObjLen; i++)
                    {
                        City += (char) (runData[startindex + i] & 0xFF);
                    }
                    startindex += ObjLen;

                    break;
                case OBJ_ORIGIN:
                    ObjLen = ((runData[startindex + 1] & 0xFF) << 8) + ((runData[startindex + 2] & 0x00FF));
                    startindex += 3;

                    Origin = "";
                    for (int i = 0; i < ObjLen; i++)
                    {
                        Origin += (char) (runData[startindex + i] & 0xFF);
                    }
                    startindex += ObjLen;

                    break;
                case OBJ_CLIENT_LAT:
                    ObjLen = ((runData[startindex + 1] & 0xFF) << 8) + ((runData[startindex + 2] & 0x00FF));
                    startindex += 3;

                    ClientLat = "";
                    for (int i = 0; i < ObjLen; i++)
                    {
                        ClientLat += (char) (runData[startindex + i] & 0xFF);
                    }
                    startindex += ObjLen;

                    break;
                case OBJ_CLIENT_LONG:
                    ObjLen = ((runData[startindex + 1] & 0xFF) << 8) + ((runData[startindex + 2] & 0x00FF));
                    startindex += 3;

                    ClientLong = "";
                    for (int i = 0; i < ObjLen; i++)
                    {
                        ClientLong += (char) (runData[startindex + i] & 0xFF);
                    }
                    startindex += ObjLen;

                    break;
                case OBJ_PHONE:
                    ObjLen = ((runData[startindex + 1] & 0xFF) << 8) + ((runData[startindex + 2] & 0x00FF));
                    startindex += 3;

                    Phone = "";
                    for (int i = 0; i < ObjLen; i++)
                    {
                        Phone += (char) (runData[startindex + i] & 0xFF);
                    }
                    startindex += ObjLen;

                    break;
                case OBJ_ADD_DATA:
                    ObjLen = ((runData[startindex + 1] & 0xFF) << 8) + ((runData[startindex + 2] & 0x00FF));
                    startindex += 3;

                    AdditionalInfo = "";
                    for (int i = 0; i < ObjLen; i++)
                    {
                        AdditionalInfo += (char) (runData[startindex + i] & 0xFF);
                    }
                    startindex += ObjLen;

                    break;
                case OBJ_ENTERPRISE:
                    ObjLen = ((runData[startindex + 1] & 0xFF) << 8) + ((runData[startindex + 2] & 0x00FF));
                    startindex += 3;

                    Enterprise = "";
                    for (int i = 0; i < ObjLen; i++)
                    {
                        Enterprise += (char) (runData[startindex + i] & 0xFF);
                    }
                    startindex += ObjLen;

                    break;
                default:
                    // Unknown tags are skipped whole. Every branch advances startindex by at least
                    // 3, so the loop makes progress even on zero-length objects.
                    startindex += 3 + ObjLen;

                    break;
            }
        }while (startindex < len);
        
        SimpleDateFormat AuxDate = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        Calendar cal = Calendar.getInstance();
        cal.set(Year + 2000, Month - 1, Day, Hour, Minute, Second);

        ReceivedTime = AuxDate.format(cal.getTime());

        RunVersion = 1;

        // Address is rebuilt on every call, so it keeps nothing from an earlier decode. Example:
        // Street Rua A, Number 10, Neighbor Centro and City X give Rua A, 10 - Centro - X; with
        // Street empty the result starts with the separator, as in , 10.
        Address = "";

        if (!Street.equals(""))
        {
            Address = Street;
        }

        // Number alone needs a null check, because the constructor never initialises it, while
        // Street, Neighbor and City start as empty strings.
        if (Number != null && !Number.equals(""))
        {
            Address = Address + ", " + Number;
        }

        if (!Neighbor.equals(""))
        {
            Address = Address + " - " + Neighbor;
        }

        if (!City.equals(""))
        {
            Address = Address + " - " + City;
        }

    }
}
