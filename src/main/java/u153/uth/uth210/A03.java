/*
 * Monitors and controls one device over a TCP socket: a background thread connects, sends a login
 * frame and queues each read, and showUpdate checks a status frame's checksum, unpacks it into the
 * shared jsd fields and redraws through pvDispTop. Two held buttons step jsd.sth and two others
 * toggle jsd.lk and jsd.pwT; each change sets a pending flag that sendData packs into a 13-byte
 * data frame, written in order on one writer thread. A 10-second wait shows DialogFail, which
 * rolls the changes back, unless a status frame arrives first. Before the first status, a retry
 * timer reconnects twice, then shows a disconnect dialog.
 */
package u153.uth.uth210;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Much of the connection state is static (streams, read buffer, pending flags, writer), so the
 * static sendData and CloseConnection can use it, and it is shared by every instance of this
 * screen.
 */
public class A03 extends BaseActivity {
	//=========================================================
	public static ProgressDialog waitingDialog;
	LinearLayout a03layoutWait, a03layout01, a03layout02, a03layout03, a03layout04, a03layout05, a03layout06;
	TextView txtUTH210, txtName, txtCT, txtST, titleCT, titleST;
	Button a03btn01, a03btn02, a03btn03, a03btn04;
	Button p01btn01, p01btn02;
	TimePicker p01tpk;
	//=========================================================	
    SQLiteDatabase db;
	String dbName = "pcsDB.db";
	String tableName = "pcsTB";
	int dbMode = Context.MODE_PRIVATE;
	/**
	 * Turns true in the first pvDispTop call, after the first accepted status frame; the two
	 * toggle buttons and both step handlers do nothing while it is false.
	 */
	boolean bConWF = false;
	/**
	 * Set after the first repeat of a held button so later repeats come 50 ms apart instead of 300
	 * ms; release and the end of the repeat thread clear it.
	 */
	boolean bDnFast = false;
	boolean bUpFast = false;
	Timer timer;
	TimerTask timerTask;
	/**
	 * Reconnects made by the retry timer; once it reaches 2 the next firing shows a disconnect
	 * dialog instead of trying again.
	 */
	int diConnCnt = 0;
	/**
	 * Chooses the message of that dialog: 3, set when the device sends its close frame, gives
	 * DialogDisConn(3), anything else DialogDisConn(2). onResume resets it to 0.
	 */
	int disConnType = 0;
	Timer timerS;
	TimerTask timerSend;
	Timer timerW;
	TimerTask timerWait;
	public static final String svrIP = "203.0.113.10";		
	public static final String svrIPv6 = "0:0:0:0:0:ffff:cb00:710a";
	private Context mContext;
	private static InputStream mmInStream = null;
	private static OutputStream mmOutput = null;
	static String response = "";
	static int appPort = 0;
    /**
     * One read buffer for the connection thread; each read is copied out at once, since the next
     * read overwrites it. showUpdate pads every copy back to this 20-byte length.
     */
    private static byte[] buffer = new byte[20];
	// Each read's bytes, in order, for showUpdate on the UI thread.
	private final Queue<byte[]> reads = new ConcurrentLinkedQueue<byte[]>();
	// Writes the frames, and closes the socket after them, one at a time and in order.
	private static final ExecutorService writer = Executors.newSingleThreadExecutor();
	/**
	 * Timer tasks and the read thread hand their work to this handler instead of touching views
	 * from their own threads.
	 */
	static final Handler handler = new Handler();
	int connPort = 0;
	String connIp = System.getProperty("uth210.host", svrIPv6);
	/**
	 * jsd.sth as last taken from an accepted status frame; DialogFail restores it when a step gets
	 * no reply.
	 */
	int mLastSth = 0;
	/**
	 * While true, showUpdate ignores the contents of status frames, so a reply already on its way
	 * cannot overwrite a local change before that change is sent. Each change sets it; sendData
	 * clears it.
	 */
	static boolean bPreSend = false;
	/**
	 * Pending-change flags, 1 or 0: a step of jsd.sth, a jsd.lk toggle and a jsd.pwT toggle.
	 * sendData sets the matching bits of byte 3 from them; an accepted status frame or DialogFail
	 * clears them.
	 */
	static short mSend10 = 0;
	static short mSend11 = 0;
	static short mSend12 = 0;
	//-----------------------------------------------------	
	public ProgressDialog loadingDialog;	
	//-----------------------------------------------------
	// add func
	boolean a03btn01_bDown = false;
	/**
	 * Held state of the second step button, read by its repeat thread to know when to stop.
	 */
	boolean a03btn02_bDown = false;
	Toast mToast = null;
	public static final int BUFFER_SIZE = 2048;
	//-----------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.a032);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);   
	    mContext = this;
        diConnCnt = 0;
        // Port by device version: 0 uses 9239; 1 adds the hex digit at index 16 of jsd.mac, so a
        // mac ending in 'a' gives 9249; any other version uses jsd.port.
        switch (jsd.cVer) {
        	case 0: connPort = 9239; break;
        	case 1: connPort = (9239 + Integer.parseInt(jsd.mac.substring(16, 17), 16)); break;
        	default: connPort = jsd.port; break;
        }

