/*
 * Runs a background service that answers modem AT commands arriving over a Bluetooth serial link
 * and, on a dial command, bridges that link to a pppd process through a pseudo-terminal. onCreate
 * refreshes and runs a setup script, and onStartCommand starts the Bluetooth listener and a
 * foreground notification. Bluetooth data reaches mHandler: before PPP starts it is parsed as AT
 * text, and afterwards it is written raw to the pty, while PPPThread copies pty output back over
 * Bluetooth. closefiles tears down the thread, process, streams and pty together whenever the link
 * drops or the thread ends.
 */
package com.BELTENIX;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DUNService extends Service {
// Message types sent from the BluetoothService Handler
public static final int MESSAGE_STATE_CHANGE = 1;
public static final int MESSAGE_READ = 2;
public static final int MESSAGE_WRITE = 3;
public static final int MESSAGE_DEVICE_NAME = 4;
public static final int MESSAGE_TOAST = 5;

// Key names received from the BluetoothService Handler
public static final String DEVICE_NAME = "device_name";
public static final String TOAST = "toast";

/**
 * Set true in onCreate and false in onDestroy, so it can be read without binding to the service.
 */
public static boolean ServiceRunning = false;

	private NotificationManager mNM;
	
	private Process pppprocess = null;
	private BufferedInputStream pppin = null;
	private FileOutputStream pppout = null;
	/**
	 * Master pty descriptor from openptymx; pppin and pppout both wrap it, so closefiles closes
	 * them before calling closeptymx.
	 */
	private FileDescriptor fd = null;
	
	/**
	 * Slave number returned by ptymx, used to build the /dev/pts/<pts> path passed to pppd.
	 */
	private int pts;
	
	private String pppptyname;

	private PPPThread PPP;
		
	private Notification notification = null;
	PendingIntent contentIntent = null;
	
	private String mConnectedDeviceName = null;

    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothService mBTService = null;
    
	static {
	     System.loadLibrary("DUNS");
	}
	/**
	 * Implemented in the native library loaded above; openptymx gives the master descriptor, and
	 * ptymx the slave number for it.
	 */
	public static native FileDescriptor openptymx();
	public static native int ptymx(FileDescriptor fd);
	public static native void closeptymx(FileDescriptor fd);
 
	@Override
	public IBinder onBind (Intent arg0)
	{
		
		// Returning null means the service can only be started, never bound.
		return null;
	}

	public void clearNotifications()
	{
		mNM.cancelAll();
	}
	
	public void onCreate() 
	{
		ServiceRunning = true;

		// Get the notification manager
		mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// Get the local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // If the adapter is null, then BLUETOOTH is not supported
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            stopSelf();
        } else {
			
            // upgrade setup.sh if required
            int ver = 0;
            FileInputStream fis=null;
            BufferedReader in=null;
            try {
                fis=openFileInput("setup.sh");
                in = new BufferedReader(new InputStreamReader(fis));
                String currentLine;
                while ((currentLine = in.readLine()) != null) {
                    // Only lines like "# Version: 7" count; 11 is the length of that prefix, and
                    // the last matching line wins, giving ver = 7.
                    if((currentLine.startsWith("# Version: ")) && (currentLine.length() > 11) && (Character.isDigit(currentLine.charAt(11))))
                        ver = Integer.valueOf(currentLine.substring(11));
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (in != null)  in.close();
                    if (fis != null)  fis.close();
                } catch (IOException ex) {
                }
            }

            try {
                // For example, a stored version of 3 against a versionCode of 4 overwrites
                // setup.sh with the asset copy; equal or newer versions are kept.
                if (ver < this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode ) {
                    InputStream is = this.getAssets().open("setup.sh");
                    int size = is.available();
                    byte[] buffer = new byte[size];
                    is.read(buffer);
                    is.close();
                    FileOutputStream os = this.openFileOutput("setup.sh", MODE_PRIVATE);
                    os.write(buffer);
                    os.close();
                }
                // chmod and the script run on every creation, and waitFor makes each finish before
                // onCreate returns; failures are silently ignored.
                Process p = Runtime.getRuntime().exec("/system/bin/chmod 0755 /data/data/com.BELTENIX/files/setup.sh");
                p.waitFor();
                p = Runtime.getRuntime().exec("/data/data/com.BELTENIX/files/setup.sh");
                p.waitFor();
            } catch (IOException e){
            } catch (InterruptedException ex) {
            } catch (PackageManager.NameNotFoundException ex) {
            }

        }		
		
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand can run many times for a sticky service, so the Bluetooth listener is
        // created only once per instance.
        if (mBTService == null) setupBT();

		 // Same text for the ticker and the expanded notification
	    notification = new Notification(R.drawable.app_icon, "BT DUN Service",
	    System.currentTimeMillis());
	    notification.flags |= Notification.FLAG_AUTO_CANCEL;

	    // The PendingIntent to launch our activity if the user selects this notification
	    contentIntent = PendingIntent.getActivity(this, 0,
	    new Intent(this, DUNIntent.class), 0);
	    notification = Notification.Builder.recoverBuilder(this, notification).setContentTitle("BT DUN Service").setContentText("Starting").setContentIntent(contentIntent).build();

	    // Id 1 is the one notification id used throughout; notify and onDestroy replace or cancel
	    // this same entry.
	    startForeground(1, notification);
	    mNM.notify(1, notification);

	    // START_STICKY asks the system to recreate the service after it is killed.
	    return(START_STICKY);
	 }

    private void setupBT() {
        // Initialize the BluetoothService to perform bluetooth connections
        mBTService = new BluetoothService(this, mHandler);
        mBTService.start();
    }

	/**
	 * Synchronized because both the Handler and PPPThread call it. The thread is interrupted and
	 * pppd destroyed before the streams close, and the pty descriptor closes last because the
	 * streams wrap it. Each field is nulled so repeat calls do nothing, and a null pppout sends
	 * the Handler back to AT command mode.
	 */
	private synchronized void closefiles()
	{
		try {
			if(PPP != null)
			{
				PPP.interrupt();
				PPP = null;
			}
			if(pppprocess != null)
			{
				pppprocess.destroy();
				pppprocess = null;
			}
			if(pppin != null)
			{
				pppin.close();
				pppin = null;
			}
			if(pppout != null)
			{
				pppout.close();
				pppout = null;
			}
			if(fd != null)
			{
				closeptymx(fd);
				fd = null;
			}
		} catch (IOException e) {
		}
	}


	public void onDestroy() 
	{
		ServiceRunning = false;
	    if (mBTService != null) {
			mBTService.stop();
		}
		mBTService = null;
		closefiles();

	    // Cancel the persistent notification.
	    mNM.cancel(1);
	  }
   			
		
 /**
     * Sends a message.
     * @param message  A string of text to send.
     */
	private synchronized void sendMessage(String message) {
 
        // Empty strings are skipped, so nothing is written for them.
        if (message.length() > 0) {
            // Get the message bytes and tell the BT Serial to write
            byte[] send = message.getBytes();
 			mBTService.write(send);
        }
    }
 	
 	private synchronized void sendMessage(byte[] message,int len) {
  
         if (message.length > 0) {
 			mBTService.write(message,len);
         }
     }

 	private class PPPThread extends Thread {
 		/**
 		 * Captured when the thread is constructed, so the loop keeps its stream even after
 		 * closefiles nulls pppin.
 		 */
 		private final BufferedInputStream in = pppin;
  		public void run()  		
  		{
  			try {

 				byte[] buffer = new byte[4096];

  				int len=0;

	  			while (true) {
  					// Reads at most 1600 bytes per pass. A result of zero or less sleeps 1 ms and
  					// retries, and an interrupt from closefiles surfaces during that sleep.
  					len = in.read(buffer,0,1600);
  					if(len > 0) {
  						sendMessage(buffer,len);
  					} 
  					else {
  						sleep(1); 
  					}
  				}
  			} catch (IOException e) {
  			} catch (InterruptedException e) {
  			} 
  			
  			// Once the loop ends, the session is torn down and the listener restarted so a new
  			// client can dial in.
  			closefiles();
  	    	if (mBTService != null) mBTService.start();
  		}
  			
  	}
 
 	
  	// The Handler that gets information back from the BluetoothService
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGE_STATE_CHANGE:
                switch (msg.arg1) {
                case 3: // connected
                    DUNService.this.notify("Connected to " + mConnectedDeviceName, R.drawable.bt_conn);
                    break;

                case 0:
                case 1: // not connected or listening
                	// Losing the link kills any running PPP session, so the next connection starts
                	// again in AT mode.
                	closefiles();
                    DUNService.this.notify("Not connected.",R.drawable.bt_ready);
                    break;
                }
                break;

            case MESSAGE_DEVICE_NAME:
                // save the connected device's name
                mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                DUNService.this.notify("Connected to " + mConnectedDeviceName, R.drawable.bt_conn);
                break;

            case MESSAGE_TOAST:
                Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST),Toast.LENGTH_SHORT).show();
                break;

            case MESSAGE_WRITE:
                break;

            case MESSAGE_READ:
                // arg1 carries the number of valid bytes in readBuf.
                byte[] readBuf = (byte[]) msg.obj;
                // A non-null pppout means a PPP session is active, so the bytes pass to the pty
                // unchanged.
                if(pppout != null)
                {
	                try {
	                	if (msg.arg1 > 0) pppout.write(readBuf,0,msg.arg1);
					} catch (IOException e) {
					}
                }
                else
                {
                	
	                String readMessage = new String(readBuf,0,msg.arg1);
	                // Modem emulation: "ATDT..." answers CONNECT and starts PPP, any other "AT..."
	                // such as "ATZ\r" gets "OK\r", and other text is ignored.
	                if(readMessage.startsWith("ATDT")) 
	                {
	                	DUNService.this.sendMessage("CONNECT\r");
	
	                	try {

							// The order matters: open the master, get the slave number, wrap the
							// streams, then start pppd on the slave with a fixed local:remote
							// address pair.
							fd = openptymx();
			                	
							pts = ptymx(fd);
							
							pppin = new BufferedInputStream(new FileInputStream(fd));
							pppout = new FileOutputStream(fd);
										
							pppprocess =  Runtime.getRuntime().exec("/system/bin/pppd /dev/pts/" + pts + " local nodetach passive persist 10.123.214.6:10.123.214.7");
														
		                	DUNService.this.notify("PPP started " + mConnectedDeviceName, R.drawable.bt_ppp);
	                	
	                	} catch (IOException e) {
	                		// CONNECT has already been sent; the partial pty state is released and
	                		// no reader thread is started.
	                		closefiles();
	                		return;
	                	}
		                // Started only after pppin is set, so the thread's final field captures
		                // the new stream.
		                PPP = new PPPThread();
	                	PPP.start();
	                } 
	                else if(readMessage.startsWith("AT"))
	                {
	                	DUNService.this.sendMessage("OK\r");
	                }
                }
                break;
            }
        }
    };

	private void notify(String text, int icon)
	{
		// Cancels and re-posts id 1; recoverBuilder rebuilds from the previous notification, so
		// settings not overridden here carry over.
		mNM.cancel(1);
		
        notification = Notification.Builder.recoverBuilder(this, notification).setSmallIcon(icon).setContentTitle("BT DUN Service").setContentText(text).setContentIntent(contentIntent).build();
		notification.icon = icon;

		mNM.notify(1, notification);
	}
}
