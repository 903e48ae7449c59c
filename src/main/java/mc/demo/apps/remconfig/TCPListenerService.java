package mc.demo.apps.remconfig;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;

import mc.demo.apps.remconfig.classes.TCPClient;

/**
 * This is a service which listens to a TCP port
 *  listener immediately as it binds to RemLink server and 
 *  display received message on screen as a result of broadcast intent.
 */
public class TCPListenerService extends Service {
	
	static String TCP_BROADCAST = "TCPBroadcast";
	
	//used by activity to bind and consume this service
	private IBinder mBinder = new TCPListenerBinder();

	 // Tcp client reference
	private TCPClient mTcpClient;
	
	private String mServerIp;
	private int    mServerPort;
	private SharedPreferences mPrefs;
		
	@Override
	public IBinder onBind(Intent intent) {
		
		// Start listening and signal binder to display confirmation
		new ConnectTask().execute("");
		
		return mBinder;
	}
	
	
	@Override
	public void onCreate() {
	  	  super.onCreate();

		  // get shared preferences
	      mPrefs = getSharedPreferences("rem_config_preferences", MODE_PRIVATE);
		  
		  // These defaults apply only when the key is absent. Once the settings screen saves, both
		  // keys exist even if they are empty.
		  mServerIp = mPrefs.getString("pref_remlink_address", "127.0.0.1");
		  // An empty or non-numeric port, for example one saved blank from the settings dialog,
		  // falls back to the default instead of failing the service's creation.
		  try {
			  mServerPort = Integer.valueOf(mPrefs.getString("pref_remlink_port", "7000").trim());
		  } catch (NumberFormatException e) {
			  mServerPort = 7000;
		  }
	}
	
	@Override
	public void onDestroy() {
		  		
		  super.onDestroy();
	}
 
  	  /**
     * It is called if bind activity calls unbindService().
     */
	@Override
	public boolean onUnbind(Intent intent) {
		
		// We don't want to listen, so stop the client
		if(mTcpClient != null) {
			// stopClient is expected to make the blocking run() in ConnectTask return. mTcpClient
			// is cleared afterward so send() becomes a no-op.
			mTcpClient.stopClient();
		}
		mTcpClient = null;
		
		return super.onUnbind(intent);
	}
	
  	 /**
     * Send message within TCP client.
     * @param message it is message which will be sent to the server socket.
     */
	public void send(String message) {
		
		if(mTcpClient != null) {
	      mTcpClient.sendMessage(message);
		}
	}
    
    /**
     * Broadcast messages.
     * @param message received message from server socket.
     */
    private void broadcastIntent(String message) {
        Intent intentInfo = new Intent(TCP_BROADCAST);
        // Limiting the broadcast to this package keeps received messages from reaching receivers
        // in other apps.
        intentInfo.setPackage(getPackageName());
        intentInfo.putExtra("message", message);
        sendBroadcast(intentInfo);
    } 
 
    /**
     * Define binder, which allows you to consume service reference in activity.
     */
    public class TCPListenerBinder extends Binder {
    	
    	public TCPListenerService getServiceInstance() {
      	  return TCPListenerService.this;
        }
    }


	@Override
	public int onStartCommand(Intent intent, int flag, int startId) {
		
		// Started without binding, the service connects nothing. Only onBind opens the TCP client,
		// and the system does not restart it after it is killed.
		return START_NOT_STICKY;
	}
 
	//Start listening in background using Async task
	private class ConnectTask extends AsyncTask<String, String, TCPClient> {
 
		@Override
		protected TCPClient doInBackground(String... message) {
		 
			//we create a TCPClient object which broadcasts every received message
		  mTcpClient = new TCPClient(new TCPClient.OnMessageReceived() {
			//here the messageReceived method is implemented
			public void messageReceived(String message) {
				// The callback comes from the client's thread. Each message is broadcast as the
				// "message" extra of TCP_BROADCAST.
				broadcastIntent(message);
			}
			});
			 
			mTcpClient.setServerIp(mServerIp);
			mTcpClient.setServerPort(mServerPort);
		
			try {
				//this method will block the thread until we stop it
				mTcpClient.run();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// The result is always null and no onPostExecute is defined. Connection errors are
			// only printed.
			return null;
		}
	}
}
