/*
 * Lets the user find a Wi-Fi module by scanning nearby access points, then asks a server for that
 * module's port and opens the B121 screen. The first press of btnScan (mFlg 0) registers
 * mReceiverN and starts a scan. After the third scan-results broadcast, getWIFIScanResultN shows a
 * picker of candidate SSIDs, and choosing one fills txtMac and sets mFlg to 1. The next press
 * validates the MAC and saves the checkbox state to SQLite. readPort then sends the MAC to the
 * server, and mResHandler passes the reply through mHandler, which stores a port in jsd.port.
 */
package u153.uth.uth210;

import android.app.ActivityManager;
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
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

public class B11 extends BaseActivity {

    // WIFI
    ArrayList<MyItem> arItemN;
    WifiInfo WifiInfoN;
    Button btnScan;
    /**
     * Public and static, so its text can be read or set from outside this activity; it holds the
     * module MAC with the "W_AP_" prefix removed.
     */
    public static TextView txtMac;
    TextView txtDsp;
    TextView b01txt01;

    CheckBox chkBoxMac;
    WifiManager wifimanagerN;
    private List<ScanResult> mScanResultN;
    private ListView APlistView;
    private ArrayAdapter<String> APadapter;
    private ArrayList<String> AParrayListN;
    private ProgressDialog loagindDialog;
    String text = "";

    // DB
    SQLiteDatabase db;
    String dbName = "pcsDB.db";
    int dbMode = Context.MODE_PRIVATE;

    public ServerRequest serverRequest_port = null;

    /**
     * Counts scan-results broadcasts since the last initWIFIScan; the first two are ignored.
     */
    private int scanCount = 0;
    int bsState = 1;

