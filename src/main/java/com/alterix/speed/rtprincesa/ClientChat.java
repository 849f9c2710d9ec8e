package com.alterix.speed.rtprincesa;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

/**
 * activity_client_chat Activity for communication with the client.<br>
 * This shows how messages are sent and keeps a view of the messages
 * exchanged with the client.
 */

public class ClientChat extends ListActivity {
	public Timer mMsgTimer;
	ProgressDialog mWaitDialog;
	public long RunNumber;
	public PowerManager.WakeLock wl;

	private Handler mHandler = new Handler();
	private ListView listview;
	private ChatMsg mAdapter;
	private EditText textMessage;

	BroadcastReceiver mBroad;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_client_chat);
		setTitle(MainActivity.Titlename);
		Window W = getWindow();
		W.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		// Field where the message to send is typed
		textMessage = (EditText) findViewById(R.id.chatET);

		// Creates the adapter for the listview of messages
		mAdapter = new ChatMsg();

		if (getIntent().hasExtra("RunNumber")) {
			RunNumber = getIntent().getLongExtra("RunNumber", 0);
		}
		
		// Makes the button to send a new message.
		Button send = (Button) findViewById(R.id.sendBtn);
		send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Adds the typed text to the listview as an outgoing message
				mAdapter.addItem(textMessage.getText().toString());
				final Intent NewMsg = new Intent("com.gui_test.MSG_TO_CLIENT");
				NewMsg.putExtra("MSG", textMessage.getText().toString());

				SaveMsgFile(RunNumber, textMessage.getText().toString(), 1);

				mWaitDialog = ProgressDialog.show(ClientChat.this, "",
						"Aguarde...");
				mMsgTimer = new Timer();
				// Resend the message until acknowledged, giving up after 4 attempts
				mMsgTimer.schedule(new TimerTask() {
					int retry_attempts = 0;

					public void run() {

						retry_attempts++;

						if (retry_attempts < 5) {
							sendBroadcast(NewMsg, MainActivity.BROADCAST_PERMISSION);
						} else {
							mWaitDialog.cancel();
							mMsgTimer.cancel();
						}
					}

				}, 50, 5000);
			}
		});

		// Attaches the adapter on the listview
		setListAdapter(mAdapter);

		// Creates the broadcast to receive messages from other threads.
		mBroad = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				if (intent.getAction().equals("com.gui_test.CLOSE_ALL")) {
					finish();
				} else if (intent.getAction().equals(
						"com.gui_test.RUN_CANCEL_ACK")) {
					finish();
				} else if (intent.getAction().equals(
						"com.gui_test.MSG_FROM_CLIENT")) {

					mAdapter.addReceivedItem(intent.getStringExtra("MSG"));
				} else

					if (intent.getAction().equals("com.gui_test.MSG_CLIENT_ACK")) {
						// Set the progress dialog off
						mWaitDialog.cancel();
						mMsgTimer.cancel();
					}

			}

		};

		IntentFilter filter = new IntentFilter("com.gui_test.MSG_FROM_CLIENT");
		filter.addAction("com.gui_test.CLOSE_ALL");
		filter.addAction("com.gui_test.RUN_CANCEL_ACK");
		filter.addAction("com.gui_test.MSG_CLIENT_ACK");
		registerReceiver(mBroad, filter, MainActivity.BROADCAST_PERMISSION, null);

		// Reload the messages already saved for this run
		if (RunNumber != 0) {
			LoadMsgFile(RunNumber);
		}
	}

	/**
	 * This unregisters the receiver and stops a pending resend with its dialog.
	 */
	@Override
	public void onDestroy() {
		try {
			unregisterReceiver(mBroad);
		} catch (Exception e) {
			Log.d("EXCEPTION", "ClientChat OnDestroy, Unregister Receiver");
			e.printStackTrace();
		}
		if (mWaitDialog != null)
			mWaitDialog.cancel();
		if (mMsgTimer != null)
			mMsgTimer.cancel();
		super.onDestroy();
	}

	/**
	 * This saves the messages sent on this window. RunDataActivity, always
	 * beneath it, saves the received ones.<br>
	 * The run number is used as the file name. Each line starts with the
	 * direction followed by ':': 0 - MSG From Client, 1 - MSG From
	 * Application, and the rest is the message.
	 * 
	 * @param RunId
	 * @param Msg
	 * @param direction
	 */
	public void SaveMsgFile(long RunId, String Msg, int direction) {
		// Variable used to set file name based on RunNumber
		String FileName = "/" + String.valueOf(RunId) + ".msg";

		// Opens specific folder and creates it if needed
		File f = new File(Environment.getExternalStorageDirectory()
				+ "/SpeedCell");
		if (!f.exists())
			f.mkdirs();

		// Creates file with path f
		File F1 = new File(f, FileName);

		// Creates if not exists the file before writting lines
		if (!F1.exists())
			try {
				F1.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

		// Open the file for appending new messages
		try {
			FileWriter fileWritter;
			fileWritter = new FileWriter(
					Environment.getExternalStorageDirectory() + "/SpeedCell"
							+ FileName, true);
			Writer out = new BufferedWriter(fileWritter);
			try {
				out.write(String.valueOf(direction) + ":" + Msg + "\r\n");
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * This opens the file named after RunNumber with extension '.msg'.
	 * From that file the application shows on GUI the communication with the client.
	 * 
	 * @param RunNumber
	 */
	public void LoadMsgFile(long RunNumber) {
		// Variable used to set file name based on RunNumber
		String FileName = "/" + String.valueOf(RunNumber) + ".msg";
		File f = new File(Environment.getExternalStorageDirectory()
				+ "/SpeedCell" + FileName);

		try {
			InputStream inputStream;
			inputStream = new FileInputStream(f);

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					inputStream));
			StringBuilder stringBuilder = new StringBuilder();

			boolean done = false;

			while (!done) {
				String line = reader.readLine();
				done = (line == null);

				if (line != null) {
					// Adiciona um 'fim de linha' ao string original
					line = String.format("%s\r\n", line);
					stringBuilder.append(line);
				}
			}

			// Fecha os arquivos
			reader.close();
			inputStream.close();

			String lines[] = stringBuilder.toString().split("\r\n");

			for (int i = 0; i < (lines.length); i++) {

				// Get messages from file to ClientChat and put in listview
				if (lines[i].startsWith("0:")) {
					mAdapter.addReceivedItem(lines[i].substring(2));
				} else if (lines[i].startsWith("1:")) {
					mAdapter.addItem(lines[i].substring(2));
				}
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * This is the structure to create rows on GUI.<br>
	 * Each row contains a text field inside a layout.
	 */
	public static class ViewHolder {
		public LinearLayout layout;
		public TextView textView;
	}

	
	
	
	/**
	 * This is the adapter implementation; the TreeSet keeps the positions of
	 * received messages, so received messages have one background color and
	 * sent messages another.
	 */
	public class ChatMsg extends BaseAdapter {

		public static final int ITEM_TYPE_IN = 0;
		public static final int ITEM_TYPE_OUT = 1;
		public static final int LAYOUT_TYPES = 2;

		private ArrayList<String> mMsgData = new ArrayList<String>();
		private TreeSet mInOutType = new TreeSet();

		private LayoutInflater mInflater;

		public ChatMsg() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void addItem(final String item) {
			mMsgData.add(item);
			notifyDataSetChanged();
		}

		public void addReceivedItem(final String item) {
			mMsgData.add(item);
			// save the position of the received message
			mInOutType.add(mMsgData.size() - 1);
			notifyDataSetChanged();
		}

		@Override
		public int getItemViewType(int position) {
			return mInOutType.contains(position) ? ITEM_TYPE_IN : ITEM_TYPE_OUT;
		}

		@Override
		public int getViewTypeCount() {
			return LAYOUT_TYPES;
		}

		@Override
		public int getCount() {
			return mMsgData.size();
		}

		@Override
		public String getItem(int position) {
			return mMsgData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			int type = getItemViewType(position);
			// create view
			if (convertView == null) {
				holder = new ViewHolder();
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// set holder (View) elements by type of view
			switch (type) {
			case ITEM_TYPE_IN:
				convertView = mInflater.inflate(R.layout.listitem, null);
				holder.textView = (TextView) convertView
						.findViewById(R.id.text1);
				holder.layout = (LinearLayout) convertView
						.findViewById(R.id.lay2);

				holder.layout.setGravity(Gravity.RIGHT);
				holder.layout.setPadding(10, 10, 10, 10);
				holder.textView.setTextColor(Color.BLACK);
				holder.layout.setBackgroundColor(Color.WHITE);
				break;

			case ITEM_TYPE_OUT:
				convertView = mInflater.inflate(R.layout.listitem, null);
				holder.textView = (TextView) convertView
						.findViewById(R.id.text1);
				holder.layout = (LinearLayout) convertView
						.findViewById(R.id.lay2);

				holder.layout.setGravity(Gravity.LEFT);
				holder.layout.setPadding(10, 10, 10, 10);
				holder.textView.setTextColor(Color.BLACK);
				holder.layout.setBackgroundColor(0xFFCB6103);
				break;

			}

			convertView.setTag(holder);

			// set holder values
			holder.textView.setText(mMsgData.get(position));
			return convertView;
		}

	}

}
