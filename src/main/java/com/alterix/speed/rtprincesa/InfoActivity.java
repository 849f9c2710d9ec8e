/*
 * Info screen built from the "Stats" intent extra, the device's IPv4 addresses, the last user and
 * the car id. It also stores the navigation app choice and two option flags. Choices persist under
 * the external-storage SpeedCell directory: navtype.dat holds one byte and app_conf.dat holds
 * CRLF-separated "0"/"1" lines. They are also copied into static MainActivity fields. onCreate
 * wires the views, restores the saved choices and collects addresses, and onStart formats the
 * text. onStop and onResume clear notifications, and onResume may switch Wi-Fi off according to a
 * string resource.
 */
package com.alterix.speed.rtprincesa;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

public class InfoActivity extends Activity {

    public TextView mTvInfo;
    public CheckBox chkBeep, chkScreen;
    public RadioButton rdGoogle, rdWaze;
    public boolean UseWifi;

    /**
     * Filled once in onCreate and read in onStart, one address per CRLF-terminated line.
     */
    StringBuffer InetAddresses = new StringBuffer (1024);

    StatisticsInfo Stats;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_activity);

        setTitle (MainActivity.Titlename);

        // Boolean.valueOf is true only for "true", ignoring case; any other resource value leaves
        // UseWifi false, which makes onResume turn Wi-Fi off.
        UseWifi = Boolean.valueOf (getString (R.string.USEWIFI));

        mTvInfo = (TextView) findViewById (R.id.tvInfo);

        Stats = new StatisticsInfo ();

        // onStart reads this object's fields, so the launching intent must supply the "Stats"
        // extra.
        Stats = (StatisticsInfo ) getIntent ().getSerializableExtra ("Stats");

        // Must follow the mTvInfo lookup because it sets that view's text size.
        AdjustTextFontSize ();

        rdGoogle = (RadioButton)findViewById(R.id.radio0);
        rdWaze = (RadioButton)findViewById(R.id.radio1);

        chkBeep = (CheckBox)findViewById (R.id.chkBeep);
        chkScreen = (CheckBox)findViewById (R.id.chkScreen);

        rdGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Code 0 means the Google radio and 1 the Waze radio; ReadNavFile maps 0 to Google
                // and any other value to Waze.
                SaveNavFile(0);
                MainActivity.UseWaze = false;
            }
        });

        rdWaze.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SaveNavFile(1);
                MainActivity.UseWaze = true;
            }
        });

        chkBeep.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick( View v ) {
                String AppConf = new String ();

                if ( chkBeep.isChecked () )
                {
                    AppConf = AppConf + "1\r\n";
                    MainActivity.BeepPendWhenOffline = false;
                }
                else
                {
                    AppConf = AppConf + "0\r\n";
                    MainActivity.BeepPendWhenOffline = true;
                }

                if ( chkScreen.isChecked () )
                {
                    AppConf = AppConf + "1\r\n";
                    MainActivity.PopPendOnScreen = true;
                }
                else
                {
                    AppConf = AppConf + "0\r\n";
                    MainActivity.PopPendOnScreen = false;
                }

                SaveAppConf ( AppConf );
            }
        });

        chkScreen.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick( View v ) {
                // Same encoding as the beep listener, so clicking either box rewrites both lines.
                String AppConf = new String ();

                if ( chkBeep.isChecked () )
                {
                    AppConf = AppConf + "1\r\n";
                    MainActivity.BeepPendWhenOffline = false;
                }
                else
                {
                    AppConf = AppConf + "0\r\n";
                    MainActivity.BeepPendWhenOffline = true;
                }

                if ( chkScreen.isChecked () )
                {
                    AppConf = AppConf + "1\r\n";
                    MainActivity.PopPendOnScreen = true;
                }
                else
                {
                    AppConf = AppConf + "0\r\n";
                    MainActivity.PopPendOnScreen = false;
                }

                SaveAppConf ( AppConf );
            }
        });

        // ReadNavFile returns 0 when the directory or file is missing or a read fails. An empty
        // file reads as -1 and so selects Waze.
        if ( ReadNavFile () == 0 )
        {
            rdGoogle.setChecked (true);
        } else {
            rdWaze.setChecked (true);
        }

        // Only the checkbox states are restored, and the MainActivity fields are left untouched. A
        // null result keeps the layout defaults. An empty file splits to [""] and unchecks both
        // boxes, and the length check covers a one-line file.
        String AppConf = ReadAppConf ();
        if (AppConf != null)
        {
            String lines[] = AppConf.split ("\r\n");
            if ( lines[0].equals ("1") )
            {
                chkBeep.setChecked (true);
            }
            else
            {
                chkBeep.setChecked (false);
            }

            if ( lines.length > 1 && lines[1].equals ("1") )
            {
                chkScreen.setChecked (true);
            }
            else
            {
                chkScreen.setChecked (false);
            }
        }

        // Create IP's String
        try {
            // Keeps every non-loopback IPv4 address across all interfaces. On SocketException the
            // buffer is reset to empty so onStart still prints "IPs: ".
            ArrayList<NetworkInterface> allInterfaces = Collections.list( NetworkInterface.getNetworkInterfaces() );
            for ( NetworkInterface net : allInterfaces ) {

                Enumeration<InetAddress> enumIpAddr = net.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();

                    if ( !inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address ) {

                        InetAddresses.append( inetAddress.getHostAddress().toString() + "\r\n" );
                    }
                }
            }
        }
        catch ( SocketException e )
        {
            e.printStackTrace ();
            InetAddresses = null;
            InetAddresses = new StringBuffer ();
            InetAddresses.append ("");
        }
    }

    @Override
    public void onStart() {
        // EditoraId is empty, so the text starts with two blank lines.
        String EditoraId = new String ();
        EditoraId = "";

        String AuxInfoText = new String ();

        AuxInfoText = EditoraId;

        AuxInfoText += "\n\nHora de Login: " + Stats.LoginTime + "\n";
        AuxInfoText += "Corridas recebidas desde o login: " + String.valueOf (Stats.RunsReceived) + "\n";
        AuxInfoText += "Corridas aceitas desde o login: " + String.valueOf (Stats.RunsAccepted) + "\n";
        AuxInfoText += "Corridas recusadas desde o login: " + String.valueOf (Stats.RunsRefused) + "\n";
        AuxInfoText += "Corridas perdidas desde o login: " + String.valueOf (Stats.RunsLost) + "\n";

        AuxInfoText += "\n\n";
        AuxInfoText += "IPs: " + InetAddresses.toString() + "\r\n";
        AuxInfoText += "Usu\u00e1rio: " + String.valueOf (MainActivity.LastLoggedUser) + "\r\n";
        // The mask keeps the low 16 bits as an unsigned value from 0 to 65535; for example,
        // 0x12345 shows as 0x2345 = 9029.
        AuxInfoText += "Carro: " + String.valueOf (MainActivity.RtId & 0xFFFFL);

        mTvInfo.setText (AuxInfoText);
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStop()
    {
        // Clears every notification of the app. CreatNotification is called only when the activity
        // is being hidden, not when it is finishing.
        NotificationManager nm = (NotificationManager) getSystemService (Context.NOTIFICATION_SERVICE);
        nm.cancelAll ();
        // Create Notification
        if ( ! isFinishing() )
        {
            CreatNotification ();
        }
        super.onStop();
    }

    @Override
    public void onResume()
    {
        NotificationManager nm = (NotificationManager) getSystemService (Context.NOTIFICATION_SERVICE);
        nm.cancelAll ();

        // Requests Wi-Fi off, then polls up to 10 times at 100 ms, so onResume can hold the main
        // thread for about 1 s while the state settles.
        if (UseWifi == false) {
            WifiManager wifiManager = (WifiManager) getApplicationContext ().getSystemService (Context.WIFI_SERVICE);
            wifiManager.setWifiEnabled (false);
            for (int i = 0; i < 10 && wifiManager.isWifiEnabled (); i++) SystemClock.sleep (100);
        }
        super.onResume ();
    }

    /**
     * Takes the longer side in pixels and divides it by densityDpi using integer division.
     * Example: 1920/480 = 4 gives 12+4 = 16 sp, and 1280/160 = 8 gives 20+4 = 24 sp.
     */
    public void AdjustTextFontSize()
    {
        float TextSize;
        Display display = getWindowManager ().getDefaultDisplay ();
        int width = display.getWidth ();  // deprecated
        int height = display.getHeight ();  // deprecated

        DisplayMetrics metrics = new DisplayMetrics ();
        getWindowManager ().getDefaultDisplay ().getMetrics (metrics);

        float screenSize;

        if ( height > width )
        {
            screenSize = height / metrics.densityDpi;
        } else {
            screenSize = width / metrics.densityDpi;
        }

        if ( screenSize < 7 )
        {
            TextSize = 12;
        } else {
            TextSize = 20;
        }

        mTvInfo.setTextSize (TextSize + 4);
    }

    public void CreatNotification()
    {
    }

    public void SaveNavFile( int type )
    {
        // Writes only if SpeedCell already exists and never creates it. Only the low byte of type
        // is written, the file is overwritten, and errors are ignored.
        File f = new File (Environment.getExternalStorageDirectory () + "/SpeedCell");
        if (f.exists ())
        {
            // file exists.
            File F1 = new File (f, "/navtype.dat");
            OutputStream ConfigOut;
            try {
                ConfigOut = new FileOutputStream (F1);
                ConfigOut.write( (byte)type );
                ConfigOut.close ();
            }catch ( Exception e )
            {

            }
        }
    }

    /**
     * Returns the first byte (0–255), or -1 for an empty file, and 0 when the directory or file is
     * missing or an I/O error occurs.
     */
    public static int ReadNavFile( )
    {
        File f = new File (Environment.getExternalStorageDirectory () + "/SpeedCell");
        int data;
        if (f.exists ())
        {
            // file exists.
            File F1 = new File (f, "/navtype.dat");
            if (F1.exists ()) {
                InputStream Config;
                try {
                    Config = new FileInputStream (F1);
                    data = Config.read ();
                    Config.close ();
                } catch (FileNotFoundException e) {
                    e.printStackTrace ();
                    data = 0;
                } catch (IOException e) {
                    e.printStackTrace ();
                    data = 0;
                }
            } else {

                data = 0;
            }
        } else {

            data = 0;
        }
        return ( data );
    }

    /**
     * Overwrites app_conf.dat with the string's bytes in the default charset; nothing happens if
     * SpeedCell is absent, and errors are ignored.
     */
    public void SaveAppConf( String Config )
    {
        File f = new File (Environment.getExternalStorageDirectory () + "/SpeedCell");
        if (f.exists ())
        {
            // file exists.
            File F1 = new File (f, "/app_conf.dat");
            OutputStream ConfigOut;
            try {
                ConfigOut = new FileOutputStream (F1);
                ConfigOut.write( Config.getBytes () );
                ConfigOut.close ();
            }catch ( Exception e )
            {

            }
        }
    }

    /**
     * Returns at most 16 bytes of app_conf.dat as a string, or null when the directory or file is
     * missing or reading fails.
     */
    public static String ReadAppConf()
    {
        File f = new File (Environment.getExternalStorageDirectory () + "/SpeedCell");
        String data;
        if (f.exists ())
        {
            byte[] ConfigBuffer = new byte[16];
            // file exists.
            File F1 = new File (f, "/app_conf.dat");
            if (F1.exists ()) {
                InputStream Config;
                try {
                    Config = new FileInputStream (F1);

                    int bytesCount = 0;
                    int readed_data;
                    while (true)
                    {
                        readed_data = Config.read ();

                        // Stores bytes while there is room and stops at end of file or when the
                        // buffer is full, so longer files are cut to their first 16 bytes.
                        // Example: "1\r\n0\r\n" stores 6 bytes, then the 7th read returns -1 and
                        // the stream is closed.
                        if ( readed_data != -1 && bytesCount < ConfigBuffer.length )
                        {
                            ConfigBuffer[bytesCount++] = ( byte ) (readed_data & 0xFF);
                        }

                        if ( readed_data == -1 || bytesCount >= ConfigBuffer.length )
                        {
                            Config.close ();
                            break;
                        }
                    }

                    // Decodes only the bytes actually read, using the default charset.
                    data = new String( ConfigBuffer, 0, bytesCount );

                } catch (FileNotFoundException e) {
                    e.printStackTrace ();
                    data = null;
                } catch (IOException e) {
                    e.printStackTrace ();
                    data = null;
                }
            } else {
                data = null;
            }
        } else {
            data = null;
        }
        return ( data );
    }
}
