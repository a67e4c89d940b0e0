/*
 * Walks the user through joining a module's Wi-Fi access point and sending it setup commands over
 * TCP. onCreate enables Wi-Fi, deletes any saved profile for the module and starts a scan.
 * mReceiver hands each scan to getWIFIScanResult, which matches SSIDs against a prefix plus
 * B11.txtMac and joins the match through connWizfi250. A second button press opens jsd.socket in
 * OpenConnection and shows a popup for a room name; confirming it sends the setup commands and
 * starts a 15 s timer. Replies pass through the reads queue to showUpdate, which on OK sends a
 * reset and stores the BSSID and room name in pcsTB.
 */
package u153.uth.uth210;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

public class B21 extends BaseActivity {

	WifiManager wifimanager; // wifi 제어하기 위해 배치
	
	// for wifi list
	private List<ScanResult> mScanResult;
	/**
	 * Counts scans in which no matching SSID appeared; initWIFIScan resets it to 0, and the search
	 * gives up after the third miss.
	 */
	private int scanCount = 0;
	String text = "";
	String result = "";
	/**
	 * SSID of the matched module, empty until a scan finds it; connWizfi250 joins it and sendData
	 * puts it into the setup command.
	 */
	String w250SSID = ""; 
	/**
	 * BSSID of the matched module, upper-cased; showUpdate stores it as the mac key of the saved
	 * row.
	 */
	static String w250BSSID = ""; 	
	int networkId = 0;
	public String mSSID = "";
	/**
	 * Decides what the button does: false rescans, true opens the socket and shows the room-name
	 * popup; it becomes true once connWizfi250 succeeds.
	 */
	boolean connAP = false;

    Button b21btn01;
    TextView b21txt01;
    
	/**
	 * The single progress dialog on screen; each createThreadAndDialog call replaces the
	 * reference, and later steps dismiss whichever one it holds.
	 */
	private ProgressDialog loagindDialog;
	
	Timer timer;
	TimerTask timerTask;
	/**
	 * Room name typed in the popup; showUpdate saves it beside the BSSID.
	 */
	static String roomNm = "";
	/**
	 * Shared by every instance; onDestroy removes all pending callbacks on it, including the
	 * showUpdate posts queued by OpenConnection.
	 */
	final static Handler handler = new Handler();
	
	/**
	 * Set to 1 by showUpdate on an OK reply; the timer task reads it to choose the success or
	 * failure dialog.
	 */
	int revalOK = 0;
	
    // for sqlite
	String dbName = "pcsDB.db";
	int dbMode = Context.MODE_PRIVATE;
    /**
     * Static so that the static insertData can reach the same handle.
     */
    static SQLiteDatabase db; 
    static String tableName = "pcsTB";
	ArrayList<MyItem> arItem; 	
	