        //-- layout --
        a03layoutWait = (LinearLayout) findViewById(R.id.a03layoutWait);
        a03layout01 = (LinearLayout) findViewById(R.id.a03layout01);
        a03layout02 = (LinearLayout) findViewById(R.id.a03layout02);
        a03layout03 = (LinearLayout) findViewById(R.id.a03layout03);
        a03layout04 = (LinearLayout) findViewById(R.id.a03layout04);
        a03layout05 = (LinearLayout) findViewById(R.id.a03layout05);
        a03layout06 = (LinearLayout) findViewById(R.id.a03layout06);
        
        //-- text --
        txtUTH210 = (TextView) findViewById(R.id.txtUTH210);
        txtName = (TextView) findViewById(R.id.txtName);
        txtCT = (TextView) findViewById(R.id.txtCT);
        txtST = (TextView) findViewById(R.id.txtST);        
        titleCT = (TextView) findViewById(R.id.titleCT);
        titleST = (TextView) findViewById(R.id.titleST);
        
        //-- button --
        a03btn01 = (Button) findViewById(R.id.a03btn01);
        a03btn02 = (Button) findViewById(R.id.a03btn02);
        a03btn03 = (Button) findViewById(R.id.a03btn03);
        a03btn04 = (Button) findViewById(R.id.a03btn04);

