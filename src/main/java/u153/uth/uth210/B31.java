/*
 * Walks the user through setting up a Wi-Fi module. A repeated Wi-Fi scan lists 17-character
 * module SSIDs on the 2.4 GHz band. The picked SSID is turned into a colon-separated BSSID, its
 * port is fetched over HTTP, and the user is sent to system Wi-Fi settings to join the module's
 * network. mFlg records the step and both the scan button and onResume switch on it. Once the
 * phone is on the module's network, the TCP socket in jsd.socket carries a router-scan command,
 * and showUpdate parses each queued read on the handler thread: first as a router list, then,
 * after psScan sets mScan, as replies to the setup command. A 15-second timer then reports success
 * or failure, and on success the module is saved in SQLite.
 */
package u153.uth.uth210;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

public class B31 extends BaseActivity {
    String text = "";
    boolean connWifi = false;

    //WIFI
    WifiManager wifimanagerN;
    WifiInfo wifiInfoN;
    /**
     * Filled from WifiManager only when the third scan broadcast arrives; earlier broadcasts leave
     * it untouched.
     */
    private List<ScanResult> mScanResultN;
    ArrayList<MyItem> arItemN;
    //RUNTIME 퍼미션 체크
    private String permission =	Manifest.permission.ACCESS_FINE_LOCATION;
    /**
     * Any value works as long as onRequestPermissionsResult matches the same code.
     */
    private static final int REQUEST_RUNTIME_PERMISSION = 123;
    public String mSSID="";
    int eucLen=0;
    //DEFINITION
    boolean mScan = false;
    /**
     * Set when the router-scan button finds no socket yet; the reader thread clears it and sends
     * the scan once the socket is open.
     */
    boolean mScanReq = false;   // a router scan waiting for the module connection
    /**
     * Port sent to the module inside the connect command built by sendData; copied from jsd.port
     * in onResume and connUW.
     */
    static int connPort = 0;
    /**
     * Holds the text of the latest read chunk, decoded by showUpdate with the platform default
     * charset.
     */
    private String strBuf   = "";

    //COMMONS
    private Context mContext;
    /**
     * Stays 0 until showUpdate sees an OK reply; reset before each setup send and read by the
     * timer task after 15 seconds.
     */
    int revalOK = 0;
    //LAYOUT
    TextView b01txt01, txtMac, txtDsp;
    Button btnScan;
    LinearLayout b01Lay01, b01Lay02;
    CheckBox chkBoxMac;
    //DB
    String dbName = "pcsDB.db";
    int dbMode = Context.MODE_PRIVATE;
    /**
     * Static so the static insertData can reach it; opened in onCreate before any query runs.
     */
    static SQLiteDatabase db;
    /**
     * Holds "W_AP_" plus the 12 characters that w250BSSID is built from; w250BSSID is the key
     * insertData stores under.
     */
    static String w250SSID = "";
    static String w250BSSID = "";
    /**
     * Router name, password and room name are kept here so showUpdate can resend the same setup
     * command when a reply is not OK.
     */
    static String roomNm = "";
    String tmpPw = "";
    static String APssid = "";
    static String APbssid = "";
    static String APpw = "";
    /**
     * Kept so mHandler can interrupt the request thread once its reply has been handed over.
     */
    public ServerRequest serverRequest_port = null;

    //SOCKET COMMUNICATION
    private static OutputStream mOutput = null;
    private static InputStream mmInStream = null;
    /**
     * One read buffer shared by the reader thread; every chunk is copied out before the next read
     * overwrites it.
     */
    private static byte[] buffer = new byte[2048];
    /**
     * Reader thread adds one copy per read and posts showUpdate once per add, so each showUpdate
     * run polls exactly the chunk that triggered it, in arrival order.
     */
    private final Queue<byte[]> reads = new ConcurrentLinkedQueue<byte[]>();
    /**
     * EUC-KR bytes of the router SSID, set and then read inside the same sendData call.
     */
    private static byte[] eucKr = new byte[100];
    
    //WI-FI SCAN
    private int scanCount = 0;

    /**
     * Entries shown by psSearch, cleared right after its dialog opens so the next call starts
     * empty.
     */
    private ArrayList<String> AParrayListN;
    /**
     * Router SSIDs parsed from a scan reply; replaced on each parse and bound to the list in
     * psScan.
     */
    private ArrayList<String> RarrayList;
    private ArrayAdapter<String> Radapter;
    private ListView RlistView;

    static String tableName = "pcsTB";
    /**
     * The reader thread and the timer post to this handler so their work, which touches views and
     * dialogs, runs on the handler's looper and not on their own threads.
     */
    static final Handler handler = new Handler();

    int bsState = 1;