	private Context mContext;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.b21);
		// 화면이 세로모드로만 설정
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
		jsd.state = 21;
		mContext = this;
		// db is shared by the class, so the handle of an earlier screen is closed first.
		if(db != null) {
			db.close();
		}
		db = openOrCreateDatabase(dbName, dbMode, null);
		b21txt01 = (TextView)findViewById(R.id.b21txt01); 
		b21btn01 = (Button)findViewById(R.id.b21btn01);
		wifimanager = (WifiManager) getSystemService(WIFI_SERVICE);
		if(wifimanager.isWifiEnabled() == false) {
			wifimanager.setWifiEnabled(true); 
		}
		// The dialog is shown before the blocking wait below and stays up until the scan outcome
		// dismisses it.
		createThreadAndDialog(0);
		// Polls every 300 ms, for at most 3 s, until Wi-Fi reports enabled; configured networks are
		// read only after that.
		int w = 0;
		while(wifimanager.isWifiEnabled() != true && w++ < 10) {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		List<WifiConfiguration> configs = wifimanager.getConfiguredNetworks();
		for (WifiConfiguration config : configs) { 
			// Configured SSIDs are stored in double quotes, so characters 1 to 17 are compared
			// with the 11-character prefix plus the MAC text; the texts can only be equal when the
			// MAC text has 6 characters, since 11 + 6 = 17. The length check keeps the substring
			// in range, and only the first matching profile is removed.
			if(config.SSID.toString().length() > 18  && config.SSID.toString().substring(1, 18).equals("W_AP_0008DC" + B11.txtMac.getText() ) ) {  
				wifimanager.removeNetwork(config.networkId); 
				wifimanager.saveConfiguration();
				break;
			}
		}
		// Scan results arrive later through mReceiver, so onCreate returns with the dialog still
		// showing.
		initWIFIScan();
		b21btn01.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(connAP == false) {
					// Until a module is joined, each press shows the dialog again and restarts the
					// scan with scanCount back at 0.
					createThreadAndDialog(0);
					initWIFIScan();
				} else {
					// OpenConnection connects on its own thread, so the Wi-Fi check and the popup
					// below do not wait for the socket.
					OpenConnection();
					if(isWifiStat() == true) {
						final TextView p14txt01;
						final Button p14btn01, p14btn02;
						final PopupWindow popup = new PopupWindow(v, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
						LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
						// 처음 팝업시 데이터 세팅하기 위해 inflate를 해서 컨텐트 뷰 해야 함
						View view = inflater.inflate(R.layout.p14, null);
						popup.setContentView(view);
						popup.setWindowLayoutMode(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						popup.setTouchable(true);
						popup.setFocusable(true);
						popup.setOutsideTouchable(true);
						// Clear the default translucent background
						popup.setBackgroundDrawable(new BitmapDrawable());
						popup.showAtLocation(v, Gravity.FILL, 0, 0);
						View myPoppyView = popup.getContentView(); 
						p14txt01 = (TextView)myPoppyView.findViewById(R.id.p14txt01);
						p14btn01 = (Button)myPoppyView.findViewById(R.id.p14btn01); 
						p14btn02 = (Button)myPoppyView.findViewById(R.id.p14btn02);
						p14btn01.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								roomNm = p14txt01.getText().toString(); 
								// The setup commands go out only if the socket from OpenConnection
								// is already open by this time.
								sendData(w250SSID, 0); 
								popup.dismiss();
					        	createThreadAndDialog(2);
								// Only one result timer is kept: an earlier one is cancelled
								// before the new 15 s timer is scheduled. showUpdate must have
								// seen OK within those 15 s for the success dialog to appear.
								if(timer != null) {
									timer.cancel();
								}
								timer = new Timer();
								initializeTimerTask();
								timer.schedule(timerTask, 15000);
							}
						});
						p14btn02.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								popup.dismiss();
							}
						});
					}
				}
			}
		});
	}

	/**
	 * Runs for each scan-results broadcast and takes the first result whose first 17 SSID
	 * characters equal the prefix plus the MAC text. On a match it unregisters the receiver and
	 * joins; on a miss it counts, and on the third miss (scanCount 3) it unregisters and reports
	 * failure.
	 */
	public void getWIFIScanResult(){ // 신호 이벤트 받으면 할일
		arrayList = new ArrayList<String>();
		mScanResult = wifimanager.getScanResults(); //ScanResult 리스트 받아옴
		for(int i = 0 ; i < mScanResult.size(); i++){ 
			ScanResult result = mScanResult.get(i);  
			// The length > 16 check guarantees the 17 characters that substring(0, 17) reads.
			if(result.SSID.toString().length() > 16 && result.SSID.toString().substring(0, 17).equals("W_AP_0008DC" + B11.txtMac.getText())) {
				w250SSID = result.SSID.toString();
				w250BSSID = result.BSSID.toString().toUpperCase();
				break;
			}
		}
		if(w250SSID != "") {
			// The receiver is removed before joining, so broadcasts caused by the join do not run
			// this method again.
			unregisterReceiver(mReceiver);
			// If addNetwork rejects the profile, connAP stays false and the progress dialog is
			// left showing.
			if(connWizfi250()==1) {
				connAP = true ; 
				// AP 연결이 완료될 때까지 대기
				// The 9 s wait is posted, so the broadcast callback returns and the main thread goes
				// on meanwhile.
				handler.postDelayed(new Runnable() {
					public void run() {
						b21txt01.setText(getString(R.string.SetRemoteCon));
						b21btn01.setText(getString(R.string.Setup));
						loagindDialog.dismiss();
					}
				}, 9000);
			} 
		} else {
			scanCount++;
			// scanCount > 2 means three scans have passed without a match.
			if(scanCount>2) { 
				unregisterReceiver(mReceiver);
				connAP = false;
				loagindDialog.dismiss();
				b21btn01.setText(getString(R.string.Connection));
				Toast.makeText(this, B11.txtMac.getText() + " " + getString(R.string.ConnFail), Toast.LENGTH_SHORT).show();
				b21txt01.setText(B11.txtMac.getText() + " " + getString(R.string.ConnFail)+ "\n" + getString(R.string.CheckApNo));
			} 
		}
	}

	/**
	 * Starts a new scan after each result, so scanning repeats until getWIFIScanResult unregisters
	 * the receiver; network-state changes are re-sent under an app-defined action.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver(){  
		@Override  
		public void onReceive(Context context, Intent intent) {  
			String action = intent.getAction();  
			if(action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {  
				getWIFIScanResult();
				wifimanager.startScan();     
			}  else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				sendBroadcast(new Intent("wifi.ON_NETWORK_STATE_CHANGED"));
			}
		}
	};  
	
	/**
	 * The receiver is registered before startScan so that the result broadcast is not missed.
	 */
	public void initWIFIScan(){
		scanCount = 0;
		text = "";
		final IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);  
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		registerReceiver(mReceiver, filter);   
		wifimanager.startScan();     
	}

	/**
	 * Builds a WPA2-PSK profile (RSN, CCMP or TKIP) for the matched SSID with jsd.apKey as the
	 * key. SSID and key are wrapped in double quotes, as WifiConfiguration expects for text
	 * values.
	 */
	private int connWizfi250() {
		int reVal = 0;
		WifiConfiguration wfc = new WifiConfiguration();
		wfc.SSID = "\"".concat(w250SSID).concat("\"");
		wfc.status = WifiConfiguration.Status.DISABLED;
		wfc.priority = 40;

		wfc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
		wfc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		wfc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
		wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

		// WPA 보안
		wfc.preSharedKey = "\"".concat(jsd.apKey).concat("\""); //<<<Security KEY
		int netId = wifimanager.addNetwork(wfc);
		// Disconnecting, then enabling the new network with disableOthers true and reconnecting,
		// moves the device from its current network to the module's.
		wifimanager.disconnect();
		wifimanager.enableNetwork(netId, true);
		wifimanager.reconnect();
		
		// The return value reflects addNetwork; -1 means it was rejected and 0 is returned.
		if(netId != -1) {
			reVal = 1;
		} 
		return reVal;
	}
	
	/**
	 * Cancels the pending result timer and closes the shared socket whenever the screen leaves the
	 * foreground; the read loop in OpenConnection then ends with an exception.
	 */
	public void onPause() {
		if(timer != null) {
			timer.cancel();
			timer = null;
		}
		if(jsd.socket != null) {
			try {
				jsd.socket.close(); 
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				jsd.socket = null;
			}
		}
		super.onPause();
	}
	
	/**
	 * A scan still running keeps the receiver registered until the screen goes, and the delayed
	 * step of getWIFIScanResult goes with it too.
	 */
	protected void onDestroy() {
		try {
			unregisterReceiver(mReceiver);
		} catch (IllegalArgumentException e) {
			// not registered
		}
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	/**
	 * Success dialog: confirming closes the socket, increments jsd.rCnt and returns to A01,
	 * clearing the activities above it in the back stack.
	 */
	void DialogConfirm() { 
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this); 
		alt_bld.setMessage("\n" + getString(R.string.SetupComplete) + "\n").setCancelable(false).setPositiveButton(getString(R.string.Confirm), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				CloseConnection();
				jsd.rCnt++;
				Intent intent = new Intent(B21.this, A01.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
			}
		});
		AlertDialog alert = alt_bld.create(); 
		alert.setTitle(getString(R.string.Setup));
		alert.show();
	}
	
	/**
	 * Failure dialog: confirming only closes the socket and leaves this screen open for another
	 * try.
	 */
	void DialogDisConn() { 
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this); 
		alt_bld.setMessage("\n" + getString(R.string.CommNotSmooth) + "\n\n" + getString(R.string.PleaseTry) + "!\n").setCancelable(false).setPositiveButton(getString(R.string.Confirm), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				CloseConnection();
			}
		});
		AlertDialog alert = alt_bld.create();  
		alert.setTitle(getString(R.string.Confirm));
		alert.show();
	}
	
	/**
	 * Returns false, after showing an alert, when the Wi-Fi network is not connected; the alert's
	 * button only dismisses it.
	 */
	public boolean isWifiStat() {
		boolean reVal = true; 
		ConnectivityManager manager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifi.isConnected() == false) { 
			AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);    
			alt_bld.setMessage("\n" + getString(R.string.CheckWiFiConn) + "\n").setCancelable(false).setPositiveButton(getString(R.string.Confirm), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			}); 
			AlertDialog alert = alt_bld.create();  
			alert.setTitle(getString(R.string.WIFI));  
			alert.show(); 
			reVal = false;
		}
		return reVal;
	}
	
	public void initializeTimerTask() {
		// The task runs on the Timer's own thread, so the dialog work is posted to handler.
		timerTask = new TimerTask() {
			public void run() {
				handler.post(new Runnable() {
					public void run() {  
						loagindDialog.dismiss();
						if(revalOK == 1) {
							DialogConfirm();
						} else {
							DialogDisConn();
						}
					}
				});
			}
		};
	}
	
	public void createDatabase(String name, int mode){
        db = openOrCreateDatabase(name, mode, null); 
    }

	/**
	 * Counts the rows that have this mac. When the count is 0 it inserts a six-column row (mac,
	 * name, 1, 0 and two empty strings); otherwise it sets nm to the name and int01 to 1. Example:
	 * setting up the same BSSID again with a new room name renames the row instead of adding a
	 * second one.
	 */
	public static void insertData(String mac, String name){ 
		String sql = "select count(mac) from pcsTB where mac = ?;";
		int reVal = 0;
		Cursor result = db.rawQuery(sql, new String[] { mac }); 
		if(result.moveToFirst()) {
			reVal = result.getInt(0);
		}
		result.close();
		if(reVal == 0) {
			sql = "insert into pcsTB values(?, ?, 1, 0, '', '');";
			db.execSQL(sql, new Object[] { mac, name });
		} else {
			sql = "update pcsTB set nm = ?, int01 = 1 where mac = ?;";
			db.execSQL(sql, new Object[] { name, mac });
		}
    }

	public void selectData(){
        String sql = "select mac, nm from pcsTB;";
        Cursor result = db.rawQuery(sql,null);
        result.moveToFirst();
        result.close();
    }
	
	public int selectAll() {
		String sql = "select mac, nm from pcsTB;";
		Cursor results = db.rawQuery(sql,null); // select QUERY Execute
		int rtVal = 0; // 0 : data found, -1 : no data, 1 : null exception
		if(results != null) { 
			results.moveToFirst();
			// Right after moveToFirst, isAfterLast is true only for an empty result.
			if(results.isAfterLast()) { 
				rtVal = -1;
			}
			results.close();
        } else { 
        	rtVal = 1;
        	jsd.state = 0;
        }
		return rtVal;
	}  
	
	private ArrayList<String> arrayList;    		
    
    /**
     * Shows a cancelable progress dialog whose title depends on diFlg (0 connection, 1 scanning,
     * any other value setting) and stores it in loagindDialog; only 0 and 1 change the status
     * text.
     */
    void createThreadAndDialog(int diFlg) {
		switch (diFlg) {
		case 0:
			loagindDialog = ProgressDialog.show(this, getString(R.string.Connection), getString(R.string.PleaseWait), true, true);
			b21txt01.setText(B11.txtMac.getText() + " " + getString(R.string.ConnBeing));
			break;
		case 1:
			loagindDialog = ProgressDialog.show(this, getString(R.string.Scanning), getString(R.string.PleaseWait), true, true);
			b21txt01.setText(" " + getString(R.string.ScanBeing));
			break;
		default:
			loagindDialog = ProgressDialog.show(this, getString(R.string.Setting), getString(R.string.PleaseWait), true, true);
			break;
		}
		Thread thread = new Thread( new Runnable() {
			public void run() {
			}
		});
		thread.start(); // start Thread
    }
    
    public void handleMessage(Message msg) { 
    }
    
    public static void screenConfig() { 
    }
    
    /**
     * Connects only when no socket exists; the end of the stream or any exception clears jsd.socket
     * so a later call reconnects. Every read that is not end-of-stream posts showUpdate with a copy
     * of its bytes.
     */
    public void OpenConnection() { 
		new Thread(new Runnable() {
	        public void run() {
	            try {
	            	if(jsd.socket == null) {
	            		// The host comes from the uth210.host system property when it is set; the
	            		// port is 50001.
	            		jsd.socket = new Socket(System.getProperty("uth210.host", "192.168.12.1"), 50001); 
		            	jsd.socket.setKeepAlive(true) ; 
		            	mmInStream = jsd.socket.getInputStream(); 
		            	int len;
		            	// Each read fills at most 40 bytes of the static buffer. The copy, trimmed
		            	// to len, is queued before the buffer is reused, and there is one
		            	// showUpdate post per queued copy, so posts and queue entries pair up.
		            	while ((len = mmInStream.read(buffer)) != -1) {
		            		reads.add(Arrays.copyOf(buffer, len));
		            		handler.post(showUpdate);
		            	}
		            	// the module closed the connection
		            	CloseConnection();
	            	}
	            }
	            catch (IOException ex) { 
	            	jsd.socket = null;
	            }
	            catch (Exception e) {
	            	jsd.socket = null;
	            }
            }
		}).start();
    }
	
	/**
	 * Closing the socket also ends the read loop in OpenConnection. jsd.socket is cleared even
	 * when close fails, so the next OpenConnection connects again.
	 */
	public void CloseConnection() {
		if (jsd.socket != null) { 
		  try {
			  jsd.socket.close();
		  } catch (IOException e) {
			  e.printStackTrace();
		  } finally {
			  jsd.socket = null;
		  }
		}
	}

	public Runnable showUpdate = new Runnable() {
		public void run() {
			// Byte 0 of the reply is ignored; bytes 1 and 2 must be 'O' and 'K'. Each read comes
			// with its own copy.
			byte[] buffer = Arrays.copyOf(reads.poll(), B21.buffer.length);
			// Padding to 40 bytes keeps indices 1 and 2 valid for short reads; for example, a
			// 2-byte read has buffer[2] = 0 and fails the test.
			if ( buffer[1] == 'O' && buffer[2] == 'K') {
				// After OK: send the reset command, save the AP's BSSID with the room name, and
				// mark the setup done for the timer's completion dialog.
				revalOK = 1;
				sendData("", 1);
				insertData(w250BSSID, roomNm);
			}
		}
	};    

	/**
	 * diFlg 0 builds the AT setup sequence carrying the SSID, jsd.apKey and network settings; any
	 * other value builds the reset command. The write runs on a new thread, nothing is sent while
	 * jsd.socket is null, and write errors are ignored.
	 */
	public void sendData(String strSSID, int diFlg) { 
		String message = "";
		if(diFlg == 0) {
			message = "WizFi250AirCmd:" +
				"AT+WSET=1," + strSSID + ",,3@" +
				"AT+WSEC=1,WPA2," + jsd.apKey + "@" +
				"AT+WNET=0,192.168.12.1,255.255.255.0,192.168.12.1@" +
				"AT+SCON=S,TSN,,,50003,1@" + 
				"AT+MECHO=0@" + 
				"AT+MPROF=S@" ;
		} else {
			message = "WizFi250AirCmd:AT+MRESET@" ;
		}
		final byte[] send = message.getBytes();
		// Assumes one byte per character, so length() equals send.length.
		int mLen = message.length();
		// '@' 구분자를 CR로 변환
		for(int i=0; i < mLen; i++) {
			// Each '@' separator becomes CR (0x0D), the command terminator the module reads.
			if(send[i] == '@') {
				send[i] = 0x0D;
			}
		}
		if(jsd.socket != null) {
			final Thread rthread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// mOutput is static and is fetched again from the socket on every send.
						mOutput = jsd.socket.getOutputStream();
						mOutput.write(send);
					} catch (IOException e) {
					} catch (Exception e) {
	        		}
				}
			});
			rthread.start(); 
		}
	}
	
	private static InputStream mmInStream = null;
	/**
	 * Shared read buffer; showUpdate pads each reply to this 40-byte length.
	 */
	private static byte[] buffer = new byte[40];
	/**
	 * Carries each read from the socket thread to showUpdate on the handler's thread; the
	 * concurrent queue lets the two threads add and poll without locking.
	 */
	private final Queue<byte[]> reads = new ConcurrentLinkedQueue<byte[]>();
	private static OutputStream mOutput = null;
}