        //-- view --
        txtST.setTextColor(Color.parseColor("#FFFFFF"));
        txtCT.setTextColor(Color.parseColor("#FFFFFF"));
        txtUTH210.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "font/helvetica-35-thin.ttf"));
        txtName.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "font/helvetica-75-bold.ttf"));
        titleCT.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "font/helvetica-35-thin.ttf"));
        titleST.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "font/helvetica-35-thin.ttf"));
        txtST.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "font/helvetica-75-bold.ttf"));
        txtCT.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "font/helvetica-75-bold.ttf"));
        txtName.setText(jsd.name);
        // This spinner stays up until onResume dismisses it; the screen keeps a03layoutWait
        // visible until the first status frame.
        createThreadAndDialog(-1);
        
        //-- function --
        a03btn01.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Only the first down starts a repeat thread; the flag blocks another while one
				// runs, and up or cancel stops it. Returning false leaves the event to the button
				// as well.
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN : 
					if(!a03btn01_bDown) {
						a03btn01_bDown = true;
						a03btn01_onBtnDown();
					}
					break;
				case MotionEvent.ACTION_UP :
				case MotionEvent.ACTION_CANCEL :
					a03btn01_bDown = false;
					bDnFast = false;
					break;
				}			
				return false;
			} 
        });
        
        a03btn02.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN : 
					if(!a03btn02_bDown) {
						a03btn02_bDown = true;
						a03btn02_onBtnDown();
					}
					break;
				case MotionEvent.ACTION_UP :
				case MotionEvent.ACTION_CANCEL :
					a03btn02_bDown = false;
					bUpFast = false;
					break;
				}			
				return false;
			} 
        });
        
        a03btn03.setOnClickListener(new View.OnClickListener() {     
            public void onClick(View v) {
            	// Ignored until a status frame has arrived. The change is sent at once, so any
            	// batched send waiting on timerS is cancelled first; its pending step still goes
            	// out in this frame, since sendData reads all three flags.
            	if(bConWF) {
                    bPreSend = true;
                    if (timerS != null) {
                    	timerS.cancel();
                    	timerS = null;
                    }
            		// Flips between 0 and 1, e.g. 1 becomes 2 % 2 = 0; DialogFail repeats the same
            		// step to undo it.
            		jsd.lk += 1;
            		jsd.lk %= 2;
           			mSend11 = 1;
           			createThreadAndDialog(jsd.lk);           			
           			sendData(10);
                   	// A fresh reply wait replaces any older one; if no status frame cancels it
                   	// within 10 s, DialogFail rolls the change back.
                   	if (timerW != null) {
        				timerW.cancel();
        				timerW = null;
                   	}
                   	timerW = new Timer();
        			initializeTimerWait();
                   	timerW.schedule(timerWait, 10000);            		
           		}
            }
        });

        a03btn04.setOnClickListener(new View.OnClickListener() {     
            public void onClick(View v) {
            	// Same flow as a03btn03, for jsd.pwT and mSend12.
            	if(bConWF) {
                    bPreSend = true;
                    if (timerS != null) {
                    	timerS.cancel();
                    	timerS = null;
                    }
            		jsd.pwT += 1;
            		jsd.pwT %= 2;
            		mSend12 = 1;
           			createThreadAndDialog(jsd.pwT);           			
            		sendData(10);
                   	if (timerW != null) {
        				timerW.cancel();
        				timerW = null;
                   	}
                   	timerW = new Timer();
        			initializeTimerWait();
                   	timerW.schedule(timerWait, 10000);            		
            	}
            }
        });          
                                                           
		// Retry schedule: first check at 6 s, then each reconnect waits 5 s, so with no status
		// frame the screen reconnects at 6 s and 11 s and shows the dialog at 16 s. pvDispTop
		// cancels it on the first status.
		timer = new Timer();
		initializeTimerTask();
        timer.schedule(timerTask, 6000);
	}

	private void a03btn01_onBtnDown() {
		a03btn01_TouchThread a03btn01_Thread = new a03btn01_TouchThread();
		a03btn01_Thread.start();
	}
	
	private void a03btn02_onBtnDown() {
		a03btn02_TouchThread a03btn02_Thread = new a03btn02_TouchThread();
		a03btn02_Thread.start();
	}
	
	@Override
    public void onResume() {
        super.onResume();
        disConnType = 0;
        // Returns at once; the connect and the reads run on their own thread, and nothing happens
        // if a socket is already set.
        OpenConnection();
        loadingDialog.dismiss();
	}
	//=========================================================
	@Override
	protected void onStop() {
		super.onStop();
		// onPause has already run CloseConnection, which nulls jsd.sck, so this closes only a
		// socket set after that, such as one whose connect finished later.
		if (jsd.sck != null) {
	         try {
	             jsd.sck.close();
	             } catch (IOException e) {
	             e.printStackTrace();
	         } finally {
	        	 jsd.sck = null;
	         }
		}		
	}
    //=========================================================
 	@Override
	public void onDestroy() {
		// A reply wait still running would show its dialog on a destroyed screen.
		if (timerW != null) {
			timerW.cancel();
			timerW = null;
		}
	    super.onDestroy();
	} 	
	//=========================================================
    @Override
    public void onPause() {
		// Stopping both timers first keeps a reconnect or a batched send from running against the
		// connection closed below.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (timerS != null) {
			timerS.cancel();
			timerS = null;
		}
        // Pending changes are sent before the socket is closed, because sendData writes nothing
        // once the socket is null; CloseConnection closes it after that write.
        if ((mSend10==1) || (mSend11==1) || (mSend12==1)) {
        	    sendData(10);
        }
        CloseConnection();
	    super.onPause();
    }
 	//=========================================================
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}	
	//=========================================================
	public void initializeTimerTask() {
		timerTask = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						// Runs on the handler's thread rather than the Timer thread. Each retry
						// closes, reopens and reschedules itself 5 s later.
						if (diConnCnt < 2) {
	                        CloseConnection();
	                        OpenConnection();
	                        diConnCnt += 1;
	            			// A TimerTask can be scheduled only once, so a new task is built for
	            			// each retry; storing the new Timer in the field lets pvDispTop and
	            			// onPause cancel the latest one.
	            			timer = new Timer();
	            			initializeTimerTask();
	                        timer.schedule(timerTask, 5000);	                        
						}
						else {
		                    if (disConnType == 3) DialogDisConn(3);
		                    else DialogDisConn(2);
						}
					}					
				});
			}					
		};
	}
 	//=========================================================
	public void initializeTimerSend() {
		timerSend = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						// Fires 1 s after the last step; nothing is sent if a reply or DialogFail
						// has cleared the flags meanwhile. Only a step shows the spinner here,
						// since the toggle buttons show their own.
						if ((mSend10==1) || (mSend11==1) || (mSend12==1)) {
							if ( mSend10==1 ) createThreadAndDialog(2);
			        		sendData(10);
                           	if (timerW != null) {
                				timerW.cancel();
                				timerW = null;
                           	}
                           	timerW = new Timer();
                			initializeTimerWait();
                           	timerW.schedule(timerWait, 10000);
						}                        
					}					
				});
			}					
		};
	}	
 	//=========================================================
	public void initializeTimerWait() {
		timerWait = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					public void run() {
					// Reached only if no frame starting with 191 arrived within 10 s; showUpdate
					// cancels this wait for such a frame even when its checksum fails.
					loadingDialog.dismiss();
                    DialogFail();
					}					
				});
			}					
		};
	}	
	//=========================================================
	// Update UI from a received packet
    public Runnable showUpdate = new Runnable() {
	        public void run() {
                    // Each post matches one queued read, taken in order. Copying to 20 bytes pads
                    // a short read with zeros, so the fixed indexes below stay inside the array.
                    byte[] buffer = Arrays.copyOf(reads.poll(), A03.buffer.length);
                    if ((buffer[0] & 0xFF) == 191) {
                    	// The sum wraps in a byte and is compared with byte 13 as unsigned: bytes
                    	// 0 to 12 summing to 300 must be followed by 44.
                    	byte chkSum = 0;
	            		for (int i=0; i<13; i++) chkSum += (buffer[i] & 0xFF);
	            		chkSum = (byte) (chkSum % 256);	            
	            		if (timerW != null) {
	            			timerW.cancel();
	            			timerW = null;
	            		}
	            		loadingDialog.dismiss();
	            		// A frame is used only if the checksum matches and no local change is
	            		// waiting to be sent; otherwise only the spinner and the reply wait end.
	            		if (((buffer[13] & 0xFF) == (chkSum & 0xFF)) && (!bPreSend)) {
	        				// Get data
	        				int mMode = buffer[3] & 0xFF;
	        				// Byte 3 packs eight flags from the top bit down, e.g. 0xA8 (1010
	        				// 1000) gives pwT 1, modeType 0, useSvr 1, RLOUT 0, lk 1 and no error
	        				// bits.
	        				jsd.pwT = (mMode & 0x80) >> 7;
	        				jsd.modeType = (mMode & 0x40) >> 6;
	        				jsd.useSvr = (mMode & 0x20) >> 5;
	        				jsd.RLOUT = (mMode & 0x10) >> 4;
	        				jsd.lk = (mMode & 0x08) >> 3;
	        				// The 0x04 bit counts as ERRO only in modeType 0; in modeType 1 ERRO
	        				// is cleared.
	        				if (((mMode & 0x04) >> 2 == 1) && (jsd.modeType == 0)) {
		        				jsd.ERRO = 1;
	        				}
	        				else jsd.ERRO = 0;
	        				if ((mMode & 0x02) >> 1 == 1) {
		        				jsd.ERRS = 1;
	        				}
	        				else jsd.ERRS = 0;
	        				if ((mMode & 0x01) == 1) {
		        				jsd.THOV = 1;
	        				}
	        				else jsd.THOV = 0;
	        				// Signed bytes go through CheckMinus, so 250 becomes -6; the other
	        				// bytes are taken as 0 to 255.
	        				jsd.sth = mLastSth = CheckMinus(buffer[4] & 0xFF);
	        				jsd.rth = CheckMinus(buffer[5] & 0xFF);
	        				jsd.timeP = buffer[6] & 0xFF;
	        				jsd.TL = CheckMinus(buffer[7] & 0xFF);
	        				jsd.TH = CheckMinus(buffer[8] & 0xFF);
	        				jsd.DIF = buffer[9] & 0xFF;
	        				jsd.DLY = buffer[10] & 0xFF;
	        				jsd.OHT = buffer[11] & 0xFF;
	        				jsd.RES = CheckMinus(buffer[12] & 0xFF);
	        				if ((jsd.ERRS == 1) || (jsd.THOV == 1) || (jsd.ERRO == 1)) {
		        				jsd.ERR = 1;
	        				}
	        				else jsd.ERR = 0;
	        				
			                // The first accepted frame is what ends the waiting layout and the
			                // retry timer, inside pvDispTop.
			                pvDispTop();	            		
			        		// A good reply clears every pending flag: the frame it answers
			        		// carried all of them.
			        		mSend10 = 0;
	        	            mSend11 = 0;
	        	            mSend12 = 0;
	            		}
                    }
                    else if ((buffer[0] & 0xFF) == 187) {
                    	// A 187, 171 frame shows DialogDisConn with byte 2 as its flag.
                    	if ((buffer[1] & 0xFF) == 171) DialogDisConn(buffer[2] & 0xFF);
                    }
                    else if (((buffer[0] & 0xFF) == 239) && ((buffer[1] & 0xFF) == 171)) {
                        // A 239, 171 frame closes the link and sets type 3, so a later give-up by
                        // the retry timer shows DialogDisConn(3).
                        CloseConnection();
                        disConnType = 3;
                    }                          
            }
    };
    //=========================================================
    public Runnable errUpdate = new Runnable() {
	        public void run() {            	
            }
    };
	//=========================================================
	public void pvDispTop() {
		// Views are looked up again on each redraw. The first call, made for the first accepted
		// status frame, sets bConWF, stops the retry timer and swaps the waiting layout for the
		// controls.
		titleCT = (TextView) findViewById(R.id.titleCT);
		titleST = (TextView) findViewById(R.id.titleST);
		if (bConWF == false) {
			bConWF = true;
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
     		a03layoutWait.setVisibility(View.GONE);
     		a03layout01.setVisibility(View.VISIBLE);
     		a03layout02.setVisibility(View.VISIBLE);
     		a03layout03.setVisibility(View.VISIBLE);
     		a03layout04.setVisibility(View.VISIBLE);
     		a03layout05.setVisibility(View.VISIBLE);
     		a03layout06.setVisibility(View.VISIBLE);	            	
		}

		// icon color
		if (jsd.pwT == 0) {
			// Power off greys both values and shows OFF; the branches further down may overwrite
			// that text.
			a03btn04.setBackgroundResource(R.drawable.a03btn04b);
			txtST.setTextColor(Color.parseColor("#FF5C5C5C"));
			txtCT.setTextColor(Color.parseColor("#FF5C5C5C"));
			txtST.setText(getString(R.string.OFF));
		}
		else {
			a03btn04.setBackgroundResource(R.drawable.a03btn04c);
			txtST.setTextColor(Color.parseColor("#FFFFFFFF"));
			txtCT.setTextColor(Color.parseColor("#FFFFFFFF"));			
		}
		
		// display text
		if (jsd.modeType == 0) {
    		// Error texts are set in order, so when several flags are up the last one wins: ERRS
    		// over ERRO over THOV. In modeType 1 ERRO is not shown.
    		if (jsd.ERR == 1) {
	   			titleCT.setText("");
	   			titleST.setText(getString(R.string.Error));
	   			txtCT.setText("");
	   			if (jsd.THOV == 1) {
		   			txtST.setText(getString(R.string.OHT));
	   			}
				if (jsd.ERRO == 1) {
		   			txtST.setText(getString(R.string.EO));
				}
	   			if (jsd.ERRS == 1) {
	   				txtST.setText(getString(R.string.ES));
	   			}
    		}
    		else {
	   			titleCT.setText(getString(R.string.Process01));
	   			titleST.setText(getString(R.string.Setting01));
				if (jsd.pwT == 0) {
	   				// rth and RES are added as ints before the text is appended: rth 22 with RES
	   				// -1 shows "21 °c".
	   				txtCT.setText(jsd.rth + jsd.RES + " \u00b0c");
					txtST.setText(getString(R.string.OFF));
				}
				else {
	   				txtCT.setText(jsd.rth + jsd.RES + " \u00b0c");
	   				txtST.setText(jsd.sth + jsd.RES + " \u00b0c");
				}
    		}
		}
		else {
    		if (jsd.ERR == 1) {
	   			titleCT.setText("");
	   			titleST.setText(getString(R.string.Error));
	   			txtCT.setText("");
	   			if (jsd.THOV == 1) {
		   			txtST.setText(getString(R.string.OHT));
	   			}
	   			if (jsd.ERRS == 1) {
	   				txtST.setText(getString(R.string.ES));
	   			}
    		}
    		else {
	   			titleCT.setText(getString(R.string.TimeCycle));
	   			titleST.setText(getString(R.string.Heatlevel));
	   			// In modeType 1 both values are shown one higher: timeP 0 shows 1, sth 0 to 4 show
	   			// 1 L to 5 L, and 5 to 9 show 6 H to 10 H.
	   			txtCT.setText(String.valueOf(jsd.timeP + 1));
	   			if (jsd.sth < 5) txtST.setText(String.valueOf(jsd.sth + 1)+" L");
	   			else txtST.setText(String.valueOf(jsd.sth + 1)+" H");
    		}
		}
		
		// The a03btn03 image follows jsd.lk.
		if (jsd.lk == 0) {
			a03btn03.setBackgroundResource(R.drawable.a03btn03b);
		}
		else {
			a03btn03.setBackgroundResource(R.drawable.a03btn03c);
		}
		
	}
	//=========================================================
	void createThreadAndDialog(int mType) {
	    // Shows a non-cancelable spinner with its text enlarged 1.9 times and keeps it in
	    // loadingDialog, which onResume, showUpdate and the reply wait dismiss.
	    String str = getString(R.string.wait02);
	    SpannableString ss2 = new SpannableString(str);
	    ss2.setSpan(new RelativeSizeSpan(1.9f), 0, ss2.length(), 0); 
	    loadingDialog = ProgressDialog.show (this,"", ss2,true,false);
	    Thread wthread;
		if (mType == -1) {
		    wthread = new Thread(new Runnable() {
		    	   public void run() {
			       }
		    });
		}
		else {
		    wthread = new Thread(new Runnable() {
			       public void run() {
			       }
	    	});
		}
		wthread.start();		
	}
	//=========================================================
	void DialogConfirm() {
	    // Confirming closes the connection and returns to A02; FLAG_ACTIVITY_CLEAR_TOP removes the
	    // activities above an existing A02, this one included.
	    AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
	    alt_bld.setMessage("\n"+getString(R.string.CheckConnEquip)+"!\n").setCancelable(
	            false).setPositiveButton(getString(R.string.Confirm),
	            new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                	CloseConnection();
	                	Intent intent = new Intent(A03.this, A02.class);
               			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                		startActivity(intent);
	                }
	            });
	    AlertDialog alert = alt_bld.create();
	    alert.setTitle(getString(R.string.Confirm));
	    alert.show();	
	}	
	//=========================================================
	void DialogDisConn(int diFlg) {
	    AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
	    String tmp;
	    // 1 and 2 have their own messages; any other flag, 3 from the close frame included, asks
	    // to check the equipment.
	    if (diFlg == 1) tmp = "\n"+getString(R.string.ConnTerm)+"!\n";
	    else if (diFlg == 2) tmp = "\n"+getString(R.string.ConnNotSmoo)+".\n\n"+getString(R.string.PleaseTry)+"!\n";
	    else tmp = "\n"+getString(R.string.CheckConnEquip)+"\n";
	    alt_bld.setMessage(tmp).setCancelable(
	            false).setPositiveButton(getString(R.string.Confirm),
	            new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                	// Same exit as DialogConfirm: close, then back to A02.
	                	CloseConnection();
	                	Intent intent = new Intent(A03.this, A02.class);
               			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                		startActivity(intent);
	                }
	            });
	    AlertDialog alert = alt_bld.create();
	    alert.setTitle(getString(R.string.Confirm));
	    alert.show();
	}
	//=========================================================
	void DialogFail() {
	    AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
	    alt_bld.setMessage("\n"+getString(R.string.SetupFail)+"\n").setCancelable(
	            false).setPositiveButton(getString(R.string.Confirm),
	            new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                	// Undoes whatever is still pending: a step returns jsd.sth to mLastSth and
	                	// redraws, and each toggle is flipped back, since a second flip restores
	                	// the value. Each flag is cleared so the next frame does not carry it.
	                	if ( mSend10==1 ) {
			   				jsd.sth = mLastSth;
						   	mSend10 = 0;
   							pvDispTop();
	                	}
	                	if ( mSend11==1 ) {
		    				jsd.lk += 1;
		   					jsd.lk %= 2;
		   					mSend11 = 0;
	                	}
	                	if ( mSend12==1 ) {
							jsd.pwT += 1;
							jsd.pwT %= 2;
	                		mSend12 = 0;
	                	}
	                }
	            });
	    AlertDialog alert = alt_bld.create();
	    alert.setTitle(getString(R.string.Confirm));
	    alert.show();
	}
	
	//=========================================================
	public void updateData(String mac, int mVer) {
		String sql = "update " + tableName + " set int02 = ? where mac = ?;";
		// Values are bound as parameters, so mac needs no quoting; mVer goes to int02 of every row
		// whose mac matches.
		db.execSQL(sql, new Object[] { mVer, mac });
	}	
	
	//=========================================================
	public int CheckMinus(int mVal) {
		int reVal = mVal;
		// Reads an unsigned byte as signed: 250 gives -6, 220 stays 220. The cut is at 225, so 226
		// to 255 map to -30 to -1.
		if (mVal > 225) {
			reVal -= 256;
		}
		return reVal;
	}

	//=========================================================
	public static int MakeMinus(int mVal) {
		int reVal = mVal;
		// Inverse for sending: -6 gives 250, and non-negative values pass through.
		if (mVal < 0) {
			reVal += 256;
		}
		return reVal;
	}
	//=========================================================
    public void OpenConnection() {
    	// Connect to socket 
    	new Thread(new Runnable() {
    		public void run() {
    			// Kept apart from jsd.sck so this thread can tell later whether the shared field
    			// still holds its own socket.
    			Socket sck = null;
        		try {
            		// Connects only when no socket is open, so a second call while a link is up
            		// does nothing. Every read, full or partial, posts showUpdate with its own copy
            		// of the bytes read.
            		if (jsd.sck == null) {
                   		sck = jsd.sck = new Socket(connIp, connPort);
						mmInStream = jsd.sck.getInputStream();
	   					// The login frame is handed to the writer before the first read starts.
	   					sendData(0);		
	   					int len;
	       				// read blocks until data arrives and fills at most 20 bytes; -1, at end of
	       				// stream, ends the loop and the thread.
	       				while ((len = mmInStream.read(buffer)) != -1) { 
                        //==================================================
	       					reads.add(Arrays.copyOf(buffer, len));
	    					handler.post(showUpdate);
                        //================================================== 
	    				}
	       			}
				} catch (IOException e) {
					// A failed connect or a read error only clears the socket, unless a newer one
					// has taken its place. Recovery is left to the retry timer.
					if (jsd.sck == sck) jsd.sck = null;
				} catch (Exception e) {
					if (jsd.sck == sck) jsd.sck = null;
				}          			
	   	     }
    	}).start();
    }  
	//=========================================================
    public static void CloseConnection() {
		if (jsd.sck != null) {
			// Closed on the writer's thread, after the frames sendData has handed it.
			final Socket sck = jsd.sck;
			// Because jsd.sck is cleared before the close runs, sendData calls made after this
			// write nothing, and the next OpenConnection may open a new socket right away.
			jsd.sck = null;
			writer.execute(new Runnable() {
				public void run() {
					try {
				    	sck.close();
				    } catch (IOException e) {
				            e.printStackTrace();
				    }
				}
			});
		} 
    }
    //=========================================================
    public static void sendData(int mRcID) {    	
	    	// Builds a frame from a text template of the right length, overwrites its bytes and
	    	// queues the write; mRcID 0 is the login, 1 the alive frame, and other values a data
	    	// frame with the pending changes.
	    	int di;
	        String message;
	        switch (mRcID) {
	        	// The template only sets the length: login is 2 + mac + 21 characters, and the
	        	// default is 13 characters, i.e. indexes 0 to 12 for the alive and data frames.
	        	case 0: message = "xx"+jsd.mac+"000.000.000.000000000"; break;
	        	case 5: message = "123"; break;
	        	case 6: message = "123"; break;
	        	case 7: message = "12"; break;
	        	case 8: message = "12"; break;
	        	default: message = "1234567890123"; break;
	        }
	        // getBytes gives one byte per ASCII character, so the frame is as long as the text.
	        byte[] send=message.getBytes();
	        // set first param
	        if (mRcID == 0) {
	        	// login
	        	send[0] = (byte) 171;
	        	// A 17-character mac gives a 40-byte login frame, a 12-character one (Wi-Fi mode) 35
	        	// bytes; the last byte is 255. The bytes from the end of the appIp slot up to index
	        	// 33 are zeroed.
	        	send[1] = (byte) 12;
	        	di = 19+jsd.appIp.length();
	        	for (int i=di; i<34; i++) send[i] = 0;
	        	send[send.length - 1] = (byte) 255;
	        }
	        else if (mRcID == 1) {
	        	// alive
	        	send[0] = (byte) 175;
	        	// Alive frame: 175, 255, 255, nine zeros and the checksum; 175 + 255 + 255 = 685,
	        	// and 685 mod 256 = 173 in byte 12.
	        	send[1] = (byte) 255;
	        	send[2] = (byte) 255;
	        	for (di=3; di<12; di++) send[di]=0;
	        	// Byte values are signed here, but Java's % and the byte cast keep the low 8 bits
	        	// of the sum, which equal the unsigned sum mod 256.
	        	send[12] = (byte)((send[0]+send[1]+send[2]+send[3]+send[4]+send[5]+send[6]+send[7]+send[8]+send[9]+send[10]+send[11])%256);
	        }
	        else {
	        	// data table
	        	send[0] = (byte) 175;
	        	send[1] = 0;
	        	send[2] = 0;
	        	// Byte 3: bit 7 is jsd.pwT, bit 5 is always set, bit 6 marks modeType 1, bit 0 a
	        	// step, bit 1 a jsd.lk change with bit 4 its new value, and bit 2 a jsd.pwT
	        	// change. pwT 1, modeType 0 and a step give 128 + 32 + 1 = 161.
	        	send[3] = (byte) (jsd.pwT * 128);
	        	send[3] += 32;
	        	if (jsd.modeType == 1) send[3] += 64;
	        	if (mSend10 == 1) send[3] += 1;
	        	if (mSend11 == 1) {
	        		if (jsd.lk == 1) send[3] += 16;
	        		send[3] += 2;
	        	}
	        	if (mSend12 == 1) {
	        		send[3] += 4;
	        	}
	        	// Signed values go through MakeMinus, so an sth of -6 is sent as 250.
	        	send[4] = (byte) MakeMinus(jsd.sth);
	        	send[5] = (byte) jsd.timeP;
	        	send[6] = (byte) MakeMinus(jsd.TL);
	        	send[7] = (byte) MakeMinus(jsd.TH);
	        	send[8] = (byte) jsd.DIF;
	        	send[9] = (byte) jsd.DLY;
	        	send[10] = (byte) jsd.OHT;
	        	send[11] = (byte) MakeMinus(jsd.RES);
	        	// Same checksum as the alive frame, over bytes 0 to 11.
	        	send[12] = (byte)((send[0]+send[1]+send[2]+send[3]+send[4]+send[5]+send[6]+send[7]+send[8]+send[9]+send[10]+send[11])%256);
	        }
	        // With no socket the frame is dropped, but the pending flags stay set for a later send
	        // or DialogFail.
	        if (jsd.sck != null) {
	        	final Socket sck = jsd.sck;
	 			// The socket is captured now, so a later CloseConnection cannot change which
	 			// socket this frame goes to; the single writer thread keeps frames and closes in
	 			// call order.
	 			writer.execute(new Runnable() {
		    		public void run() {
	 	        		try {
			            	mmOutput = sck.getOutputStream();
			            	mmOutput.write(send);
	 		            } catch (IOException e) {} 
			            catch (Exception e) {}
		    		}
	 			});
	        }
	        // This is cleared as soon as the write is handed to the writer, not when it finishes,
	        // so status frames are accepted again right away.
	        bPreSend = false;
    }
    
	//=========================================================
    private class a03btn01_TouchThread extends Thread {
    	public void run() {
    		super.run();
    		
    		// Sends one step message per turn, then waits 300 ms the first time and 50 ms after;
    		// the loop ends after the current wait once the button is released.
    		while(a03btn01_bDown) {
    			a03btn01_touchHandler.sendEmptyMessage(9876);
    			try {
    				if(bDnFast) {
    					Thread.sleep(50);
    				}
    				else {
    					Thread.sleep(300);
    				}
    			} catch (InterruptedException e) {
					e.printStackTrace();
				}
    			bDnFast = true;
    		}
    		// Clears the fast flag so the next hold starts slow again.
    		bDnFast = false;
    	}
    };
    
	//=========================================================
    private class a03btn02_TouchThread extends Thread {
    	public void run() {
    		super.run();
    		
    		// Same repeat loop for a03btn02.
    		while(a03btn02_bDown) {
    			a03btn02_touchHandler.sendEmptyMessage(9876);
    			try {
    				if(bUpFast) {
    					Thread.sleep(50);
    				}
    				else {
    					Thread.sleep(300);
    				}
    			} catch (InterruptedException e) {
					e.printStackTrace();
				}
    			bUpFast = true;
    		}
    		bUpFast = false;
    	}
    };
    
	//=========================================================
    Handler a03btn01_touchHandler = new Handler() {
        public void handleMessage(Message msg) {
        	// Created with the activity, so these messages run on the UI thread and may touch
        	// views and timers. Each message is one step down.
        	if(bConWF) {
        		if (jsd.pwT == 0) {
        			// The old toast is cancelled so repeated steps with power off do not queue
        			// toasts.
        			if(mToast != null) {
        				mToast.cancel();
        			}
        			mToast = Toast.makeText(A03.this,getString(R.string.Power02), Toast.LENGTH_SHORT);
       	    		mToast.show();        			
       	    	}
       	    	else {
                    // bPreSend holds back incoming status until the batched frame goes out, and
                    // cancelling timerS restarts the 1-second batch delay on every step.
                    bPreSend = true;
                    if (timerS != null) {
                    	timerS.cancel();
                    	timerS = null;
                    }
       	    		if (jsd.modeType == 0) {
       	    			// In modeType 0 the step works on sth + RES and stops at jsd.TL + RES, the
       	    			// same as sth > jsd.TL: sth 20, RES 1, TL 5 gives 21, then 20, so sth
       	    			// becomes 19.
       	    			jsd.i = jsd.sth + jsd.RES;
       	    			if (jsd.i > (jsd.TL + jsd.RES)) jsd.i -= 1;
       	    			if (jsd.sth != (jsd.i - jsd.RES)) {
       	    				jsd.sth = jsd.i - jsd.RES;
       	    				// modify 4 send
       	    				mSend10 = 1;
       	    				pvDispTop();
       	    			}       	    			
       	    		}
       	    		else {
       	    			// In modeType 1 sth is a level from 0 up, and the step stops at 0.
       	    			jsd.i = jsd.sth;
       	    			if (jsd.i > 0) jsd.i-=1;
       	    			if (jsd.sth != jsd.i) {
       	    				jsd.sth = jsd.i;
       	    				// modify 4 send
       	    				mSend10 = 1;
       	    				pvDispTop();
       	    			}
       	    		}
                   	// The frame goes out 1 s after the last step, so a held button sends one frame
                   	// with the final value.
                   	timerS = new Timer();
       				initializeTimerSend();
                   	timerS.schedule(timerSend, 1000);
       	    	}    			
	        }
        }
    };
  
	//=========================================================
    Handler a03btn02_touchHandler = new Handler() {
        // Mirror of the first handler, one step up per message.
        public void handleMessage(Message msg) {
        	if(bConWF) {
        		if (jsd.pwT == 0) {
        			if(mToast != null) {
        				mToast.cancel();
        			}
        			mToast = Toast.makeText(A03.this,getString(R.string.Power02), Toast.LENGTH_SHORT);
       	    		mToast.show();        			
       	    	}
       	    	else {
                    bPreSend = true;
                    if (timerS != null) {
                    	timerS.cancel();
                    	timerS = null;
                    }
       	    		if (jsd.modeType == 0) {
       	    			jsd.i = jsd.sth + jsd.RES;
       	    			// The upper stop is jsd.TH in modeType 0; e.g. sth 30 with TH 30 stays 30
       	    			// and nothing is marked pending.
       	    			if (jsd.i < (jsd.TH + jsd.RES)) jsd.i += 1;
       	    			if (jsd.sth != (jsd.i - jsd.RES)) {
       	    				jsd.sth = jsd.i - jsd.RES;
       	    				// modify 4 send
       	    				mSend10 = 1;
       	    				pvDispTop();
       	    			}
       	    		}
       	    		else {
       	    			jsd.i = jsd.sth;
       	    			// Levels stop at 9, shown as 10 H.
       	    			if (jsd.i < 9) jsd.i+=1;
       	    			if (jsd.sth != jsd.i) {
       	    				jsd.sth = jsd.i;
       	    				// modify 4 send
       	    				mSend10 = 1;
       	    				pvDispTop();
       	    			}
       	    		}
                   	timerS = new Timer();
       				initializeTimerSend();
                   	timerS.schedule(timerSend, 1000);
       	    	} 
        	}
        }
    };
    
}
