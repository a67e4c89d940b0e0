/*
 * Provisions a Wi-Fi module from an Android screen in two scan modes, chosen by the static mFlg
 * before each initWIFIScan call. In mode 0 the scan receiver looks for the module's own network,
 * joins it with a WPA2 key, and switches the screen to router scanning. In mode 1 it lists 2.4 GHz
 * networks. Picking one opens a TCP socket to the module and a popup for password and room name,
 * then sends an AT command block. A reader thread queues replies for showUpdate on the handler,
 * which sends a save-and-reset block and stores the module's BSSID in SQLite on an OK reply. A 15
 * s timer then shows success or failure from revalOK.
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
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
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

public class B121 extends BaseActivity {

	/**
	 * Wraps the SSID list for display. adapterBSSID wraps the BSSID list built beside it, so one
	 * list position gives both values of the same scan result.
	 */
	private ArrayAdapter<String> adapter;
	private ArrayAdapter<String> adapterBSSID;
	/**
	 * Filled together in getWIFIScanResult, so arrayList and arrayBSSID always have equal length
	 * and matching indexes.
	 */
	private ArrayList<String> arrayList;
	private ArrayList<String> arrayBSSID;
	private ListView listView;
	private List<ScanResult> mScanResult;
	WifiManager wifimanager;

	Button btnScanStart;

	ArrayList<MyItem> arItem;

	TextView b02txt01;

	/**
	 * Replaced by every createThreadAndDialog call, then dismissed by scan completion, the give-up
	 * branch, DialogBack, Dialog250, a list tap or the timer task.
	 */
	private ProgressDialog loagindDialog;
	/**
	 * Counts mode-0 scan rounds that did not find the module; initWIFIScan resets it, and the
	 * third miss ends the search.
	 */
	private int scanCount = 0;

	private Context mContext;

	/**
	 * 0 means search for the module's network, 1 means list routers to pick; getWIFIScanResult
	 * sets it back to 0 after a router list is built.
	 */
	static int mFlg = 0;
	String text = "";
	String result = "";
	String w250SSID = "";
	/**
	 * Upper-cased BSSID of the module, written to the table by insertData once the module answers
	 * OK.
	 */
	static String w250BSSID = "";
	int networkId = 0;
	static String roomNm = "";
	/**
	 * APssid, APbssid and APpw keep the last submitted choice so showUpdate can resend the same
	 * setup command when a reply is not OK.
	 */
	static String APssid = "";
	static String APbssid = "";
	static String APpw = "";
	public String mSSID = "";
	/**
	 * True once a join to the module has been attempted; the button then checks the current
	 * network instead of searching again.
	 */
	boolean connWifi = false;

	/**
	 * Static so the static insertData can reach the handle opened in onCreate.
	 */
	static SQLiteDatabase db;
	/**
	 * Set to 0 just before each setup send and to 1 by showUpdate on an OK reply; the timer task
	 * reads it 15 s later.
	 */
	int revalOK = 0;
	static int connPort = 0;
	String dbName = "pcsDB.db";
	int dbMode = Context.MODE_PRIVATE;
	static String tableName = "pcsTB";

	private static InputStream mmInStream = null;
	/**
	 * The reader thread fills this buffer and hands showUpdate a copy of each read through reads.
	 */
	private static byte[] buffer = new byte[40];
	/**
	 * A concurrent queue because the socket reader thread adds to it while showUpdate polls it on
	 * the handler.
	 */
	private final Queue<byte[]> reads = new ConcurrentLinkedQueue<byte[]>();
	private static OutputStream mOutput = null;

	Timer timer;
	TimerTask timerTask;
	/**
	 * Shared by every instance, so onDestroy's removeCallbacksAndMessages(null) also drops
	 * runnables posted by any other instance.
	 */
	static final Handler handler = new Handler();


	public void handleMessage(Message msg) {

	}


	/**
	 * Registered by initWIFIScan; each scan result triggers another startScan, so scanning repeats
	 * until getWIFIScanResult unregisters it.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The state change is rebroadcast under this app's own action.
			if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				getWIFIScanResult();
				// Runs even right after getWIFIScanResult unregistered, so the results of this
				// last scan reach no receiver here.
				wifimanager.startScan();
			} else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				sendBroadcast(new Intent("wifi.ON_NETWORK_STATE_CHANGED"));
			}
		}
	};

	/**
	 * Handles one batch of scan results according to mFlg; mode 1 builds the router list and ends,
	 * mode 0 searches for the module and either schedules the join or counts a miss.
	 */
	public void getWIFIScanResult() {

		arrayList = new ArrayList();
		arrayBSSID = new ArrayList();

		mScanResult = wifimanager.getScanResults();

		if (mFlg == 1) {

			for (int i = 0; i < mScanResult.size(); i++) {
				ScanResult result = mScanResult.get(i);

				// Frequencies are in MHz, so this keeps only 2.4 GHz networks.
				if (result.frequency < 5000) {

					// Hides networks whose SSID starts with W_AP_ and is longer than five
					// characters; an SSID of exactly W_AP_ still passes.
					if (!(result.SSID.toString().length() > 5 && result.SSID.toString().substring(0, 5).equals("W_AP_"))) {

						arrayList.add(result.SSID.toString());
						arrayBSSID.add(result.BSSID.toString());
					}
				}
			}

			psScan();

			loagindDialog.dismiss();
			mFlg = 0;
			// Ends the repeating scan loop; the next press of the button registers the receiver
			// again.
			unregisterReceiver(mReceiver);
			b02txt01.setText(getString(R.string.ChooseRouter));

			return;
		}

		for (int i = 0; i < mScanResult.size(); i++) {
			ScanResult result = mScanResult.get(i);

			// Needs at least 17 characters and compares the first 17 with jsd.wf250mac; the first
			// matching result wins.
			if (result.SSID.toString().length() > 16 && result.SSID.toString().substring(0, 17).equals(jsd.wf250mac)) {
				w250SSID = result.SSID.toString();
				w250BSSID = result.BSSID.toString().toUpperCase();
				break;
			}
		}

		if (w250SSID != "") {
			// Stopping the receiver first keeps later scan results from running this search again
			// while the delayed join waits.
			unregisterReceiver(mReceiver);
			// The steps below run 8 s later, posted, so the main thread goes on meanwhile.
			handler.postDelayed(new Runnable() {
				public void run() {
					// A port of 0 ends the flow with DialogBack, which closes the screen.
					if (jsd.port == 0)
						DialogBack();
					else {
						connPort = jsd.port;

						Runnable joined = new Runnable() {
							public void run() {
								btnScanStart.setText(getString(R.string.Scanning));
								b02txt01.setText(getString(R.string.ScanRouter));
								loagindDialog.dismiss();
							}
						};

						// When addNetwork accepted the profile, the UI reset waits 9 s more for
						// the join, so the router-scan state appears about 17 s after the module
						// was found; otherwise it resets at 8 s.
						if (connWizfi250() == 1) {
							connWifi = true;
							handler.postDelayed(joined, 9000);
						} else {
							connWifi = true;
							joined.run();
						}
					}
				}
			}, 8000);
		} else {
			// Each miss waits for the next scan started by the receiver; for example the third
			// empty round makes scanCount 3, which exceeds 2 and gives up.
			scanCount++;
			if (scanCount > 2) {
				unregisterReceiver(mReceiver);
				connWifi = false;
				loagindDialog.dismiss();

				btnScanStart.setText(getString(R.string.Connection));

				Toast.makeText(this, B11.txtMac.getText() + " " + getString(R.string.ConnFail), Toast.LENGTH_SHORT)
						.show();
				b02txt01.setText(B11.txtMac.getText() + " " + getString(R.string.ConnFail) + "\n" + getString(R.string.CheckApNo));
			}
		}
	}

	/**
	 * Callers set mFlg and show a progress dialog first, because getWIFIScanResult dismisses
	 * loagindDialog when it finishes or gives up.
	 */
	public void initWIFIScan() {
		scanCount = 0;
		text = "";
		IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

		registerReceiver(mReceiver, filter);
		wifimanager.startScan();
	}

	/**
	 * Builds a WPA2-PSK profile (RSN, CCMP or TKIP) for the found module and switches to it; the
	 * return value reflects only addNetwork, not whether the join succeeds.
	 */
	private int connWizfi250() {

		int reVal = 0;
		WifiConfiguration wfc = new WifiConfiguration();


		// WifiConfiguration takes a plain-text SSID wrapped in double quotes; the same holds for
		// the key, which marks it as a passphrase rather than hex.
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
		wfc.preSharedKey = "\"".concat(jsd.apKey).concat("\"");

		int netId = wifimanager.addNetwork(wfc);

		// enableNetwork with true disables the other saved networks, so reconnect can only pick
		// the module's profile.
		wifimanager.disconnect();
		wifimanager.enableNetwork(netId, true);
		wifimanager.reconnect();

		// addNetwork decides the result; -1 means it was rejected.
		if (netId != -1)
			reVal = 1;

		return reVal;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.b04);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		jsd.state = 21;
		mContext = this;
		// db is shared by the class, so the handle of an earlier screen is closed first.
		if (db != null)
			db.close();
		// The same handle serves insertData later, after the module confirms the setup.
		db = openOrCreateDatabase(dbName, dbMode, null);

		listView = (ListView) findViewById(R.id.listWifi);
		b02txt01 = (TextView) findViewById(R.id.b02txt01);
		btnScanStart = (Button) findViewById(R.id.btnScanStart);

		wifimanager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

		if (!wifimanager.isWifiEnabled()) {
			wifimanager.setWifiEnabled(true);
		}

		// Shown before the wait below, and dismissed later by the scan flow.
		createThreadAndDialog(0);

		// Polls every 300 ms, for at most 3 s, until Wi-Fi reports enabled.
		int w = 0;
		// Runs on the main thread inside onCreate, so the screen is held until Wi-Fi is on or the
		// ten tries are spent.
		while (!wifimanager.isWifiEnabled() && w++ < 10) {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// Removes one saved profile whose SSID, read after its opening quote as 17 characters, is
		// W_AP_0008DC plus the 6-character MAC text, so the join later adds a fresh profile; only
		// the first match is removed.
		List<WifiConfiguration> configs = wifimanager.getConfiguredNetworks();
		for (WifiConfiguration config : configs) {
			if (config.SSID.toString().length() > 18
					&& config.SSID.toString().substring(1, 18).equals("W_AP_0008DC" + B11.txtMac.getText())) {
				wifimanager.removeNetwork(config.networkId);
				wifimanager.saveConfiguration();
				break;
			}
		}

		// Every start begins in module-search mode.
		mFlg = 0;
		initWIFIScan();


		btnScanStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// When a join was attempted, the phone must still be on w250SSID (quotes stripped)
				// before router scanning; otherwise the user is sent to system settings.
				if (connWifi == true) {
					WifiInfo wifiinfo = wifimanager.getConnectionInfo();

					if (w250SSID.compareTo(wifiinfo.getSSID().toString().replaceAll("\"", "")) != 0) {
						DialogReConn();
					} else {
						createThreadAndDialog(1);
						mFlg = 1;
						initWIFIScan();
					}
				} else {
					createThreadAndDialog(0);
					mFlg = 0;
					initWIFIScan();
				}
			}
		});
	}

	@Override
	public void onPause() {

		// Cancelling the timer keeps the result dialog from appearing after leaving; closing the
		// socket makes the reader thread's blocked read throw, which ends that thread.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		if (jsd.socket != null) {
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

	@Override
	protected void onDestroy() {
		// A scan still running keeps the receiver registered until the screen goes, and the
		// delayed steps of getWIFIScanResult go with it too.
		try {
			unregisterReceiver(mReceiver);
		} catch (IllegalArgumentException e) {
			// not registered
		}
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * On confirm, closes the socket, increments jsd.rCnt and returns to A01, clearing activities
	 * stacked above it.
	 */
	void DialogConfirm() {

		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		alt_bld.setMessage("\n" + getString(R.string.SetupComplete) + "\n").setCancelable(false)
				.setPositiveButton(getString(R.string.Confirm),

						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int id) {
								CloseConnection();

								jsd.rCnt++;

								Intent intent = new Intent(B121.this, A01.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							}
						});

		AlertDialog alert = alt_bld.create();
		alert.setTitle(getString(R.string.Setup));
		alert.show();
	}

	/**
	 * Only closes the socket, leaving the router list in place for another try.
	 */
	void DialogDisConn() {

		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		alt_bld.setMessage("\n" + getString(R.string.CommNotSmooth) + "\n\n" + getString(R.string.PleaseTry) + "!\n")
				.setCancelable(false).setPositiveButton(getString(R.string.Confirm),

						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int id) {

								CloseConnection();
							}
						});

		AlertDialog alert = alt_bld.create();
		alert.setTitle(getString(R.string.Confirm));
		alert.show();
	}

	/**
	 * Shows jsd.wf250mac and opens the system Wi-Fi settings in a new task so the user can rejoin
	 * the module by hand.
	 */
	void DialogReConn() {

		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		alt_bld.setMessage("\n" + getString(R.string.ReConn01) + "\n" + getString(R.string.ReConn02) + "\n\n"
						+ jsd.wf250mac + "\n").setCancelable(false).setPositiveButton(getString(R.string.Confirm),

						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int id) {

								CloseConnection();

								Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							}
						});

		AlertDialog alert = alt_bld.create();
		alert.setTitle(getString(R.string.Confirm));
		alert.show();
	}

	/**
	 * Goes back to B11 with FLAG_ACTIVITY_CLEAR_TOP, closing this screen.
	 */
	void DialogReBoot() {

		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		alt_bld.setMessage("\n" + getString(R.string.ReBoot) + "\n\n")
				.setCancelable(false).setPositiveButton(getString(R.string.Confirm),

						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int id) {

								Intent i = new Intent(B121.this, B11.class);
								i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(i);
							}
						});

		AlertDialog alert = alt_bld.create();
		alert.setTitle(getString(R.string.Confirm));
		alert.show();
	}

	/**
	 * Dismisses the progress dialog first, then finishes the screen when the user confirms.
	 */
	void DialogBack() {

		loagindDialog.dismiss();

		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		alt_bld.setMessage("\n" + getString(R.string.CheckInternet) + "\n").setCancelable(false)
				.setPositiveButton(getString(R.string.Confirm), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				});

		AlertDialog alert = alt_bld.create();
		alert.setTitle(getString(R.string.Setup));
		alert.show();
	}

	void Dialog250() {

		loagindDialog.dismiss();
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		alt_bld.setMessage("\n" + getString(R.string.Check250) + "\n").setCancelable(false)
				.setPositiveButton(getString(R.string.Confirm), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
					}
				});

		AlertDialog alert = alt_bld.create();
		alert.setTitle(getString(R.string.Setup));
		alert.show();
	}

	/**
	 * Only the SSID adapter is shown; the BSSID adapter is read by position when an item is
	 * tapped.
	 */
	void psScan() {

		adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, arrayList);
		adapterBSSID = new ArrayAdapter(this, android.R.layout.simple_list_item_1, arrayBSSID);

		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);


		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {

				// The phone must still be on the module's network; a mismatch clears the list so
				// the user starts over after rejoining.
				WifiInfo wifiinfo = wifimanager.getConnectionInfo();
				String strSSID = wifiinfo.getSSID().replace("\"","");

				if (!strSSID.equals(jsd.wf250mac)) {
					DialogReConn();
					listView.setAdapter(null);
				} else {

					// isWifiStat shows its own dialog when it returns false, so nothing else
					// happens here.
					if (isWifiStat()) {


						loagindDialog.dismiss();
						// Connects on a background thread and returns at once, so jsd.socket may
						// still be null when the popup's send button is pressed.
						OpenConnection();

						// Both lookups use the same position, which works because the two adapters
						// wrap parallel lists.
						APssid = adapter.getItem(position);
						APbssid = adapterBSSID.getItem(position);

						final PopupWindow popup = new PopupWindow(v, ViewGroup.LayoutParams.FILL_PARENT,
								ViewGroup.LayoutParams.FILL_PARENT, true);

						LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
						View view = inflater.inflate(R.layout.p12, null);
						popup.setContentView(view);

						popup.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						popup.setTouchable(true);
						popup.setFocusable(true);
						popup.setOutsideTouchable(true);
						popup.setBackgroundDrawable(new BitmapDrawable());



						popup.showAtLocation(v, Gravity.FILL, 0, 0);

						final View myPoppyView = popup.getContentView();

						TextView p12txt00 = (TextView) myPoppyView.findViewById(R.id.p12txt00);
						final TextView p12txt01 = (TextView) myPoppyView.findViewById(R.id.p12txt01);
						final TextView p12txt02 = (TextView) myPoppyView.findViewById(R.id.p12txt02);
						Button p12btn01 = (Button) myPoppyView.findViewById(R.id.p12btn01);
						Button p12btn02 = (Button) myPoppyView.findViewById(R.id.p12btn02);
						CheckBox chkBoxPw = (CheckBox) myPoppyView.findViewById(R.id.chkBoxPw);

						p12txt00.setText(APssid);

						// Sets the masking from the checkbox's starting state; the listener below
						// keeps it in step afterwards.
						if (chkBoxPw.isChecked()) {
							p12txt01.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
						} else {
							p12txt01.setTransformationMethod(PasswordTransformationMethod.getInstance());
						}

						p12btn01.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								WifiInfo wifiinfo = wifimanager.getConnectionInfo();
								String strSSID = wifiinfo.getSSID().replace("\"","");

								if (!strSSID.equals(jsd.wf250mac)) {
									DialogReConn();
									listView.setAdapter(null);
									popup.dismiss();
								} else {
									popup.dismiss();

									// A missing socket means the module connection failed or
									// closed, so the flow offers a restart through B11.
									if (jsd.socket == null) {
										CloseConnection();
										DialogReBoot();
										listView.setAdapter(null);
										popup.dismiss();
									} else {
										APpw = p12txt01.getText().toString();
										roomNm = p12txt02.getText().toString();

										// Cleared before the send so the timer judges only replies
										// to this attempt.
										revalOK = 0;
										sendData(APssid, APbssid, APpw, roomNm, 0);
										popup.dismiss();
										createThreadAndDialog(2);

										// Only one result timer may be pending, so a second submit
										// replaces the first.
										if (timer != null)
											timer.cancel();
										timer = new Timer();
										initializeTimerTask();
										// After 15 s the timer task shows DialogConfirm or
										// DialogDisConn according to revalOK.
										timer.schedule(timerTask, 15000);
									}
								}
							}
						});

						p12btn02.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								popup.dismiss();
							}
						});

						chkBoxPw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

								if (isChecked)
									p12txt01.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
								else
									p12txt01.setTransformationMethod(PasswordTransformationMethod.getInstance());
							}
						});
					}
				}
			}
		});
	}

	/**
	 * Uses the legacy per-type NetworkInfo for Wi-Fi; when it is not connected, returns false
	 * after showing an alert.
	 */
	public boolean isWifiStat() {

		boolean reVal = true;

		ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(CONNECTIVITY_SERVICE);

		NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (!wifi.isConnected()) {

			reVal = false;

			AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
			alt_bld.setMessage("\n" + getString(R.string.CheckWiFiConn) + "\n").setCancelable(false)
					.setPositiveButton(getString(R.string.Confirm), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {
						}
					});

			AlertDialog alert = alt_bld.create();
			alert.setTitle(getString(R.string.WIFI));
			alert.show();
		}
		return reVal;
	}

	/**
	 * Must run before each schedule, since a TimerTask cannot be scheduled twice; it hands the
	 * dialog work to handler instead of running it on the Timer's own thread.
	 */
	public void initializeTimerTask() {

		timerTask = new TimerTask() {
			public void run() {
				handler.post(new Runnable() {
					public void run() {

						loagindDialog.dismiss();

						if (revalOK == 1) {
							DialogConfirm();
						} else {
							DialogDisConn();
						}
					}
				});
			}
		};
	}

	public void createDatabase(String dbName, int dbMode) {

		db = openOrCreateDatabase(dbName, dbMode, null);
	}

	/**
	 * Upserts by mac: a count of 0 inserts a row of six columns, otherwise nm, int01 and int02 are
	 * updated; for example the first OK for a BSSID inserts, a later one only renames. jsd.port
	 * goes into the SQL text, while mac and name are bound.
	 */
	public static void insertData(String mac, String name) {

		String sql = "";
		int reVal = 0;
		sql = "select count(mac) from " + tableName + " where mac = ?;";

		Cursor result = db.rawQuery(sql, new String[] { String.valueOf(mac) });

		if (result.moveToFirst()) {
			reVal = result.getInt(0);
		}

		result.close();

		if (reVal == 0) {
			sql = "insert into " + tableName + " values(?, ?, " + jsd.port + ", " + "2" + ", '', '');";
			db.execSQL(sql, new Object[] { String.valueOf(mac), String.valueOf(name) });
		} else {
			sql = "update " + tableName + " set nm = ?, int01=" + jsd.port + ", int02=" + "2" + " where mac = ?;";
			db.execSQL(sql, new Object[] { String.valueOf(name), String.valueOf(mac) });
		}
	}

	public static void screenConfig() {
	}

	/**
	 * 0 shows the connecting dialog, 1 the scanning dialog, any other value the setting dialog;
	 * each is indeterminate and cancelable and replaces loagindDialog.
	 */
	void createThreadAndDialog(int diFlg) {

		switch (diFlg) {
		case 0:
			loagindDialog = ProgressDialog.show(this, getString(R.string.Connection), getString(R.string.wifiConn) + "\n" + getString(R.string.PleaseWait), true, true);
			b02txt01.setText(B11.txtMac.getText() + " " + getString(R.string.ConnBeing));
			break;

		case 1:
			loagindDialog = ProgressDialog.show(this, getString(R.string.Scanning), getString(R.string.PleaseWait), true, true);
			b02txt01.setText(" " + getString(R.string.ScanBeing));
			break;

		default:
			loagindDialog = ProgressDialog.show(this, getString(R.string.Setting), getString(R.string.PleaseWait), true, true);
			break;
		}

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
			}
		});
		thread.start();
	}

	/**
	 * Does nothing when a socket already exists; the host comes from a system property with a
	 * fallback, on a fixed port.
	 */
	public void OpenConnection() {

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					if (jsd.socket == null) {

						jsd.socket = new Socket(System.getProperty("uth210.host", "192.168.12.1"), 50001);
						jsd.socket.setKeepAlive(true);

						mmInStream = jsd.socket.getInputStream();

						// Each read posts showUpdate to the main thread with a copy of its bytes.
						// The loop ends when the module closes the connection, or by an exception;
						// both clear jsd.socket.
						int len;
						// buffer is reused by every read, so each read is copied before being
						// queued; otherwise a later read could overwrite bytes not yet handled.
						while ((len = mmInStream.read(buffer)) != -1) {
							reads.add(Arrays.copyOf(buffer, len));
							handler.post(showUpdate);
						}
						// End of stream means the module closed its side, so the socket is closed
						// and cleared here.
						CloseConnection();
					}
				} catch (IOException e) {
					jsd.socket = null;
				} catch (Exception e) {
					jsd.socket = null;
				}
			}
		}).start();
	}

	public Runnable showUpdate = new Runnable() {
		public void run() {
			// Each post matches one queued read; padding to 40 bytes keeps indexes 1 and 2 valid
			// after a short read, so a read of three bytes +OK passes the check below.
			byte[] buffer = Arrays.copyOf(reads.poll(), B121.buffer.length);

			// The reply is judged only by bytes 1 and 2 of its 40-byte copy being 'O' and 'K'. On
			// OK the save-and-reset command block goes out and the module's BSSID is
			// stored with the room name. Any other reply resends the full setup command.
			if (buffer[1] == 'O' && buffer[2] == 'K') {
				revalOK = 1;
				sendData("", "", "", "", 1);
				insertData(w250BSSID, roomNm);
			} else {
				sendData(APssid, APbssid, APpw, roomNm, 0);
			}
		}
	};

	/**
	 * Safe to call repeatedly: once jsd.socket is null it does nothing.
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

	/**
	 * Null counts as having no line break.
	 */
	private static boolean hasLineBreak(String value) {
		return value != null && (value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0);
	}

	public void sendData(final String strSSID, final String strBSSID, final String strPW, String strNM, int diFlg) {

		// each command is sent terminated by a carriage return
		String message = "";
		if (diFlg == 0) {
			// Any CR or LF in these values returns without sending, since it would split the
			// message into extra commands.
			if (hasLineBreak(strSSID) || hasLineBreak(strBSSID) || hasLineBreak(strPW)) {
				return;
			}
			// An empty password selects open security; otherwise the password follows AT+WSEC=0,,
			// and both forms append connPort to AT+SCON.
			if (strPW.length() == 0) {
				message = "WizFi250AirCmd:AT+WSET=0,"
						+ strSSID + "," + strBSSID + "\rAT+WSEC=0,OPEN\rAT+WNET=1,,,\rAT+SCON=S,TCN,203.0.113.10,"
						+ connPort + ",0,1\r";
			} else {
				message = "WizFi250AirCmd:AT+WSET=0," + strSSID + "," + strBSSID
						+ "\rAT+WSEC=0,," + strPW + "\rAT+WNET=1,,,\rAT+SCON=S,TCN,203.0.113.10,"
						+ connPort + ",0,1\r";
			}
		} else {
			// Any diFlg other than 0 sends this fixed block, which showUpdate uses after an OK
			// reply.
			message = "WizFi250AirCmd:AT+MECHO=0\rAT+FSOCK=6,12\rAT+FSOCK=8,30\rAT+MPROF=S\rAT+MRESET\r";
		}

		final byte[] send = message.getBytes();

		// With no socket nothing is sent; the write runs on a new thread because Android forbids
		// network I/O on the main thread, and write errors are caught, so failure shows only as a
		// missing OK at the 15 s timer.
		if (jsd.socket != null) {

			Thread mthread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						mOutput = jsd.socket.getOutputStream();
						mOutput.write(send);
					} catch (IOException e) {
					} catch (Exception e) {
					}
				}
			});
			mthread.start();
		}
	}
}
