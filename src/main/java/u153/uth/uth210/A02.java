/*
 * Lists saved devices from the pcsTB table of pcsDB.db. On a tap, it copies the picked device's
 * address, name and number fields into jsd, then opens the next screen. selectAll fills the shared
 * mMac array and tCnt, and dispList copies them into a fresh ListViewAdapter; every delete or
 * rename is followed by selectAll, so the title, the array and the list stay in step. jsd.wifi
 * picks the mode throughout: 0 lists rows whose int01 is not 1 and opens A03, while 1 lists rows
 * with int01 equal to 1, joins the device's own access point through WifiManager and opens A031. A
 * long press stores the row in strMAC and strNM for the delete and rename dialogs.
 */
package u153.uth.uth210;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class A02 extends BaseActivity{
	
	/**
	 * Name of the row last long-pressed; it prefills the rename popup and is overwritten with the
	 * typed text on save.
	 */
	String strNM;
	/**
	 * Key of the row last long-pressed, in the form the current mode's queries match: the
	 * 17-character stored address when jsd.wifi is 0, and the 12-character colon-free address when
	 * it is 1.
	 */
	String strMAC;
	
	// layout item
	int diPosi = 0;	// dialog position
	/**
	 * Set by selectAll from selectCount; it sizes mMac and is the number of items dispList adds.
	 */
	int tCnt = 0;	// table row count
	public ListView mListView = null;
	public ListViewAdapter mAdapter = null;
	WifiManager wifimanager;
	WifiInfo WifiInfo;
	SQLiteDatabase db;
	private Context mContext;
	String dbName = "pcsDB.db";		// database name
	String tableName = "pcsTB";
	int dbMode = Context.MODE_PRIVATE;
	
	private TextView txtTitle;
	/**
	 * Two rows of tCnt entries, rebuilt on every selectAll call. Row 0 holds address plus int02
	 * plus int01 joined as text, and row 1 holds the display name at the same index.
	 */
	String[][] mMac;
	String cngNM;
	
	/**
	 * Created in connWizfi250 and dismissed by the delayed task in goNextPage.
	 */
	private ProgressDialog loagindDialog;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.a023);
    	
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	mContext=this;
    	
    	jsd.state = 1;	// application comes back in 1
    	// txtTitle must be found before dispList, which sets its text. The database must also be
    	// open first, because dispList queries it through selectAll.
    	txtTitle = (TextView) findViewById(R.id.a02txtTitle);
    	db = openOrCreateDatabase(dbName,dbMode,null);	// database create
    	dispList();	// set list layout
    	
    	// socket close   
    	if(jsd.sck != null){
			// Any socket still held in jsd is closed when this list is created, so a device picked
			// here starts with no open connection. The finally block clears the reference even
			// when close throws.
			try{
				jsd.sck.close();
			}
			catch (IOException e){
				e.printStackTrace();
			} finally{
				jsd.sck = null;
			}
		}
	
		if(jsd.socketR != null){
			try{
				jsd.socketR.close();
			}
			catch (IOException e){
				e.printStackTrace();
			} finally{
				jsd.socketR = null;
			}
		}
		
		if(jsd.wifi == 1)			// WiFi check
			getRunningProcessList();
    }

	@Override
  	public void onResume(){
 		super.onResume();
 	}

	@Override
	protected void onDestroy(){
		// Closes the database opened in onCreate; the delayed task posted by goNextPage checks
		// isFinishing before it touches the activity.
		db.close();
		super.onDestroy();
	}
  	
  	// check kt wifi connetion app run
	void getRunningProcessList(){
		// Walks the running processes and stops at the first whose name equals the package string
		// below, showing DialogKTconn once; nothing happens when no process matches.
		ActivityManager activity_manager =(ActivityManager)getSystemService(ACTIVITY_SERVICE);

		List<ActivityManager.RunningAppProcessInfo> app_list = activity_manager.getRunningAppProcesses();

		for(int i=0; i<app_list.size();i++){
		
			if("com.kt.wificm".equals(app_list.get(i).processName)){
				DialogKTconn();
				break;
			}
		
		}
	}

  	// dialog for kt wifi app connection
  	void DialogKTconn(){
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		
		// The back key cannot dismiss this dialog. Confirm launches that same package through its
		// launch intent, and Cancel only closes the dialog.
		alt_bld.setMessage("\n" + getString(R.string.KTconn01) + "\n").setCancelable(false).setPositiveButton(getString(R.string.Confirm), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				
				Intent intent = getPackageManager().getLaunchIntentForPackage("com.kt.wificm");
				startActivity(intent);
			}
		}).setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				
				dialog.cancel();
			}
		});
		
		AlertDialog alert = alt_bld.create();
		alert.setTitle(getString(R.string.Connection));
		alert.show();
	}
  	
  	// disp equipment list
  	public void dispList(){
  		// selectAll returns 0 when rows were read, -1 when the query found none and 1 when no
  		// cursor came back. Only a non-empty list gets the SelectEquip title; the empty case shows
  		// AddEquip.
  		if (selectAll() == 0)
  			txtTitle.setText(getString(R.string.SelectEquip));
  		else
  			txtTitle.setText(getString(R.string.AddEquip));
  		
		// layout item 
		mListView = (ListView)findViewById(R.id.a023list);
		// A new adapter is made on each call, so entries from an earlier call do not linger after
		// a delete or rename.
		mAdapter = new ListViewAdapter(this);
		mListView.setAdapter(mAdapter);

		// disp list title 
		for (int i = 0; i < tCnt; i++) {
			// Each item takes the name as its title and the joined key string as its mMac; index i
			// lines up between both rows of mMac.
			mAdapter.addItem(mMac[1][i], mMac[0][i]);
		}
	}
  	
  	// check NetWork Connection
  	// return true -> connected, false -> error dialog shown
  	public boolean isNetworkState(){
  		// Starts true and becomes false on the first failed check. Each failure also shows a
  		// NetworkError dialog whose only button just closes it.
  		boolean isWifiConn = true;
  		
		ConnectivityManager manager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobilNetwork = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiNetwork = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo lte4gNetwork = manager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
		final boolean blte4gcon;
		
		if(lte4gNetwork != null)
			blte4gcon = lte4gNetwork.isConnected();
		else
			blte4gcon = false;
		
		// any network
		if (jsd.wifi == 0){
			// In mode 0, a mobile, WiFi or WiMAX connection each counts. When the device reports
			// no mobile network info at all, only WiFi and WiMAX are checked.
			if (mobilNetwork != null){
				if (!mobilNetwork.isConnected() && !wifiNetwork.isConnected() && !blte4gcon){
					
					AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
					alt_bld.setMessage("\n" + getString(R.string.CheckNetWorkConn) + "\n").setCancelable(false).setPositiveButton(getString(R.string.Confirm), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
					
					AlertDialog alert = alt_bld.create();
					alert.setTitle(getString(R.string.NetworkError));
					alert.show();
					isWifiConn = false;
				}
			}
			else if (!wifiNetwork.isConnected() && !blte4gcon){
				
				AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
				alt_bld.setMessage("\n" + getString(R.string.CheckNetWorkConn) + "\n").setCancelable(false).setPositiveButton(getString(R.string.Confirm), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
				
				AlertDialog alert = alt_bld.create();
				alert.setTitle(getString(R.string.NetworkError));
				alert.show();
				isWifiConn = false;
			}
		}
		else{					// wifi
			// In WiFi mode only a WiFi connection passes; mobile and WiMAX state are ignored.
			if (!wifiNetwork.isConnected()){
				AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
				alt_bld.setMessage("\n" + getString(R.string.CheckWiFiConn) + "\n").setCancelable(false).setPositiveButton(getString(R.string.Confirm), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
				
				AlertDialog alert = alt_bld.create();
				alert.setTitle(getString(R.string.NetworkError));
				alert.show();
				isWifiConn = false;
			}
		}
		
		return isWifiConn;
	}
  	
  	// go next page
  	private void goNextPage(){
  		Intent i = new Intent();	// page go
  		// Delay before the next screen starts. It stays 0 unless connWizfi250 reports that the
  		// network was added, so A031 still opens at once when adding fails.
  		int wait = 0;
  		
  		// for Android Wi-Fi
  		if (jsd.wifi == 1){
			// WiFi is switched on when it is off, and the loop below waits for it before the saved
			// networks are read.
			wifimanager = (WifiManager)getSystemService(WIFI_SERVICE);
			if(!wifimanager.isWifiEnabled())	// wifi check
				wifimanager.setWifiEnabled(true);
		
			// Polls every 300 ms, for at most 3 s, until WiFi reports enabled.
			int w = 0;
			while (!wifimanager.isWifiEnabled() && w++ < 10){
				try{
					Thread.sleep(300);
				}
				catch(InterruptedException e){
					e.printStackTrace();
				}
			}
		
			// remove old wifi connection
			List<WifiConfiguration> configs = wifimanager.getConfiguredNetworks();
			// Saved SSIDs keep their surrounding quotes, so substring(1,18) skips the opening
			// quote and takes 17 characters: "W_AP_" (5) plus a 12-character address. For example,
			// "W_AP_001122334455" with quotes has length 19 and yields W_AP_001122334455; the
			// length check over 18 keeps that range inside the string. Only the first match is
			// removed and saved before the loop stops, and connWizfi250 then adds a fresh entry.
			for (WifiConfiguration config : configs){
				if (config.SSID.toString().length() > 18){
					if (config.SSID.toString().substring(1,18).equals("W_AP_" + jsd.mac)){
						wifimanager.removeNetwork(config.networkId);
						wifimanager.saveConfiguration();
						
						break;
					}
				}
			}
		
			// wifi connection
			if (connWizfi250() == 1){
				// A031 starts 9 s after the network was added; the main thread goes on meanwhile.
				wait = 9000;
			}
		}
		
  		if(jsd.wifi == 0){
			// Bluetooth mode opens A03 at once, and no progress dialog exists in this mode.
			i = new Intent(this, A03.class);
		}
		else{
			i = new Intent(this, A031.class);
			
			// loagindDialog is only created through connWizfi250, which runs only when jsd.wifi is
			// 1, so it is dismissed only in this branch, when A031 starts.
			final Intent next = i;
			// next is a final copy so the anonymous Runnable can use it. The return afterwards
			// keeps the startActivity below for mode 0 only.
			new Handler().postDelayed(new Runnable(){
				public void run(){
					if (isFinishing()) return;	// the list was left meanwhile
					loagindDialog.dismiss();
					startActivity(next);
				}
			}, wait);
			return;
		}
		
		startActivity(i);
  	}
  	
  	// dialog for delete and modify
  	private void DialogDelete(){
		// Delete and Edit act on strMAC and strNM, which the long-press handler sets just before
		// showing this dialog. Delete removes the row, then dispList rebuilds the adapter from the
		// table.
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		
		alt_bld.setMessage("\n" + getString(R.string.DoDelEdit) + "?\n").setCancelable(false).setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				
				dialog.cancel();
			}
		}).setNeutralButton(getString(R.string.Edit), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int id){

				editName();	// name modify
			}
		}).setPositiveButton(getString(R.string.Delete), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				removeData(strMAC);		// delete title
				dispList();				// set list layout
			}
		});
		
		AlertDialog alert = alt_bld.create();
		alert.setTitle(getString(R.string.DelEdit));
		alert.show();
	}

  	// name modify
  	public void editName(){
		LinearLayout layout = new LinearLayout(this);
		LayoutInflater inflater;

		// A full-screen, focusable popup holding layout p14, whose text field starts with strNM.
		final PopupWindow popup = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		View view;
		TextView p14txt01;
		Button p14btn01, p14btn02;

		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.p14, null);
		popup.setContentView(view);
		popup.setWindowLayoutMode(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		popup.setTouchable(true);
		popup.setFocusable(true);
		popup.setOutsideTouchable(true);
		popup.setBackgroundDrawable(new BitmapDrawable());
		popup.showAtLocation(layout, Gravity.FILL, 0, 0);

		View myPoppyView = popup.getContentView();

		p14txt01 = (TextView)myPoppyView.findViewById(R.id.p14txt01);
		p14btn01 = (Button)myPoppyView.findViewById(R.id.p14btn01);
		p14btn02 = (Button)myPoppyView.findViewById(R.id.p14btn02);

		p14txt01.setText(strNM);

		p14btn01.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View myPoppyView){

				// Save reads the field, writes it to the row keyed by strMAC, rebuilds the list
				// and closes the popup; an empty field is written as an empty name. Cancel only
				// closes the popup.
				strNM = p14txt01.getText().toString();
				updateData(strMAC, strNM);
				dispList();
				popup.dismiss(); 
			}
		});

		p14btn02.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View myPoppyView){
				popup.dismiss();
			}
		});
	}

  	// loading & setting wifi networks
	boolean createThreadAndDialog(){
		// Shows the indeterminate, cancelable progress dialog that goNextPage later dismisses; the
		// method returns true in every case.
		loagindDialog = ProgressDialog.show(A02.this, getString(R.string.Connection), getString(R.string.PleaseWait), true, true);

		final Thread t = new Thread(new Runnable(){
			@Override
			public void run(){
			}
		});
	
		t.start();
		
		return true;
	}

	// for connection wifi with wizfi250
	private int connWizfi250(){
		// Called only from goNextPage's WiFi branch, after any old entry for the same SSID was
		// removed.
		int reVal = 0;
		
		// show loading dialog
		createThreadAndDialog();

        // set wifi connection for wizfi250
        WifiConfiguration wc = new WifiConfiguration();

        // set device wifi ssid (mac)
        wc.SSID = "\"".concat("W_AP_" + jsd.mac).concat("\"");
        // The SSID and key are wrapped in double quotes, as WifiConfiguration expects for a
        // plain-text name and an ASCII passphrase. The SSID is "W_AP_" plus the 12-character
        // jsd.mac, which matches the removal check in goNextPage.
        wc.status = WifiConfiguration.Status.DISABLED;   
        wc.priority = 40; 

        // Open authentication with WPA2 (RSN), PSK key management and CCMP or TKIP ciphers.
        wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);

        // set security wpa2 (rsn) protocol
        wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

        wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

        wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

        // set password (the uth210.apKey setting)
        wc.preSharedKey = "\"".concat(jsd.apKey).concat("\"");
        
        // netID -1 is connection error
        int netID = wifimanager.addNetwork(wc);
        // Disconnecting, enabling the new id with true (which disables the other networks) and
        // reconnecting moves the device to this entry instead of keeping its current network.
        wifimanager.disconnect();   
        wifimanager.enableNetwork(netID, true);   
        wifimanager.reconnect();    
        
        // The return value is 1 only when the network was added (an id other than -1).
        // goNextPage waits on that result.
        if(netID != -1)
        	reVal = 1;
        
        return reVal;
	}
	
	// create database
	public void createDatabase(String name, int mode){
		// Replaces the db handle that every query in this class uses.
		db = openOrCreateDatabase(name,mode,null);
	}
	
	// edit title name 
	public void updateData(String mac, String strNm){
		String strTmp;
		
		// In WiFi mode strMAC holds the colon-free address, so the stored mac is stripped with
		// replace before comparing; for example, 00:11:22:33:44:55 matches 001122334455. Values
		// are bound as arguments, so names containing quotes need no escaping.
		if (jsd.wifi == 0){
			strTmp = "update pcsTB set nm = ? where mac = ?;";
		}
		else{
			strTmp = "update pcsTB set nm = ? where replace(mac, ':', '') = ?;";
		}

		db.execSQL(strTmp, new Object[]{strNm, mac});
		
		// selectAll is rerun so the title and mMac follow the change; the caller still calls
		// dispList to refresh the visible list.
		if (selectAll() == 0)
  			txtTitle.setText(getString(R.string.SelectEquip));
  		else
  			txtTitle.setText(getString(R.string.AddEquip));
	}

	// delete title
	public void removeData(String mac){
		String strTmp;
		
		// Same key rule as updateData: an exact match in mode 0 and a colon-stripped match in mode
		// 1. Every row with that key is deleted.
		if (jsd.wifi == 0)
			strTmp = "delete from pcsTB where mac = ?;";
		else
			strTmp = "delete from pcsTB where replace(mac, ':', '') = ?;";
			
		db.execSQL(strTmp, new Object[]{mac});
		
		if (selectAll() == 0)
  			txtTitle.setText(getString(R.string.SelectEquip));
  		else
  			txtTitle.setText(getString(R.string.AddEquip));
	}
	
	// select equipment count
	public int selectCount(){
		// Uses the same WHERE clause as selectAll's list query, so the count sizes mMac to exactly
		// the rows that query returns. It returns 0 for an empty table or a null cursor.
		int reVal = 0;

		String strTmp;
		
		if (jsd.wifi == 0)
			strTmp = "select count(*) from pcsTB WHERE int01 <> 1;";
		else
			strTmp = "select count(*) from pcsTB WHERE int01=1;";

		Cursor result = db.rawQuery(strTmp,null);

		if (result != null){
			if (result.moveToFirst()) reVal = result.getInt(0);
			
			result.close();
		}
		
		return reVal;
	}

	// select equipment list
	public int selectAll(){
		int rtVal = 0;
		int i = 0;
		String strTmp;
		
		// tCnt must be set before mMac is sized, because the loop below writes one entry per
		// returned row.
		tCnt = selectCount();
		
		if (jsd.wifi == 0)
			strTmp = "select mac, nm, int02, int01 from pcsTB WHERE int01 <> 1 ORDER BY nm;";
		else
			strTmp = "select replace(mac, ':', '') as mac, nm, int02, int01 from pcsTB WHERE int01=1 ORDER BY nm;";
		
		
		// WiFi mode strips the colons from mac, so keys are 12 characters. Both modes sort by
		// name, which is the order the list shows.
		Cursor results = db.rawQuery(strTmp,null);
		mMac = new String[2][tCnt];
		
		if(results != null){
			results.moveToFirst();
			
			if(results.isAfterLast()){
				results.close();
				rtVal = -1;
			}
			else{
				while(!results.isAfterLast()){
					// The key joins address, int02 and int01 as text, and the click handler cuts
					// it back by position. In Bluetooth mode, 00:11:22:33:44:55 with int02 3 and
					// int01 2 gives 00:11:22:33:44:5532, read as address (chars 0 to 16), cVer 3
					// (char 17) and port 2 (the rest). In WiFi mode int01 is always 1, so
					// 001122334455 with int02 3 gives 00112233445531, and cVer is char 12, again
					// 3.
					mMac[0][i] = results.getString(0) + results.getString(2) + results.getString(3);
					mMac[1][i] = results.getString(1);
					i++;
					results.moveToNext();
				}
				
				results.close();
			}
		}
		else {
			// A null cursor sets jsd.state to 0 and returns 1.
			rtVal = 1;
			jsd.state = 0;
		}

		return rtVal;
	}

	// list adapter
 	private class ListViewAdapter extends BaseAdapter {
		/**
		 * Holds ListData items in insertion order; getItemId returns the position itself.
		 */
		private Context mContext = null;
		private ArrayList<ListData> mListData = new ArrayList<ListData>();

		public ListViewAdapter(Context mContext) {
		    super();
		    this.mContext = mContext;
		}

		@Override
		public int getCount() {
		    return mListData.size();
		}

		@Override
		public Object getItem(int position) {
		    return mListData.get(position);
		}

		@Override
		public long getItemId(int position) {
		    return position;
		}

		/**
		 * Row views are reused through ViewHolder tags. Both listeners are attached again on each
		 * bind, so they capture the current position rather than the one the view was first made
		 * for.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
		    ViewHolder holder;

		    if (convertView == null) {
		        holder = new ViewHolder();

		        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        convertView = inflater.inflate(R.layout.listview_item, null);

		        holder.mText = (TextView) convertView.findViewById(R.id.mText);
		        holder.mMac = (TextView) convertView.findViewById(R.id.mMac);
	            
	            convertView.setTag(holder);
		    }
		    else {
		        holder = (ViewHolder) convertView.getTag();
		    }

		    ListData mData = mListData.get(position);

		    holder.mText.setText(mData.mTitle);
		    
		    // title touch click -> select equipment and go next page
		    holder.mText.setOnClickListener(new View.OnClickListener() {
		    	 public void onClick(View v){
		    		if (jsd.wifi == 0){	// android, bluetooth
		    			// Bluetooth keys split into address (first 17 chars), cVer (char 17) and
		    			// port (the rest). WiFi keys split into address (first 12) and cVer (char
		    			// 12), and jsd.port keeps its earlier value. Integer.parseInt throws when
		    			// those parts are not digits.
		    			jsd.mac = mListData.get(position).mMac.toString().substring(0,17);
		    			jsd.name = mListData.get(position).mTitle.toString();
		    			jsd.cVer = Integer.parseInt(mListData.get(position).mMac.toString().substring(17,18));
		    			jsd.port = Integer.parseInt(mListData.get(position).mMac.toString().substring(18));
		    		}
		    		else{				//  e-pcs, d-pcs wifi
		    			jsd.mac = mListData.get(position).mMac.toString().substring(0,12);
		    			jsd.name = mListData.get(position).mTitle.toString();
		    			jsd.cVer = Integer.parseInt(mListData.get(position).mMac.toString().substring(12,13));
		    		}
	    			
	    			goNextPage();
	            }
		    });
		    
		    // title long touch click -> delete, modify
		    holder.mText.setOnLongClickListener(new View.OnLongClickListener(){
            	@Override
            	public boolean onLongClick(View v) {
        			// Only the address part of the key goes into strMAC, in the form removeData
        			// and updateData compare against for the current mode. Returning true consumes
        			// the long press.
        			if (jsd.wifi == 0)
        				strMAC = mListData.get(position).mMac.toString().substring(0,17);
        			else
        				strMAC = mListData.get(position).mMac.toString().substring(0,12);
        			strNM = mListData.get(position).mTitle.toString();
        			
            		DialogDelete();
            		return true;
            	}
            });
		    
		    return convertView;
		}

		/**
		 * Appends without notifying the list; dispList adds every item right after setAdapter, in
		 * the same UI step.
		 */
		public void addItem(String mTitle, String mMac) {
		    ListData addInfo = null;
		    addInfo = new ListData();
		    addInfo.mTitle = mTitle;
		    addInfo.mMac = mMac;
		    mListData.add(addInfo);
		}

		public void remove(int position) {
		    mListData.remove(position);
		    dataChange();
		}

		public void sort() {
		    // Sorts with ListData.ALPHA_COMPARATOR and refreshes, although rows already arrive
		    // sorted by name from selectAll.
		    Collections.sort(mListData, ListData.ALPHA_COMPARATOR);
		    dataChange();
		}

		public void dataChange() {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Caches the two text views of one list row in that row's tag.
	 */
	private class ViewHolder {
		public TextView mText;
		public TextView mMac;
	}		
}
