/*
 * Lets the user pick Bluetooth or WiFi as the connection type, stores the pick in jsd.wSet and in
 * the wType column of setupTB, then opens B11. onCreate opens pcsDB.db, makes sure setupTB exists
 * and sets jsd.state to 3. It also preselects a radio button from jsd.wSet, turns WiFi on and
 * checks for the same running package that A02 looks for. The other helpers read and write pcsTB
 * and setupTB; selectWifi keeps setupTB at one row and loads its wType into jsd.wSet.
 */
package u153.uth.uth210;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Toast;

import java.util.List;

public class B01 extends BaseActivity{
	RadioButton B00rdo01, B00rdo02;
	Button btnB00set;
	WifiManager wifimanager;
	WifiInfo WifiInfo;
	
	SQLiteDatabase db;
	String dbName = "pcsDB.db";		// database name
	String tableName = "pcsTB";
	int dbMode = Context.MODE_PRIVATE;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.b00);
        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        // The database must be open before createTable runs on it.
        db = openOrCreateDatabase(dbName, dbMode, null);
        createTable();			// create table
        
        jsd.state = 3;			// application comes back in 3
        
        btnB00set = (Button) findViewById(R.id.btnB00set);
        
        B00rdo01 = (RadioButton) findViewById(R.id.B00rdo01);
        B00rdo02 = (RadioButton) findViewById(R.id.B00rdo02);
        
        wifimanager = (WifiManager)getSystemService(WIFI_SERVICE);
		
        // wifi setting check
        if(jsd.wSet == 0)
        	B00rdo01.setChecked(true);
        else
        	B00rdo02.setChecked(true);
        
        // When WiFi is off, it is switched on, and the loop below polls every 300 ms on the UI
        // thread, for at most 3 s, until it is enabled.
        if(!wifimanager.isWifiEnabled()){	// wifi check
			Toast.makeText(this, getString(R.string.UseWIFI), Toast.LENGTH_SHORT).show();
			wifimanager.setWifiEnabled(true);
		}
		
		int w = 0;
		while (!wifimanager.isWifiEnabled() && w++ < 10){
			try{
				Thread.sleep(300);
			}
			catch(InterruptedException e){
				e.printStackTrace();
			}
		}
        
        // save radiobutton value
        btnB00set.setOnClickListener(new View.OnClickListener() {
			// Both choices open B11; the value saved is 0 for Bluetooth and 1 for WiFi.
			public void onClick(View v) {
				Intent i = new Intent();
				
				if(B00rdo01.isChecked()){				// android bluetooth
					i = new Intent(B01.this, B11.class);
					jsd.wSet = 0;
				}

				else if(B00rdo02.isChecked()){			// android WiFi
					i = new Intent(B01.this, B11.class);
					jsd.wSet = 1;
				}
				
				// The stored wType is what selectWifi later loads back into jsd.wSet.
				updateData(jsd.wSet);		// update wifi value
				startActivity(i);			// goto next page	
		    }
		});
        
		getRunningProcessList();
    }
	
	@Override
	protected void onDestroy() {
		db.close();
		super.onDestroy();
	}
	
	// check kt wifi connetion app run
	void getRunningProcessList(){
		// Walks the running processes and stops at the first whose name equals the package string
		// below; with no match, no dialog is shown.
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
		
		// The back key cannot dismiss this dialog. Confirm launches that package through its
		// launch intent, and Cancel only closes it.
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
		
	// database create
	public void createDatabase(String name, int mode){
		db = openOrCreateDatabase(name, mode, null);
	}
	
	// create table
	public void createTable(){
		// A settings table meant to hold one row. Every column has a default, and the row inserted
		// by selectWifi supplies all five values itself.
		String strTmp = "CREATE TABLE IF NOT EXISTS setupTB (wType INTEGER NOT NULL DEFAULT 0, int01 INTEGER NOT NULL DEFAULT 0, int02 INTEGER NOT NULL DEFAULT 0, txt01 TEXT NOT NULL DEFAULT '', txt02 TEXT NOT NULL DEFAULT '');";
		
		db.execSQL(strTmp);
	}
	
	// remove table
	public void removeTable(){
		String strTmp = "drop table pcsTB;";
		
		db.execSQL(strTmp);
	}
	
	// add title
	public void insertData(String mac, String name){
		// Values are positional, so the first two columns of pcsTB get mac and name and the
		// remaining four get the fixed values.
		String strTmp = "insert into pcsTB values(?, ?, 0, 0, '', '');";
		
		db.execSQL(strTmp, new Object[]{mac, name});
	}
	
	// set wifi value
	public void updateData(int wType){
		// There is no WHERE clause, so every row of setupTB gets the value; selectWifi keeps the
		// table at one row. wType is an int, so concatenating it writes a plain number.
		String strTmp = "update setupTB set wType = " + wType + ";";
		
		db.execSQL(strTmp);
	}
	
	// delete title
	public void removeData(String mac){
		String strTmp = "delete from pcsTB where mac = ?;";
		
		db.execSQL(strTmp, new Object[]{mac});
	}
	
	// load first equipment mac and name
	public void selectData(){

		// Only the first returned row is read, and the query has no ORDER BY. jsd.mac and jsd.name
		// stay unchanged when the table is empty.
		String strTmp = "select mac, nm from " + tableName + ";";

		Cursor result = db.rawQuery(strTmp,null);

		if(result.moveToFirst()){
			jsd.mac = result.getString(0);
			jsd.name = result.getString(1);
		}

		result.close();
	}
	
	// select wifi value
	public void selectWifi(){
		// On first run, when setupTB is empty, a default row with wType 0 is inserted and jsd.wSet
		// becomes 0. Otherwise the first row's wType is loaded into jsd.wSet.
		String strTmp = "select count(*) from setupTB;";
		int rCnt = 0;

		Cursor result = db.rawQuery(strTmp,null);

		if(result.moveToFirst()){
			rCnt = result.getInt(0);
		}
		
		result.close();
		
		// insert record
		if(rCnt == 0){
			strTmp = "insert into setupTB values(" + "0, 0, 0, '', '');";
            db.execSQL(strTmp);
            
            jsd.wSet = 0;
		}
		else{
			strTmp = "select wType from setupTB;";
			Cursor result2 = db.rawQuery(strTmp,null);
			
			if(result2.moveToFirst()){
				jsd.wSet = result2.getInt(0);
			}	
			result2.close();
		}
	}
	
	// select wifi count
	public int selectCnt(){
		int rCnt = 0;
		// Counts pcsTB rows whose int01 equals jsd.wSet, so wSet 1 counts the same rows A02 lists
		// in its WiFi mode.
		String strTmp = "select count(mac) from pcsTB where int01=" + jsd.wSet + ";";
		Cursor result = db.rawQuery(strTmp,null);

		if(result.moveToFirst()) rCnt = result.getInt(0);

		result.close();
		
		return rCnt;
	}
	
	// index of the last equipment row (-1 if none)
	public int selectAll(){
		// Counts up from -1, so the result is the row count minus one: three rows give 2, one row
		// gives 0 and an empty table gives -1. A null cursor also returns 0 and sets jsd.state to
		// 0.
		int rtVal = -1;
		String strTmp = "select mac, nm from pcsTB;";

		Cursor results = db.rawQuery(strTmp,null);

		if(results != null){
			results.moveToFirst();

			if(results.isAfterLast()){
				results.close();
				rtVal = -1;
			}
			else{
				while(!results.isAfterLast()){
					rtVal++;
					results.moveToNext();
				}
				results.close();
			}

		}
		else{
			rtVal = 0;
			jsd.state = 0;
		}

		return rtVal;
	}
}
