/*
 * Main screen of an Android app that keeps saved devices, a settings row and notice counters in a
 * private SQLite database and asks a server for a newer version or a notice. onCreate opens the
 * database, creates the tables, reads the installed versionCode, picks the image and button state,
 * and starts B11 when pcsTB holds no rows. readVersion starts a ServerRequest; mResHandler reduces
 * the reply body to a tag and posts it to mHandler, which compares version codes or counts notice
 * displays in noticeTB. The row count and Wi-Fi setting are written to fields of jsd.
 */
package u153.uth.uth210;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

public class A01 extends BaseActivity {
	SQLiteDatabase db;
	Button A011btn01;
	
	LinearLayout A011linearLayout3;
	ImageView A011mainImg;
	/**
	 * Null until initialize() runs, so the package lookup in onCreate has to come after that call.
	 */
	private Context appContext = null;
	
	String dbName = "pcsDB.db";
	String tableName = "pcsTB";
	int dbMode = Context.MODE_PRIVATE;
	
    /**
     * Kept in a field so mHandler can interrupt this request once its reply has arrived.
     */
    public ServerRequest serverRequest_version = null;
	/**
	 * Stays empty when the package lookup throws NameNotFoundException.
	 */
	String versionC = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a011);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        db = openOrCreateDatabase(dbName, dbMode, null);
        createTable();
        
        // Must run before the package lookup below, which reads appContext.
        initialize();
        
		try {
			PackageInfo i = appContext.getPackageManager().getPackageInfo(
					appContext.getPackageName(), 0);
			versionC = String.valueOf(i.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
		}        
        
        A011btn01 = (Button) findViewById(R.id.A011btn01);
        
        A011linearLayout3 = (LinearLayout) findViewById(R.id.A011linearLayout3);
        
        A011mainImg = (ImageView) findViewById(R.id.A011mainImg);
        // The same language test picks B31 or B11 for menu item 1 in onOptionsItemSelected.
        if (Locale.getDefault().getLanguage().compareTo("ja") == 0) { 
        	A011mainImg.setImageResource(R.drawable.jpc1);
        } else {
        	A011mainImg.setImageResource(R.drawable.uth210);
        }
        
        A011btn01.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				Intent i = new Intent(A01.this, A02.class);
  			     startActivity(i);
			}
		});          
        
        // Starting B11 does not end onCreate, so the steps below still run and the button is
        // hidden for an empty table.
        jsd.rCnt = selectCnt();
        if (jsd.rCnt == 0) {
        	Intent i = new Intent(this, B11.class);
        	i.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);        	
        }
        
        A011linearLayout3.setVisibility(View.VISIBLE);
        
        if (jsd.rCnt == 0) {
  	      	A011btn01.setVisibility(View.GONE);
        }        
        
        // Called only after A011btn01 is looked up, because selectWifi sets that button's
        // background.
        selectWifi();
        
        readVersion();
    }
    
    @Override
    public void onResume() {
    	super.onResume();      
        // Hides the button while pcsTB has no rows, and shows it again once a device was saved.
        jsd.rCnt = selectCnt();
        if (jsd.rCnt == 0) {
        	A011btn01.setVisibility(View.GONE);
        } else {
        	A011btn01.setVisibility(View.VISIBLE);
        }     	
    }    
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Item ids 1 and 2 are the cases matched in onOptionsItemSelected.
		menu.add(0, 1, 0, getString(R.string.Add210WF));
		menu.add(0, 2, 0, getString(R.string.Close));

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;

		switch (item.getItemId()) {
		case 1:
			Intent i;
			if (Locale.getDefault().getLanguage().compareTo("ja") == 0) { 
				i = new Intent(this, B31.class);
			} else {
				i = new Intent(this, B11.class);
			}
			startActivity(i);
			break;
		case 2:
			finish();
			break;
		// Returning false leaves any other item to the default menu handling.
		default:
			retValue = false;
		}

		return retValue;
	}    
    
    private void initialize() {
		appContext = getApplicationContext();
	}

    private void readVersion() {
    	HashMap<Object, Object> param = new HashMap<Object, Object>();
    	param.put("aID", "");

    	// Only the host can be changed, through the uth210.host system property; port and path are
    	// fixed.
    	serverRequest_version = new ServerRequest(
    			"http://" + System.getProperty("uth210.host", "203.0.113.10") + ":9081/verUth210U.jsp",
    			param, mResHandler, mHandler);

    	serverRequest_version.start();
    }  
    
	/**
	 * Built without a Looper argument, so it binds to the thread that creates the activity;
	 * messages from mResHandler are therefore handled on the UI thread, where the dialogs can be
	 * shown.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			String result;

			// The reply is in, so the request is interrupted before the tag is read from the
			// bundle.
			serverRequest_version.interrupt();
			result = msg.getData().getString("reV");

			// reply: "verUth210" followed by a newer version code, or by "-0" and a notice timestamp
			if (result.startsWith("verUth210")) {
				// A suffix of digits is a version code and is compared as a number, so 10 is newer
				// than 9. A newer one opens the update dialog.
				String newC = result.substring(9);
				// The cap of 18 digits keeps parseLong from overflowing, since every 18-digit
				// number is below Long.MAX_VALUE, which has 19 digits.
				if (newC.matches("\\d{1,18}") && Long.parseLong(newC) > Long.parseLong(versionC)) {
					appUpdate();
				} else {
					// A "-0" suffix is no version code, so it never reaches appUpdate.
					if (result.substring(9,10).compareTo("-") == 0 && result.substring(10,11).compareTo("0") == 0) {
						String strNt = result.substring(11);
						// selectNt returns the stored display count: counts 0 to 5 show the
						// notice, 6 to 9 do not, and 10 maps to 5, so after the sixth reply the
						// notice shows again on every fifth.
						int tmpNt = selectNt(strNt);
						
						if (tmpNt <= 5) {
							appNotice(strNt);
						}
						
						// Incremented after the check, so the first reply for a new notice sees a
						// count of 0.
						updateNt(strNt);
						
					}
				}
			} else if (result.equals("httpF")) {
			}
		}
	};	
	
	/**
	 * Given the HTTP response, maps the body to one of three tags: the whole body when it starts
	 * with verUth210, "httpF", or "fail"; mHandler acts on the first only.
	 */
	private ResponseHandler<String> mResHandler = new ResponseHandler<String>() {

		public String handleResponse(HttpResponse response)
				throws ClientProtocolException, IOException {

			HttpEntity entity = response.getEntity();
			Message message = mHandler.obtainMessage();
			Bundle bundle = new Bundle();

			// Trimming strips surrounding whitespace and line breaks so startsWith and equals
			// match the bare text.
			String result = EntityUtils.toString(entity).trim();

			if (result.startsWith("verUth210")) {
				bundle.putString("reV", result);
			} else if (result.equals("httpF")) {
				bundle.putString("reV", "httpF");
			} else {
				bundle.putString("reV", "fail");
			}

			message.setData(bundle);
			mHandler.sendMessage(message);

			// The reply travels through the message, so the return value carries nothing.
			return null;
		}
	};    
    
    public void createDatabase(String dbName, int dbMode){
    	db = openOrCreateDatabase(dbName, dbMode, null);
    }
    
    public void createTable(){
    	// IF NOT EXISTS leaves existing tables and their rows untouched when onCreate runs again;
    	// pcsTB holds one row per mac.
    	String sql = "CREATE TABLE IF NOT EXISTS pcsTB (mac TEXT NOT NULL PRIMARY KEY, nm TEXT NOT NULL, int01 INTEGER NOT NULL DEFAULT 0, int02 INTEGER NOT NULL DEFAULT 0, txt01 TEXT NOT NULL DEFAULT '', txt02 TEXT NOT NULL DEFAULT '');";
    	db.execSQL(sql);
    	
    	sql = "CREATE TABLE IF NOT EXISTS setupTB (wType INTEGER NOT NULL DEFAULT 0, int01 INTEGER NOT NULL DEFAULT 0, int02 INTEGER NOT NULL DEFAULT 0, txt01 TEXT NOT NULL DEFAULT '', txt02 TEXT NOT NULL DEFAULT '');";
    	db.execSQL(sql);    	
    	
    	sql = "CREATE TABLE IF NOT EXISTS chkBoxTB (chkMac INTEGER NOT NULL DEFAULT 0, macNo TEXT NOT NULL DEFAULT '', chkPw INTEGER NOT NULL DEFAULT 0, pw TEXT NOT NULL DEFAULT '', " +
    		  		"int01 INTEGER NOT NULL DEFAULT 0, int02 INTEGER NOT NULL DEFAULT 0, txt01 TEXT NOT NULL DEFAULT '', txt02 TEXT NOT NULL DEFAULT '');";
    	db.execSQL(sql);    	
    	
    	// One row per notice string; t1st counts how many replies carried that notice.
    	sql = "CREATE TABLE IF NOT EXISTS noticeTB (nt TEXT NOT NULL PRIMARY KEY, t1st INTEGER NOT NULL DEFAULT 0, t2nd INTEGER NOT NULL DEFAULT 0, int01 INTEGER NOT NULL DEFAULT 0, txt01 TEXT NOT NULL DEFAULT '');";
    	db.execSQL(sql);    	
    	
    }
    
    public void removeTable(){
    	// createTable builds chkBoxTB again, empty, the next time it runs.
    	String sql = "drop table IF EXISTS chkBoxTB;";
    	db.execSQL(sql);
    }    
    
    public void insertData(String mac, String name) {
    	// A mac already in pcsTB breaks the primary key, and execSQL then throws SQLException.
    	String sql = "insert into " + tableName + " values(?, ?, 0, 0, '', '');";
    	db.execSQL(sql, new Object[] { mac, name });
    }
	
    public void updateData(int index, String voca) {
    	String sql = "update " + tableName + " set voca = ? where id = " + index + ";";
    	db.execSQL(sql, new Object[] { voca });
    }	
    
    public void removeData(String mac) {
    	String sql = "delete from " + tableName + " where mac = ?;";
    	db.execSQL(sql, new Object[] { mac });
    }	    
    
    /**
     * Only the first row is copied; an empty table leaves jsd.mac and jsd.name unchanged.
     */
    public void selectData() {
    	String sql = "select mac, nm from " + tableName + ";";
    	
    	Cursor result = db.rawQuery(sql, null);
    	
        if(result.moveToFirst()){
        	jsd.mac 	=    result.getString(0); 
        	jsd.name 	=    result.getString(1); 
        } 

    	result.close();
    }
    
    public void updateNt(String strNt) {
    	String sql = "update noticeTB set t1st = t1st+1 where nt = ?;";
    	db.execSQL(sql, new Object[] { strNt });
    }	    
    
    
    public int selectNt(String strNt) {
    	int rCnt = 0;
    	int rtVal = 0;
    	
    	String sql = "select count(*) from noticeTB where nt = ?;";
    	
    	Cursor result = db.rawQuery(sql, new String[] { strNt });
        if(result.moveToFirst()){
        	rCnt = result.getInt(0);
        } 

    	result.close();
    	
    	// A notice seen for the first time gets a row with count 0, and 0 is returned.
    	if (rCnt == 0) {
        	sql = "insert into noticeTB values(?, 0, 0, 0, '');";
        	db.execSQL(sql, new Object[] { strNt });    		
    	} else {
			sql = "select t1st, t2nd from noticeTB where nt = ?;";
			Cursor result2 = db.rawQuery(sql, new String[] { strNt });

			if (result2.moveToFirst()) {
				rtVal = result2.getInt(0);
			}

			result2.close();
			
			// Counts above 5 fold into 5 to 9, for example 12 becomes 2 + 5 = 7 and 15 becomes 0 +
			// 5 = 5, so only multiples of 5 fall back to 5.
			if (rtVal > 5) {
				rtVal = ((rtVal % 5)+5);
			}         
    	}
    	
        return rtVal;    	
    }    
    
    /**
     * Ensures setupTB holds a row, adding one with wType 0 when the table is empty, then copies
     * wType into jsd.wSet and jsd.wifi.
     */
    public void selectWifi() {
    	int rCnt = 0;
    	
    	String sql = "select count(*) from setupTB;";
    	
    	Cursor result = db.rawQuery(sql, null);
        if(result.moveToFirst()){
        	rCnt = result.getInt(0);
        } 

    	result.close();
    	
    	if (rCnt == 0) {
        	sql = "insert into setupTB values(0, 0, 0, '', '');";
        	db.execSQL(sql);
        	
        	jsd.wSet = 0;
    	} else {
    		sql = "select wType from setupTB;";
        	
        	Cursor result2 = db.rawQuery(sql, null);
            if(result2.moveToFirst()){
            	jsd.wSet = result2.getInt(0); 
            } 

        	result2.close();        		
    	}
		jsd.wifi = jsd.wSet;        

        // wType 0 gives background a01btn03; any other value gives a01btn02.
        if (jsd.wifi == 0) {
        	A011btn01.setBackgroundResource(R.drawable.a01btn03);
        } else {
        	A011btn01.setBackgroundResource(R.drawable.a01btn02);
        }        
        
    }
    
    public int selectCnt() {
    	int rCnt = 0;
    	// count(mac) equals the row count here because mac is NOT NULL.
    	String sql = "select count(mac) from " + tableName + ";";
    	
    	Cursor result = db.rawQuery(sql, null);
    	 
    	
        if(result.moveToFirst()){
        	rCnt = result.getInt(0); 
        } 
        
    	result.close();
    	
        return rCnt;
    }    
	
	public int selectAll() {
		String sql = "select mac, nm from " + tableName + ";";

		Cursor results = db.rawQuery(sql, null);

		int rtVal = -1;

		if (results != null) {
			results.moveToFirst();

			if (!results.isAfterLast()) {
				while (!results.isAfterLast()) {
					rtVal++;
					results.moveToNext();
				}
			}

			results.close();
		} else {
			rtVal = 0;
		}

		return rtVal;
	}    
    
	private void appUpdate() {
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);

		// Not cancelable, so the back key cannot dismiss it; Confirm opens the store listing for
		// this package through a market URI.
		alt_bld
				.setMessage(
						"\n" + getString(R.string.AppUpdate) + "\n")
				.setCancelable(false)
				.setPositiveButton(getString(R.string.Confirm),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent intent = new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("market://details?id=u153.uth.uth210"));
								startActivity(intent);
							}
						})
				.setNegativeButton(R.string.Cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

		AlertDialog alert = alt_bld.create();
		alert.setTitle(getString(R.string.AppUp));
		alert.show();
	}    
	
	private void appNotice(String strNt) {
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		
		// Needs at least 12 characters: characters 0 to 3, 4 to 5 and 6 to 7 are joined with
		// slashes, then 8 to 9 and 10 to 11 each follow "AM".
		String strMsg = strNt.substring(0, 4) + "/" + strNt.substring(4, 6) + "/" + strNt.substring(6, 8) + " AM " + strNt.substring(8, 10) + " ~ AM " + strNt.substring(10, 12);

		alt_bld
				.setMessage(
						"\n" + getString(R.string.AppNoTice02) + "\n\n" + getString(R.string.AppNoTice03) + "\n\n" + strMsg + "\n")
				.setPositiveButton(getString(R.string.Confirm),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

		AlertDialog alert = alt_bld.create();
		alert.setTitle(getString(R.string.AppNoTice01));
		alert.show();
	}    	
}