    /**
     * Selects what btnScan does: 0 starts a scan, 1 connects with the MAC in txtMac. Only a picker
     * selection sets it to 1.
     */
    int mFlg = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.b01);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Stays open for the life of the activity and is closed in onDestroy.
        db = openOrCreateDatabase(dbName, dbMode, null);

        APlistView = (ListView) findViewById(R.id.listWifi);
        btnScan = (Button) findViewById(R.id.btnB01scan);
        txtMac = (TextView) findViewById(R.id.txtB01mac);
        chkBoxMac = (CheckBox) findViewById(R.id.chkBoxMac);
        txtDsp = (TextView) findViewById(R.id.txtB01dsp);

        // Hidden, but chkMac still reads its checked state to choose which update to run.
        chkBoxMac.setVisibility(View.INVISIBLE);

        // WIFI 초기화
        wifimanagerN = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if(!wifimanagerN.isWifiEnabled()) {
            Toast.makeText(this, getString(R.string.UseWIFI), Toast.LENGTH_SHORT).show();
            wifimanagerN.setWifiEnabled(true);
        }

        // KT 모듈설치환경 체크
        getRunningProcessList();

        btnScan.setText(R.string.SearchNo);
        mFlg = 0;

        // 버튼
        btnScan.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if(mFlg==0) {
                    txtMac.setText("");
                    initWIFIScan();
                    createThreadAndDialog(1);
                } else {
                    Intent i = new Intent();
                    // Reset so that a port from an earlier lookup is not carried into this one.
                    // The request started by readPort sets it only when its reply reaches
                    // mHandler.
                    jsd.port = 0;
                    if(chkMac()) {
                        readPort();
                        // Puts back the "W_AP_" prefix that the scan picker removed, so this is
                        // the full SSID of the chosen access point.
                        jsd.wf250mac = "W_AP_"+txtMac.getText().toString();
                        i = new Intent(B11.this, B121.class);
                        startActivity(i);
                    }
                }
            }
        });


    }// end of "onCreat"
    //----------------------------------------------------

    @Override
    public void onResume() {
        super.onResume();

        // Any socket left open on jsd is closed when this screen returns to the front. The finally
        // block clears the reference even if close fails.
        if(jsd.socket != null) {
            try {
                jsd.socket.close();
            } catch(IOException e) {
                e.printStackTrace();
            } finally {
                jsd.socket = null;
            }
        }

    }

    @Override
    protected void onDestroy() {
        // A scan still running keeps the receiver registered until the screen goes.
        try {
            // Registration lasts only from initWIFIScan until getWIFIScanResultN, so the receiver
            // may already be gone here; the exception is swallowed.
            unregisterReceiver(mReceiverN);
        } catch(IllegalArgumentException e) {
            // not registered
        }
        db.close();
        super.onDestroy();
    }

    //----------------------------------------------------

    void getRunningProcessList() {

        ActivityManager activity_manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> app_list = activity_manager.getRunningAppProcesses();

        for (int i = 0; i < app_list.size(); i++) {

            if ("com.kt.wificm".equals(app_list.get(i).processName)) {
                DialogKTconn();
                break;
            }
        }
    }
    //----------------------------------------------------

    void DialogKTconn() {

        AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
        // The dialog can't be dismissed by Back. Confirm starts the package's launch activity, and
        // Cancel just closes the dialog.
        alt_bld.setMessage("\n"+getString(R.string.KTconn01)+"\n").setCancelable(false).setPositiveButton(getString(R.string.Confirm),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent intent = getPackageManager().getLaunchIntentForPackage("com.kt.wificm");
                    startActivity(intent);
                }
            }).setNegativeButton(getString(R.string.Cancel),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        AlertDialog alert = alt_bld.create();
        alert.setTitle(getString(R.string.Connection));
        alert.show();

    }
    //----------------------------------------------------------------------------------------------
    boolean chkMac() {
        boolean chkYn = false;
        // Runs before the length check, so an unchecked box clears the stored MAC even when the
        // input is rejected.
        if(!chkBoxMac.isChecked()) updateData(0);
        // Text shorter than 6 characters shows a toast and returns false, so the caller does not
        // look up a port or start the next screen.
        if(txtMac.getText().length()<6) {
            Toast.makeText(this, getString(R.string.PleaseEnterNo), Toast.LENGTH_SHORT).show();
        } else {
            // Uppercases the stored text in place, for example "a1b2c3d4e5f6" becomes
            // "A1B2C3D4E5F6", so the saved macNo and the later request use the same form.
            txtMac.setText(txtMac.getText().toString().toUpperCase());
            if(chkBoxMac.isChecked()) updateData(1);
            chkYn = true;
        }
        return chkYn;
    }
    //----------------------------------------------------------------------------------------------
    private void readPort() {
        // Splits the first 12 characters into colon-separated pairs, for example "A1B2C3D4E5F6"
        // becomes "A1:B2:C3:D4:E5:F6". Any characters after the twelfth are dropped.
        String mac = txtMac.getText().toString().substring(0,2) +":"
                +txtMac.getText().toString().substring(2,4) +":"
                +txtMac.getText().toString().substring(4,6) +":"
                +txtMac.getText().toString().substring(6,8) +":"
                +txtMac.getText().toString().substring(8,10) +":"
                +txtMac.getText().toString().substring(10,12);

        // The host comes from the system property uth210.host, with a fixed fallback; the port and
        // path are fixed.
        String url = "http://" + System.getProperty("uth210.host", "server.example") + ":9081/rChkPtUth.jsp";
        HashMap<Object, Object> param = new HashMap<Object, Object>();
        param.put("aID", mac);
        // mResHandler builds the reply message and mHandler receives it. mHandler calls
        // interrupt() on this same object once the reply arrives.
        serverRequest_port = new ServerRequest(url, param, mResHandler, mHandler);
        serverRequest_port.start();
    }
    //----------------------------------------------------------------------------------------------
    private Handler mHandler = new Handler() {
        // Created during field initialisation without a Looper argument, so it runs on the thread
        // that built the activity, where UI state and jsd.port are touched.
        public void handleMessage(Message msg) {
            serverRequest_port.interrupt();
            String result = msg.getData().getString("reV");
            // A reply of "port:9100" sets jsd.port to 9100. Replies of "fail" or "verUth210…"
            // leave it at 0. A non-numeric tail after "port:" makes parseInt throw.
            if(result.startsWith("port:")) {
                jsd.port = Integer.parseInt(result.substring(5));
            }
        }
    };
    /**
     * Classifies the trimmed body as "port:…", "verUth210…" or anything else (sent as "fail") and
     * delivers it as a "reV" message. The null return value is not used for the result.
     */
    private ResponseHandler<String> mResHandler = new ResponseHandler<String>(){
        @Override
        public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
            HttpEntity entity = response.getEntity();
            Message message = mHandler.obtainMessage();
            Bundle bundle = new Bundle();

            String result=EntityUtils.toString(entity).trim();
            if(result.startsWith("port:")) {
                bundle.putString("reV", result);
            } else if(result.startsWith("verUth210")){ //현재 버젼
                bundle.putString("reV", result);
            } else {
                bundle.putString("reV", "fail");
            }
            message.setData(bundle);
            mHandler.sendMessage(message);
            return null;
        }
    };
    //----------------------------------------------------------------------------------------------
    void psSearch() {

        // Unlike the scan picker, a choice here copies the whole item text into txtMac without
        // checking or stripping a prefix.
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        builderSingle.setTitle("Select WIFI module");
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);

        for (int i = 0; i < AParrayListN.size(); i++) {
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
                mFlg = 1;
                btnScan.setText(getString(R.string.Connection));
                dialog.dismiss();
            }
        });
        builderSingle.show();
        // The adapter already holds the strings, so clearing the source list right after show()
        // does not empty the open dialog.
        AParrayListN.clear();

    }

    //----------------------------------------------------------------------------------------------
    public void initWIFIScan() {
        // Reset so that each new scan again skips two broadcasts before showing the picker.
        scanCount = 0;
        text = "";

        // The same receiver handles both scan completion and network-state changes.
        IntentFilter intentFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(mReceiverN, intentFilter);		//리시버 등록
        wifimanagerN.startScan();		//와이파이 장치 검색
    }
    //----------------------------------------------------------------------------------------------
    private void getWIFIScanResultN() {
        scanCount++;
        // The receiver starts a new scan after every result, so the picker appears on the third
        // broadcast: counts 1 and 2 return here, and count 3 continues.
        if(scanCount <= 2) {
            return;
        }

        mScanResultN = wifimanagerN.getScanResults();	//검색결과를 가져옴
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        builderSingle.setTitle(getString(R.string.SelModule));

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);

        for (int i = 0; i < mScanResultN.size(); i++) {
            ScanResult result = mScanResultN.get(i);

            // Only networks below 5000 MHz (the 2.4 GHz band) are kept, and only SSIDs of exactly
            // 17 characters: the 5-character "W_AP_" plus a 12-character MAC.
            if(result.frequency < 5000) {
                if(result.SSID.toString().length()==17) arrayAdapter.add(result.SSID.toString());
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

                // substring(0,5) cannot throw because every item is 17 characters long. Choosing
                // an item without the prefix does nothing and leaves the dialog open.
                if(arrayAdapter.getItem(which).toString().substring(0,5).equals("W_AP_")) {
                    txtMac.setText(arrayAdapter.getItem(which).toString().substring(5));

                    mFlg = 1;
                    btnScan.setText(getString(R.string.Connection));
                    txtDsp.setText(getString(R.string.ConnWifi06));
                    dialog.dismiss();
                }
            }
        });
        builderSingle.show();

        // Unregistering stops the rescan loop, because no further result reaches the receiver to
        // call startScan again; the progress dialog is closed at the same moment.
        unregisterReceiver(mReceiverN);
        loagindDialog.dismiss();

    }
    //-------------- Broadcast Receiver객체 --------------------------------------
    private BroadcastReceiver mReceiverN = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) ) {
                getWIFIScanResultN();
                // Starts the next scan so that scanCount can advance toward the third broadcast.
                wifimanagerN.startScan();			//와이파이 검색 실행
            }
            else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                // Re-broadcasts a network-state change under a custom action name for any receiver
                // listening for it.
                sendBroadcast(new Intent("wifi.ON_NETWORK_STATE_CHANGED"));
            }
        }
    };
    //----------------------------------------------------------------------------------------------
    void createThreadAndDialog(int diFlg) {

        //diFlg : 0=PHONE검색, 1=MODULE검색

        switch(diFlg) {
            case 0:
                // Every case is indeterminate and cancelable. Cancelling closes only the dialog;
                // the receiver stays registered until the picker appears or the screen is
                // destroyed.
                loagindDialog = ProgressDialog.show(this,
                        getString(R.string.SearchNo), getString(R.string.SrhPno)+"\n"
                                +getString(R.string.PleaseWait), true, true);
                break;

            case 1:
                loagindDialog = ProgressDialog.show(this,
                        getString(R.string.SearchNo), getString(R.string.SearchWifi)+"\n"
                                +getString(R.string.PleaseWait), true, true);
                break;


            default:
                loagindDialog = ProgressDialog.show(this,
                        getString(R.string.Setting), getString(R.string.PleaseWait), true, true);
        }

        Thread lthread = new Thread(new Runnable() {
            public void run() {
            }
        });
        lthread.start();
    }
    //----------------------------------------------------------------------------------------------
    public void createDatabase(String dbName, int dbMode) {
        db = openOrCreateDatabase(dbName, dbMode, null);
    }
    //----------------------------------------------------------------------------------------------
    public void updateData(int diFlg) {
        String sql;
        Object[] args;

        if(diFlg==1) {
            // The statement has no WHERE clause, so it sets chkMac and macNo on every row of
            // chkBoxTB. The MAC is bound as a parameter, not concatenated into the SQL.
            sql = "update chkBoxTB set chkMac=1, macNo=?;";
            args = new Object[]{txtMac.getText().toString().trim()};
        } else {
            sql = "update chkBoxTB set chkMac=0, macNo='';";
            args = new Object[0];
        }
        db.execSQL(sql, args);
    }
    //----------------------------------------------------------------------------------------------
    public void selectData() {
        Cursor result;
        String sql;
        int diIdx = 0;
        int rCnt = 0;

        // Counts the rows first, so an empty table gets one default row of eight values instead of
        // being read.
        sql = "select count(*) from chkBoxTB;";
        result = db.rawQuery(sql, null);
        if(result.moveToFirst() == true){
            rCnt = result.getInt(0);
        }
        result.close();

        if (rCnt==0) {// 데이터 없을경우
            sql = "insert into chkBoxTB values(0, '', 0, '', 0, 0, '', '');";
            db.execSQL(sql);
        } else {
            sql = "select chkMac, macNo from chkBoxTB;";
            result = db.rawQuery(sql, null);
            if(result != null){
                if(result.moveToFirst() == true){
                    diIdx = result.getInt(0);
                    result.getString(1);
                }
                result.close();
            }
        }

        // Both branches clear txtMac; only the checkbox follows the stored chkMac flag, and 1
        // means checked.
        if(diIdx==1) {
            txtMac.setText("");
            chkBoxMac.setChecked(true);
        }
        else {
            txtMac.setText("");
            chkBoxMac.setChecked(false);
        }
    }
    //----------------------------------------------------------------------------------------------

}