    /**
     * Progress dialog opened by createThreadAndDialog; the scan dialog, the timer task or
     * DialogBack dismisses it.
     */
    private ProgressDialog loagindDialog;
    /**
     * Only one timer runs at a time: a new setup cancels the previous one before scheduling.
     */
    Timer timer;
    TimerTask timerTask;

    /**
     * Step of the setup: 0 scan for modules, 1 module picked, 2 module checked and port requested
     * (next press opens Wi-Fi settings), 3 phone is on the module's network (next press scans
     * routers).
     */
    int mFlg = 0;

    private BroadcastReceiver mReceiverN = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Each result triggers another startScan, so broadcasts keep arriving until
            // getWIFIScanResultN unregisters the receiver on the third.
            if(action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) { //와이파이 스캔 결과가 왔다는 의미
                getWIFIScanResultN();
                wifimanagerN.startScan();
            }
            else if(action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                // Network changes are passed on under a custom action so other receivers can react
                // without listening to WifiManager themselves.
                Intent intentMain = new Intent("wifi.ON_NETWORK_STATE_CHANGED");
                sendBroadcast(intentMain);
            }
        }
    };

    /**
     * Counts scan broadcasts and acts only on the third, which gives the radio several passes to
     * find modules before the list is shown.
     */
    private void getWIFIScanResultN() {

        ++scanCount;

        // With scanCount starting at 0, the first two calls only count; on the third (scanCount 3)
        // the dialog is built.
        if(scanCount > 2) {
            mScanResultN = wifimanagerN.getScanResults();
            final AlertDialog.Builder builderSingle = new AlertDialog.Builder(B31.this);
            builderSingle.setTitle(getString(R.string.SelModule));
            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(B31.this, android.R.layout.select_dialog_singlechoice);
            for(int i=0; i<mScanResultN.size(); i++) {
                ScanResult resultN = mScanResultN.get(i);
                // A frequency below 5000 MHz keeps only 2.4 GHz networks.
                if (resultN.frequency < 5000) {
                    // 17 characters fits the "W_AP_" prefix (5) plus 12 characters that become the
                    // six BSSID pairs.
                    if (resultN.SSID.toString().length() == 17) {
                        arrayAdapter.add(resultN.SSID.toString());
                    }
                }
            }
            builderSingle.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only entries with the "W_AP_" prefix change state; any other pick leaves
                    // mFlg and the labels unchanged.
                    if (arrayAdapter.getItem(which).toString().substring(0, 5).equals("W_AP_")) {
                        txtMac.setText(arrayAdapter.getItem(which).toString().substring(5));
                        w250SSID = arrayAdapter.getItem(which).toString();
                        // Splits the 12 characters after the prefix into pairs, e.g.
                        // "W_AP_0011223344AB" gives "00:11:22:33:44:AB".
                        w250BSSID = w250SSID.substring(5, 7) + ":" + w250SSID.substring(7, 9) + ":" + w250SSID.substring(9, 11) + ":" + w250SSID.substring(11, 13) + ":" + w250SSID.substring(13, 15) + ":" + w250SSID.substring(15, 17);
                        mFlg=1;
                        btnScan.setText(getString(R.string.Connection));
                        txtDsp.setText(getString(R.string.ConnWifi02) + "\n" + arrayAdapter.getItem(which).toString() + "\n" + getString(R.string.ConnWifi03)  +  "\n\n" + getString(R.string.ConnWifi04)  + "\n\n3. " + getString(R.string.ConnWifi06));
                        b01txt01.setText(getString(R.string.ConnWifi01));
                        btnScan.setText(getString(R.string.ConnWifi05));

                        // txtMac now holds the 12 characters, so chkMac passes; readPort then asks
                        // the server for the port in the background, and wf250mac is what chkConn
                        // later compares with the joined SSID.
                        if(chkMac()) {
                            readPort();
                            jsd.wf250mac  = arrayAdapter.getItem(which).toString();
                            mFlg = 2;
                        }
                        dialog.dismiss();
                    }
                }
            });
            builderSingle.show();
            // Unregistering here stops the scan loop; the progress dialog closes at once, before
            // the user picks from the list.
            unregisterReceiver(mReceiverN); //리시버 등록 해제
            loagindDialog.dismiss();
        }
    }

    /**
     * Resets scanCount so the count to three starts again, then registers the receiver;
     * getWIFIScanResultN must run to unregister it before the next call registers again.
     */
    public void initWIFIScan() {
        scanCount = 0;
        text = "";
        IntentFilter intentFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(mReceiverN, intentFilter);
        wifimanagerN.startScan();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.b01);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //SQL
        db = openOrCreateDatabase(dbName, dbMode, null);

        //CTRL
        b01Lay01 = (LinearLayout) findViewById(R.id.b01Lay01);
        b01Lay02 = (LinearLayout) findViewById(R.id.b01Lay02);

        RlistView = (ListView) findViewById(R.id.listWifi);

        btnScan = (Button) findViewById(R.id.btnB01scan);
        b01txt01 = (TextView) findViewById(R.id.b01txt01);
        txtMac = (TextView) findViewById(R.id.txtB01mac);
        txtDsp = (TextView) findViewById(R.id.txtB01dsp);
        chkBoxMac = (CheckBox) findViewById(R.id.chkBoxMac);

        b01Lay01.setVisibility(View.VISIBLE);
        b01Lay02.setVisibility(View.GONE);
        chkBoxMac.setVisibility(View.INVISIBLE);

        //WIFI
        wifimanagerN = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        // Scanning needs Wi-Fi on, so it is switched on without asking after a short notice.
        if (!wifimanagerN.isWifiEnabled()) {
            Toast.makeText(this, getString(R.string.UseWIFI), Toast.LENGTH_SHORT).show();
            wifimanagerN.setWifiEnabled(true);
        }
        // Checks running processes once at start and may show a dialog offering to open one of
        // them.
        getRunningProcessList();

        btnScan.setText(R.string.SearchNo);

        // Fine location is needed before scan results are returned, so it is checked before any
        // scan is started.
        if(CheckPermission(B31.this, permission)) //허가 여부 체크
        {

            YouCanUseLocationNow(); //허가가 되어있다면 함수를 실행시킴
        }
        else { //아니라면 팝업창 띄우고 리퀘스트함

            RequestPermission(B31.this, permission, REQUEST_RUNTIME_PERMISSION);
        }

        btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Step 0 clears the previous module and port so onResume cannot act on a stale
                // port, then starts the scan with its progress dialog.
                if(mFlg==0) {
                    txtMac.setText("");
                    jsd.port=0;
                    initWIFIScan();
                    createThreadAndDialog(1);
                }else if(mFlg==1){
                    Intent intent = new Intent();
                }else if(mFlg==2){
                    // Sends the user to system Wi-Fi settings to join the module's network;
                    // onResume picks up the result when they return.
                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }else if(mFlg==3) {
                    // The press does nothing unless the phone is currently on the module's
                    // network.
                    if(chkConn()) {
                        mScan=false;
                        if(jsd.socket==null) {
                            // the scan goes out once OpenConnection has connected
                            mScanReq=true;
                            OpenConnection();
                        } else {
                            // A socket is already open, so the scan command goes out on it at
                            // once.
                            psWSCAN();
                        }
                    }
                }
            }
        });
    }

    /**
     * Runs again when the user returns from Wi-Fi settings. Step 2 needs the port from the server;
     * if it has not arrived, the screen closes through DialogBack.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(mFlg==2){
            if(jsd.port==0){
                DialogBack();
                return;
            } else {
                connPort=jsd.port;
                if(chkConn()) {
                    // Phone is on the module's network: move to step 3 and open the socket if none
                    // is open yet.
                    mFlg=3; btnScan.setText(getString(R.string.ScanRouter)); b01txt01.setText(getString(R.string.ScanRouter01)); txtDsp.setText("");
                    if(jsd.socket==null) {
                        OpenConnection();
                    }
                }
            }
        }
        // In state 3 the socket is this screen's module connection, so it stays open.
        if (mFlg != 3 && jsd.socket != null) {
            try {
                jsd.socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                jsd.socket = null;
            }
        }
    }

    private void YouCanUseLocationNow()	{
        // 원하는 기능 추가
    }
    /**
     * Only the first result is checked, which matches the single permission asked for.
     */
    @SuppressLint("Override")
    @Override //OS에서 퍼미션 결과 요청이 발생되면 호출
    public void onRequestPermissionsResult(int permsRequestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        switch(permsRequestCode){
            case REQUEST_RUNTIME_PERMISSION:
                if(grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED){
                    YouCanUseLocationNow();
                }
                break;
        }
    }
    /**
     * Asks only when the permission is not granted and no rationale is due; when a rationale is
     * due, nothing is shown or asked.
     */
    public void RequestPermission(Activity thisActivity, String Permission, int Code)
    {
        // 퍼미션 거부 일 경우에만 퍼미션 허용을 요청한다.
        if (ContextCompat.checkSelfPermission(thisActivity, Permission) !=
                PackageManager.PERMISSION_GRANTED) {
            // 퍼미션이 거부 되었습니다
            if (ActivityCompat.shouldShowRequestPermissionRationale(thisActivity, Permission)) {
                // 부가 설명이 필요한 경우에는 요청하지 않는다.
            } else {
                // 처음 물어 보는 경우이거나 다시 물어 보지 않음으로 체크 한 경우이며
                // 퍼미션 권한 요청할 하도록 한다.
                ActivityCompat.requestPermissions(thisActivity, new String[]{Permission}, Code);
            }
        }
    }

    /**
     * Returns true only when the permission is already granted; it never prompts.
     */
    public boolean CheckPermission(Context context, String Permission)
    {
        // 이미 퍼미션을 획득한 경우인지를 체크한다.
        if (ContextCompat.checkSelfPermission(context, Permission) ==
                PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Builds the module SSID and BSSID from B11's txtMac, using the same pair split as the scan
     * dialog, so the text there must be 12 characters.
     */
    void connUW(){
        w250SSID="W_AP_" + B11.txtMac.getText();
        connPort=jsd.port;
        connWifi=true;
        w250BSSID=w250SSID.substring(5,7) + ":" + w250SSID.substring(7,9) + ":" + w250SSID.substring(9,11) + ":" + w250SSID.substring(11,13) + ":" + w250SSID.substring(13,15) + ":" + w250SSID.substring(15,17);
    }

    //CHECK WIFI MAC
    boolean chkConn(){
        // getSSID can wrap the name in quotes, so they are stripped before comparing with
        // wf250mac, e.g. "\"W_AP_0011223344AB\"" becomes W_AP_0011223344AB.
        wifiInfoN = wifimanagerN.getConnectionInfo();
        String strSSID = wifiInfoN.getSSID().replace("\"", "");
        if(strSSID.equals(jsd.wf250mac)) {
            return true;
        } else {
            return false;
        } 
    }
    
    /**
     * Looks through running processes and stops at the first name match, so the dialog shows at
     * most once per call.
     */
    void getRunningProcessList() {
        String Process_Name = null;
        ActivityManager activity_manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List< ActivityManager.RunningAppProcessInfo > app_list = activity_manager.getRunningAppProcesses();

        for (int i = 0; i < app_list.size(); i++) {
            Process_Name = app_list.get(i).processName;

            if ("com.kt.wificm".equals(Process_Name)) {
                DialogKTconn();
                break;
            }
        }
    }
    /**
     * Confirm launches the named package through its launch intent; cancel just closes the dialog.
     */
    void DialogKTconn() {
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(B31.this);
        alt_bld.setMessage("\n" + getString(R.string.KTconn01) + "\n")
                .setCancelable(false)
                .setPositiveButton(getString(R.string.Confirm),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Action for 'Yes' Button
                                Intent intent = getPackageManager().getLaunchIntentForPackage("com.kt.wificm");
                                startActivity(intent);
                            }
                        })
                .setNegativeButton(getString(R.string.Cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Action for 'NO' Button
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = alt_bld.create();
        // Title for AlertDialog
        alert.setTitle(getString(R.string.Connection));
        alert.show();
    }

    //CHECK INPUT MAC
    boolean chkMac(){
        // An unchecked box clears the stored number in chkBoxTB before the length check runs.
        if(!chkBoxMac.isChecked()) {
            updateData(0);
        }

        // Fewer than 6 characters is rejected with a toast; longer input is upper-cased in place
        // so later splits and comparisons see one case.
        if (txtMac.getText().length() < 6) {
            Toast.makeText(B31.this, getString(R.string.PleaseEnterNo), Toast.LENGTH_SHORT).show();
            return false;
        } else {
            txtMac.setText(txtMac.getText().toString().toUpperCase());
            return true;
        }
    }
    //READ PORT
    private void readPort() {
        // Expects at least 12 characters in txtMac, e.g. "0011223344AB" becomes
        // "00:11:22:33:44:AB", sent as aID. The reply comes back through mResHandler and then
        // mHandler, which sets jsd.port.
        String mac = txtMac.getText().toString().substring(0,2) + ":" + txtMac.getText().toString().substring(2,4) + ":" + txtMac.getText().toString().substring(4,6) + ":" + txtMac.getText().toString().substring(6,8) + ":" + txtMac.getText().toString().substring(8,10) + ":" + txtMac.getText().toString().substring(10,12);
        HashMap<Object, Object> param = new HashMap<Object, Object>();
        param.put("aID", mac);
        serverRequest_port = new ServerRequest("http://" + System.getProperty("uth210.host", "server.example") + ":9081/rChkPtUth.jsp", param, mResHandler, mHandler);
        serverRequest_port.start();
    }

    /**
     * Shown when the timer finds an OK reply; confirm closes the socket and returns to A01 with
     * the activities above it cleared.
     */
    void DialogConfirm() {
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(B31.this);
        alt_bld.setMessage("\n" + getString(R.string.SetupComplete) + "\n")
                .setCancelable(false)
                .setPositiveButton(getString(R.string.Confirm),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Action for 'Yes' Button
                                CloseConnection();
                                Intent i = new Intent(B31.this, A01.class);
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(i);
                            }
                        });
        AlertDialog alert = alt_bld.create();
        // Title for AlertDialog
        alert.setTitle(getString(R.string.Setup));
        alert.show();
    }
    /**
     * Shown when no OK reply came within 15 seconds; confirm only closes the socket, and the user
     * stays on this screen.
     */
    void DialogDisConn() {
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(B31.this);
        alt_bld.setMessage("\n" + getString(R.string.CommNotSmooth) + "\n\n" + getString(R.string.PleaseTry) + "!\n")
                .setCancelable(false)
                .setPositiveButton(getString(R.string.Confirm),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                CloseConnection();
                            }
                        });
        AlertDialog alert = alt_bld.create();
        // Title for AlertDialog
        alert.setTitle(getString(R.string.Confirm));
        alert.show();
    }
    /**
     * Closes the socket and opens Wi-Fi settings so the user can rejoin the module network shown
     * in the message.
     */
    void DialogReConn() {
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(B31.this);
        alt_bld.setMessage("\n" + getString(R.string.ReConn01) + "\n" + getString(R.string.ReConn02)+ "\n\n" + jsd.wf250mac + "\n")
                .setCancelable(false)
                .setPositiveButton(getString(R.string.Confirm),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Action for 'Yes' Button
                                CloseConnection();
                                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        });
        AlertDialog alert = alt_bld.create();
        // Title for AlertDialog
        alert.setTitle(getString(R.string.Confirm));
        alert.show();
    }
    /**
     * Returns to B11 with the activities above it cleared; used when setup is tried without an
     * open socket.
     */
    void DialogReBoot() {
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(B31.this);
        alt_bld.setMessage("\n" + getString(R.string.ReBoot) + "\n\n")
                .setCancelable(false)
                .setPositiveButton(getString(R.string.Confirm),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Action for 'Yes' Button
                                Intent i = new Intent(B31.this, B11.class);
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(i);
                            }
                        });
        AlertDialog alert = alt_bld.create();
        // Title for AlertDialog
        alert.setTitle(getString(R.string.Confirm));
        alert.show();
    }
    /**
     * Dismisses the progress dialog first, because a modal progress dialog would cover this one;
     * confirm finishes the activity.
     */
    void DialogBack() {
        loagindDialog.dismiss();
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(B31.this);
        alt_bld.setMessage("\n" + getString(R.string.CheckInternet) + "\n")
                .setCancelable(false)
                .setPositiveButton(getString(R.string.Confirm),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Action for 'Yes' Button
                                finish();
                            }
                        });
        AlertDialog alert = alt_bld.create();
        // Title for AlertDialog
        alert.setTitle(getString(R.string.Setup));
        alert.show();
    }

    /**
     * Lists the entries in AParrayListN; a pick fills txtMac and sets step 1 without the checks
     * the scan path runs.
     */
    void psSearch() {
        final AlertDialog.Builder builderSingle = new AlertDialog.Builder(B31.this);
        builderSingle.setTitle("Select WIFI module");
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(B31.this, android.R.layout.select_dialog_singlechoice);

        for(int i=0; i<AParrayListN.size(); i++) {
            arrayAdapter.add(AParrayListN.get(i).toString());
        }

        builderSingle.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                txtMac.setText(arrayAdapter.getItem(which).toString());
                mFlg=1;
                btnScan.setText(getString(R.string.Connection));
                dialog.dismiss();
            }
        });
        builderSingle.show();
        AParrayListN.clear();
    }

    /**
     * Swaps to the router layout and binds the parsed SSIDs. Tapping a row opens a popup for
     * password and room name, and from then on socket data is read as setup replies.
     */
    void psScan() {
        b01Lay01.setVisibility(View.GONE);
        b01Lay02.setVisibility(View.VISIBLE);

        RlistView.setVisibility(View.VISIBLE);
        Radapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, RarrayList);
        RlistView.setAdapter(Radapter);

        RlistView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        RlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
                // APbssid is not set here; it keeps whatever value it already had.
                APssid = Radapter.getItem(position);
                final PopupWindow popup = new PopupWindow(v, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, true);
                LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.p12, null);
                popup.setContentView(view);
                popup.setWindowLayoutMode(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
                // Closes the popup window when touch outside.
                popup.setTouchable(true);
                popup.setFocusable(true);
                popup.setOutsideTouchable(true);
                // Removes default background.
                popup.setBackgroundDrawable(new BitmapDrawable());
                // Displaying the popup at the specified location, + offsets
                popup.showAtLocation(v, Gravity.FILL, 0, 0);
                View myPoppyView = popup.getContentView();
                final TextView p12txt00 = (TextView) myPoppyView.findViewById(R.id.p12txt00);
                final TextView p12txt01 = (TextView) myPoppyView.findViewById(R.id.p12txt01);
                final TextView p12txt02 = (TextView) myPoppyView.findViewById(R.id.p12txt02);
                Button p12btn01 = (Button) myPoppyView.findViewById(R.id.p12btn01);
                Button p12btn02 = (Button) myPoppyView.findViewById(R.id.p12btn02);
                final CheckBox chkBoxPw = (CheckBox) myPoppyView.findViewById(R.id.chkBoxPw);
                p12txt00.setText(APssid);
                // The first masking state follows the checkbox as inflated; the listener below
                // keeps it in step afterwards.
                if(chkBoxPw.isChecked()){
                    p12txt01.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    p12txt01.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }

                p12btn01.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Without a socket the setup cannot be sent, so the list is cleared and
                        // the user is sent back to B11.
                        if (jsd.socket == null) {
                            CloseConnection();
                            DialogReBoot();
                            RlistView.setAdapter(null);
                            popup.dismiss();
                        } else {
                            APpw = p12txt01.getText().toString();
                            roomNm = p12txt02.getText().toString();
                            // revalOK is cleared before sending so an OK left from an earlier try
                            // is not counted. The 15-second timer then decides between the success
                            // and failure dialogs.
                            revalOK = 0;
                            sendData(APssid, APbssid, APpw, roomNm, 0);
                            popup.dismiss();
                            createThreadAndDialog(4);
                            if (timer != null) timer.cancel();
                            timer = new Timer();
                            initializeTimerTask();
                            timer.schedule(timerTask, 15000);

                        }
                    }
                });
                p12btn02.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        popup.dismiss();
                    }
                });
                chkBoxPw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        if (isChecked) {
                            p12txt01.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        } else {
                            p12txt01.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        }

                    }
                });
            }
        });
        // From here on, showUpdate treats every read as a reply to the setup command, not as a
        // scan list.
        mScan=true;
    }
    
    //CHECK SEARCH
    void psWSCAN() {
        // diFlg 2 builds the scan command; the empty BSSID leaves nothing after the comma.
        sendData("","","","",2); 
    }

    /**
     * Returns whether Wi-Fi is connected, showing a notice dialog when it is not.
     */
    public boolean isWifiStat() {
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (!wifi.isConnected()) {

            AlertDialog.Builder alt_bld = new AlertDialog.Builder(B31.this);
            alt_bld.setMessage("\n" + getString(R.string.CheckWiFiConn) + "\n")
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.Confirm),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
            AlertDialog alert = alt_bld.create();
            // Title for AlertDialog
            alert.setTitle(getString(R.string.WIFI));
            alert.show();
            return false;
        } else {
            return true;
        }
    }    
    
    //CREATE THREAD
    void createThreadAndDialog(int diFlg) {
        // diFlg picks the title and message: 0 number search, 1 Wi-Fi search, 2 connection check,
        // 3 scanning; any other value, such as the 4 used for setup, shows the setting message.
        // All are indeterminate and can be cancelled.
        switch (diFlg){
            case 0:
                loagindDialog = ProgressDialog.show(this
                        , getString(R.string.SearchNo)
                        , getString(R.string.SrhPno) + "\n" + getString(R.string.PleaseWait)
                        , true
                        , true);
                break;
            case 1:
                loagindDialog = ProgressDialog.show(this
                        , getString(R.string.SearchNo)
                        , getString(R.string.SearchWifi) + "\n" + getString(R.string.PleaseWait)
                        , true
                        , true);
                break;
            case 2:
                loagindDialog = ProgressDialog.show(this
                        , getString(R.string.SearchNo)
                        , getString(R.string.ChkConn01)
                        , true
                        , true);
                break;
            case 3:
                loagindDialog = ProgressDialog.show(this
                        , getString(R.string.Scanning)
                        , getString(R.string.PleaseWait)
                        , true
                        , true);
                break;
            default:
                loagindDialog = ProgressDialog.show(this
                        , getString(R.string.Setting)
                        , getString(R.string.PleaseWait)
                        , true
                        , true);
                break;
        }

        Thread lthread = new Thread(new Runnable() {
            @Override
            public void run() {
            }
        });
        lthread.start();
    }

    /**
     * Builds a one-shot task that, when the timer fires, posts back to the handler so the dialogs
     * are shown on the handler's thread.
     */
    public void initializeTimerTask() {
        timerTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        loagindDialog.dismiss();
                        // Any OK reply during the 15 seconds counts as success, even after earlier
                        // replies were not OK.
                        if(revalOK>0) {
                            DialogConfirm();
                        }else{
                            DialogDisConn();
                        }
                    }
                });
            }
        };
    } //END OF INITIALIZETIMERTASK        
    
    // 데이터 베이스 생성하기
    public void createDatabase(String name, int mode) {
        // Reopens the same static db with the given name and mode.
        db = openOrCreateDatabase(name, mode, null);
    }
    // 데이터 수정하기
    public void updateData(int diFlg) {
        String sql;
        // Flag 1 stores the trimmed text with chkMac=1; any other value clears both. The update
        // has no WHERE clause, so it applies to every row.
        if(diFlg==1) {
            sql = "update chkBoxTB set chkMac=1, macNo=?;";
            db.execSQL(sql, new Object[]{txtMac.getText().toString().trim()});
        } else {
            sql = "update chkBoxTB set chkMac=0, macNo='';";
            db.execSQL(sql);
        }
    }
    // 데이터 읽기
    public void selectData() {
        // Restores the checkbox from chkBoxTB. An empty table first gets one default row, so later
        // updates have a row to change.
        int diIdx = 0;
        int rCnt = 0;
        String sql = "select count(*) from chkBoxTB;";
        Cursor result = db.rawQuery(sql, null);
        if (result.moveToFirst()) {
            rCnt = result.getInt(0);
        }
        result.close();
        if (rCnt == 0) {
            // Seeds the single settings row with chkMac 0 and empty text in all eight columns.
            sql = "insert into chkBoxTB values(0, '', 0, '', 0, 0, '', '');";
            db.execSQL(sql);
        } else {
            sql = "select chkMac, macNo from chkBoxTB;";
            Cursor result2 = db.rawQuery(sql, null);
            if (result2 != null) {
                if (result2.moveToFirst()) {
                    diIdx = result2.getInt(0);
                    result2.getString(1);
                }
                result2.close();
            }
        }
        // The stored number is read but not used; txtMac is cleared in both branches and only the
        // checkbox follows the stored flag.
        if(diIdx==1){
            txtMac.setText("");
            chkBoxMac.setChecked(true);
        } else {
            txtMac.setText("");
            chkBoxMac.setChecked(false);
        }
    }    
    
    /**
     * Stores the module under its BSSID: a new mac is inserted, an existing one has its name and
     * port replaced, so each mac keeps one row. The port comes from jsd.port at call time.
     */
    public static void insertData(String mac, String name) {
        int reVal = 0;
        String sql = "select count(mac) from " + tableName + " where mac = ?;";
        Cursor result = db.rawQuery(sql, new String[]{String.valueOf(mac)});
        if (result.moveToFirst()) {
            reVal = result.getInt(0);
        }
        result.close();

        if (reVal == 0) {
            sql = "insert into pcsTB values(?, ?, " + jsd.port + ", 2, '', '');";
            db.execSQL(sql, new Object[]{mac, name});
        } else {
            sql = "update pcsTB set nm = ?, int01=" + jsd.port + ", int02=2 where mac = ?;";
            db.execSQL(sql, new Object[]{name, mac});
        }
    }

    //OPEN SOCKET COMMUNICATION
    public void OpenConnection(){
        // Opens the socket on a background thread and then keeps that thread reading until the
        // stream ends or an error occurs; a second call while a socket exists does nothing.
        new Thread(new Runnable(){
            @Override
            public void run() {
                try{
                    if (jsd.socket == null) {
                        jsd.socket = new Socket(System.getProperty("uth210.host", "192.168.12.1"), 50001);
                        jsd.socket.setKeepAlive(true);
                        mmInStream = jsd.socket.getInputStream();
                        // The pending scan is sent only after the socket exists; sendData skips
                        // sending when jsd.socket is null.
                        if (mScanReq) {
                            mScanReq = false;
                            psWSCAN();
                        }
                        int len;
                        // Each read is copied to its exact length and queued before posting, so
                        // later reads into the shared buffer cannot change it.
                        while ((len = mmInStream.read(buffer)) != -1){
                            reads.add(Arrays.copyOf(buffer, len));
                            handler.post(showUpdate);
                        }
                        // the module closed the connection
                        CloseConnection();
                    }
                }catch(IOException e){
                    // Any failure to connect or read clears the socket so the next attempt opens a
                    // fresh one.
                    jsd.socket = null;
                }catch(Exception e){
                    jsd.socket = null;
                }
            }
        }).start();
    }
    //CLOSE SOCKET COMMUNICATION
    public void CloseConnection() {
        // Nulls the field even when close throws, so checks on jsd.socket see no connection
        // afterwards.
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
    //SEND DATA
    public void sendData(String strSSID, String strBSSID, String strPW, String strNM, int diFlg) {
        // Builds one command line for the module and writes it on a new thread. diFlg 0 sends
        // router setup, 2 a scan, any other value the reset command. Write failures are ignored.
        String message;
        if(diFlg==0) {
            try {
                // If the SSID has multi-byte EUC-KR characters, it is replaced by "1"s, one per
                // EUC-KR byte, so the message reserves the right byte width. E.g. a 2-character
                // Korean name with 4 bytes becomes "1111".
                eucKr = strSSID.getBytes("EUC-KR");
                if (strSSID.length() != eucKr.length) {
                    strSSID="";
                    for(int i=0; i<eucKr.length; i++){
                        strSSID = strSSID + "1";
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // An empty password selects open security; otherwise the password is placed in the
            // security command.
            if (strPW.length() == 0) {
                //전체OPEN
                message = "WizFi250AirCmd:AT+WSET=0," + strSSID + "," + strBSSID + "@AT+WSEC=0,OPEN@AT+WNET=1,,,@AT+SCON=S,TCN,203.0.113.10," + connPort + ",0,1@";
            } else {
                //wpa/wpa2 호환//
                message = "WizFi250AirCmd:AT+WSET=0," + strSSID + "," + strBSSID+ "@AT+WSEC=0,,"+ strPW+"@AT+WNET=1,,,@AT+SCON=S,TCN,203.0.113.10," + connPort + ",0,1@";
            }
        }else if(diFlg==2){
            //WI-FI SCAN//
            message = "WizFi250AirCmd:AT+WSCAN=," + strBSSID + "@";
        }else {
            //RESET//
            message = "WizFi250AirCmd:AT+MECHO=0@AT+FSOCK=6,12@AT+FSOCK=8,30@AT+MPROF=S@AT+MRESET@";
        }

        // Every field here is single-byte once the SSID is replaced, so the string length equals
        // the byte count of send.
        int mLen = message.length();
        final byte[] send= message.getBytes();

        // Every '@' separator becomes a carriage return (13), which ends each command sent to the
        // module.
        for(int i=0; i<mLen; i++){
            if(send[i]=='@'){
                send[i]=13;
            }
        }
        // The prefix "WizFi250AirCmd:" (15) plus "AT+WSET=0," (10) puts the SSID at byte 25, so
        // the reserved "1"s are overwritten by the real EUC-KR bytes.
        if(diFlg==0) {
            if (strSSID.length() == eucKr.length) {
                for (int i = 0; i < eucKr.length; i++) {
                    send[i + 25] = eucKr[i];
                }
            }
        }
        // Nothing is sent without a socket; the write runs off the main thread because socket I/O
        // may block.
        if (jsd.socket!=null) {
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

    /**
     * Pads the polled chunk with zeros to the buffer size, so index checks past a short chunk read
     * 0, not an out-of-range error.
     */
    public Runnable showUpdate = new Runnable(){
        public void run(){
            // each read comes with its own copy of its bytes
            byte[] buffer = Arrays.copyOf(reads.poll(), B31.buffer.length);
            // Before psScan, the chunk is a scan reply: lines are split on CRLF, the first line
            // and the last two are skipped, and each remaining line gives one SSID.
            if(mScan==false) {
                strBuf = new String(buffer);
                String[] separated = strBuf.split("\r\n");
                RarrayList = new ArrayList<String>();
                for (int i = 1; i < separated.length - 2; i++)
                {
                    // c is the length of the SSID from index 4 up to the next '/'; a line without
                    // one is skipped
                    int c = separated[i].indexOf("/", 4) - 4;
                    // E.g. "0001MyNet/..." has '/' at 9, so c is 5 and the name is "MyNet".
                    if (c > 0) {
                        RarrayList.add(separated[i].substring(4, c + 4));
                    }
                }
                psScan();
            } else {
                // A reply whose bytes 1 and 2 are "OK" marks success; byte 0 is not checked.
                if (buffer[1]=='O' && buffer[2]=='K') {
                    revalOK=1;
                    // On success the reset command is sent and the module is saved with the room
                    // name.
                    sendData("","","","",1);
                    insertData(w250BSSID, roomNm);
                } else {
                    // Any other reply resends the same setup, so retries go on until an OK arrives
                    // or the timer fires.
                    sendData(APssid, APbssid, APpw, roomNm,0);
                }
            }
        }
    };

    /**
     * Runs on the thread that created this handler. Only "port:" replies change jsd.port;
     * "verUth210" and "fail" replies are ignored.
     */
    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            serverRequest_port.interrupt();
            String result = msg.getData().getString("reV");
            if (result.startsWith("port:")) {
                // E.g. "port:5000" sets jsd.port to 5000.
                jsd.port = Integer.parseInt(result.substring(5));
            }
        }
    };

    /**
     * Reduces the HTTP body to one of three shapes and hands it to mHandler, since the request
     * runs off the main thread.
     */
    private ResponseHandler<String> mResHandler = new ResponseHandler<String>() {
        public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
            HttpEntity entity = response.getEntity();
            Message message = mHandler.obtainMessage();
            Bundle bundle = new Bundle();
            String SStr = EntityUtils.toString(entity).trim();
            if (SStr.startsWith("port:")) {
                bundle.putString("reV", SStr);
            } else if (SStr.startsWith("verUth210")) {
                bundle.putString("reV", SStr);
            } else {
                // Any other body is reported as "fail", so mHandler's startsWith check never sees
                // null.
                bundle.putString("reV", "fail");
            }
            message.setData(bundle);
            mHandler.sendMessage(message);
            // The result goes out only through the message; the return value is not used here.
            return null;
        }
    };

}
