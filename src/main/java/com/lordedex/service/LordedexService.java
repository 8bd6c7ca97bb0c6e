/*
 * Runs as a long-lived Android service that pairs this phone with nearby peers and coordinates
 * audio measurement sessions between them. A session starts in startSession and then takes one of
 * two paths, chosen by offlineMode. The peer path uses Wi-Fi Direct or a hotspot: discovery, then
 * onDevicesChanged and startNetworkSync, then a sync command that carries a start time. The server
 * path uses discovery, measurement and capture-time messages dispatched by handleMessage. Both
 * paths reach enterRunningState and later broadcastSessionState or broadcastSessionStateFor, which
 * launch the activity or Unity message for the current Screen. Fields such as state, initiator,
 * order, refCode and devices carry the session between these callbacks, and resetSession puts it
 * back to idle.
 */
package com.lordedex.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.lordedex.app.Screen;
import com.lordedex.audio.AudioConfig;
import com.lordedex.audio.AudioEngine;
import com.lordedex.audio.MeasurementParams;
import com.lordedex.audio.MeasurementPair;
import com.lordedex.audio.SequenceTable;
import com.lordedex.cloud.Message;
import com.lordedex.cloud.MessageClient;
import com.lordedex.cloud.ResponseCallback;
import com.lordedex.cloud.WakefulReceiver;
import com.lordedex.p2p.P2pController;
import com.lordedex.res.Icons;
import com.lordedex.unity.UnityBridge;
import com.lordedex.wifi.WifiController;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.firebase.crash.FirebaseCrash;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The controllers and the audio engine are handed this instance in onCreate. The listener methods
 * at the end of the class receive the sensor and peer callbacks and turn them into local
 * broadcasts on action "a" or into Unity messages.
 */
public class LordedexService extends Service implements SensorEventListener, AppEventListener, PeerEventListener {
	
    /*
     * Binder that gives clients access to this service.
     */
    public class ServiceBinder extends Binder {
    	/**
    	 * Returns the running service itself, so a bound client calls its public methods directly
    	 * in the same process instead of through an interface.
    	 */
    	public LordedexService getService() {
            return LordedexService.this;
        }
    }
    
	/**
	 * Selects the direct peer path (true) or the server path (false) in nearly every method below.
	 * With true, onCreate creates no messenger and does not call markReady.
	 */
	private boolean offlineMode = true;
	
	/**
	 * Picks the peer transport: P2pController when true, WifiController's hotspot link when false.
	 * This choice is used for commands, files, sync and shutdown.
	 */
	private boolean useWifiDirect = true;
	
	private WifiController wifiScanner;
	
	private P2pController wifiDirectScanner;
	
	/**
	 * Sleeps in five-second steps with no exit condition, so only an interrupt ends the loop, and
	 * the stack trace is printed when that happens.
	 */
	Thread keepAliveThread = new Thread() {
    	@Override
    	public void run() {
    		try {
    			while(true) {
    				sleep(5000);
    			}
    		} catch(InterruptedException ex) {
    			ex.printStackTrace();
    		}
    	}
    };
	
	/**
	 * Set by markReady. onAddressesReceived reads it to decide whether to register peers at once
	 * or hold them in pendingDevices.
	 */
	private boolean ready = false;

	// This is the binder given to clients
    private ServiceBinder binder = new ServiceBinder();
    
    // Google Service Auth Credential
 	private GoogleAccountCredential authCredential;
 		
 	// communication client to the server
 	private MessageClient messenger;
 	
 	// device (phone) id, and its reference code
 	private String deviceId = null;
 	
 	/**
 	 * Session reference code. measCallback, an initiatorParams discovery request, onSyncReady and
 	 * a received sync command all overwrite it. Server messages whose "refCode" differs are
 	 * ignored or turned into an error.
 	 */
 	private String refCode = "1234";
 	
 	/**
 	 * Built as "manufacturer;model;storedId" by loadDeviceInfo and onDeviceIdReceived.
 	 * getDeviceInfoForOrder reads the same three-part form back from peers.
 	 */
 	private String deviceInfo = null;
 	
 	/**
 	 * Info for the peer at order 0, filled from an initiatorParams discovery request and cleared
 	 * by measCallback.
 	 */
 	private String peerDeviceInfo = null;
 	
 	/**
 	 * Lint's UseSparseArrays check is silenced so that the Integer-keyed map can stay a HashMap.
 	 * It maps each respondent's order to its "maker;model;id" string.
 	 */
 	@SuppressLint("UseSparseArrays")
	private Map<Integer, String> deviceInfoByOrder = new HashMap<Integer, String>();
 	
 	/**
 	 * Used as an index into Screen.values() in many places, so it must lie in 0..values().length-1
 	 * before any of those calls.
 	 */
 	private int appType;
 	
 	private boolean initiator;
 	
 	/**
 	 * This device's channel in the session: 0 for the initiator, the server-assigned order for a
 	 * respondent, or 1 for an offline respondent.
 	 */
 	private int order;
 	
 	/**
 	 * Peer id to address. onDevicesChanged replaces the whole map. Senders use its first value
 	 * only.
 	 */
 	Map<String, String> devices = new HashMap<String, String>();
 	
 	// session state: 0 = starting, 1 = running, 2 = activity launched, 3 = idle
 	private int state = 3;
 	
 	/**
 	 * When true, broadcastSessionState can launch again while state is already 2.
 	 */
 	private boolean cardSession = false;
 	
 	/**
 	 * Holds the latest addresses that arrived before markReady. A newer call to
 	 * onAddressesReceived replaces the older addresses rather than merging them.
 	 */
 	private Map<String, ArrayList<String>> pendingDevices;
 	
 	private boolean pendingSync = false;
 	
	/**
	 * Filled from the rotation-vector accuracy or from magnetometer events, and sent with
	 * azimuthDegrees in CARD measurement text.
	 */
	private int sensorAccuracy;
	
	/**
	 * Compass heading from 0 to 359, updated in onSensorChanged.
	 */
	private int azimuthDegrees;
	
	/**
	 * Latest accelerometer and magnetometer readings for the fallback orientation path. Both stay
	 * null until each sensor has reported once.
	 */
	private float[] accelValues;

	private float[] magneticValues;
	
	private Sensor rotationSensor, accelerometer, magnetometer;
	
	private SensorManager sensorManager;
	
	//text sent along with the measurement results
	private String sharedCode = "";
	
	//text received from the peer
	private String remoteText = "";

	/*
     * Receiver for Unity commands
     */
	private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
    	// The command text comes from the "a" extra and is matched by prefix, in this order.
    	// "UNITY_CMD..." commands are forwarded whole, prefix included, and "ab" defaults to true
    	// when absent.
    	@Override
        public void onReceive(Context context, Intent intent) {
    		String remoteCmd = intent.getStringExtra("a");
    		if(remoteCmd.startsWith("UNITY_CONNECT")) {
            	// Unity always starts as initiator with no shared code.
            	startSession(true, Screen.UNITY.getCode(), null);
    		} else if(remoteCmd.startsWith("UNITY_DISCONNECT")) {
    			resetSession();
    		} else if(remoteCmd.startsWith("UNITY_SWITCH_MODE")) {
    			boolean directionMode = intent.getBooleanExtra("ab", true);
    			setUseWifiDirect(directionMode);
    		} else if(remoteCmd.startsWith("UNITY_CMD")) {
    			boolean directionMode = intent.getBooleanExtra("ab", true);
    			sendCommandToPeer(remoteCmd, directionMode);
    		}
    	}
    };
    
	@Override
	public void onCreate() {
		// Setup runs in this order: device info, then the server client (online only), then the
		// peer transports, audio and sensors, and last the receiver for UI commands on action "b".
		// Commands therefore arrive only after the controllers they drive have been set up.
		super.onCreate();
		
		////////////////////////////////////////
		// load device id and model
		////////////////////////////////////////
		
		loadDeviceInfo();
		
		// set up server messaging when online
        if(!offlineMode) {
	        // messenger must exist before markReady runs. markReady flushes pending peer
	        // registrations through registerPeers, which sends with messenger.
	        messenger = new MessageClient(this);
	        authCredential = GoogleAccountCredential.usingAudience(this, "server:client_id:*** ENTER YOUR WEB CLIENT ID ***");
	
			// mark that we are ready to accept incoming messages
		    markReady();
			messenger.setInitializer(authCredential);
        }
        
        // Both controllers are shared singletons. An initialization failure is reported to crash
        // reporting, and onCreate carries on.
        wifiScanner = WifiController.getInstance();
		wifiDirectScanner = P2pController.getInstance();
		
        if(!wifiScanner.initialize(this, offlineMode)) {
			FirebaseCrash.report(new Exception("onCreate: ERROR initializing Wifi scanner!!!"));
        }

		if(!wifiDirectScanner.start(this, offlineMode, false)) {
			FirebaseCrash.report(new Exception("onCreate: ERROR initializing Wifi Direct scanner!!!"));
		}
        
		// An audio engine failure shows "Error 001" to the user and is reported, and the service
		// stays up.
		if(!AudioEngine.getInstance().init(this)) {
			Toast.makeText(this, "Error 001", Toast.LENGTH_LONG).show(); 
			FirebaseCrash.report(new Exception("onCreate: ERROR initializing AudioContext!"));
		}

		// Sensors are only looked up here and may be null on hardware without them.
		// registerSensors attaches them later, and only for an online CARD session.
		sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
	   	if (rotationSensor == null) {
    	}
	   	accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	   	if (accelerometer == null) {
    	}
	   	magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
	   	if (magnetometer == null) {
    	}
		
		////////////////////////////////////////
		// setup receiver for UI requests
		////////////////////////////////////////
		LocalBroadcastManager.getInstance(this)
        	.registerReceiver(commandReceiver, new IntentFilter("b"));
	}
	
	@Override
	public void onDestroy() {
        // Releases in onDestroy what onCreate set up, including the local receiver, so no command
        // reaches a destroyed service.
        wifiScanner.destroy();
        wifiDirectScanner.destroy();
        
    	AudioEngine.getInstance().reset();
    	
    	LocalBroadcastManager.getInstance(this)
    		.unregisterReceiver(commandReceiver);
    	
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	
		// Because the service returns START_STICKY, the system may restart it with a null intent,
		// which skips all handling.
		if (intent != null) {
	    	// Check if this gcm event is started by wakeup from BR
	    	String bcSrc = intent.getStringExtra("b");
	    	// Only intents whose "b" extra equals "GCM" go on to the message-type check. Of those,
	    	// only plain messages reach handleMessage.
	    	if(bcSrc != null) {
	    		if(bcSrc.equals("GCM")) { //this is GCM BR
	    			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
	    			String messageType = gcm.getMessageType(intent);
	    			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
	    				// send errors are ignored
	    			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
	    				// deleted messages are ignored
	    			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
	    				// handle message (once done with processing, call completeWakefulIntent)
			    		handleMessage(intent);
	    			}
	    		}
	    	}
    	}

        // Asks the system to recreate the service after it is killed, which keeps peer and server
        // callbacks alive without a bound client.
        return START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
	
	/**************************************************************************************
     * methods 
     **************************************************************************************/
	
	public String getHexRefCode() {
    	// Parses refCode as decimal and prints it in hex: "1234" gives "4d2", and a negative code
    	// such as "-5" gives "fffffffb". refCode must hold an integer or parseInt throws.
    	return Integer.toHexString(Integer.parseInt(refCode));
    }
	
    public void setAppType(int appType){
    	// Also passes the type to the audio engine, so later engine calls in the session use the
    	// same screen.
    	this.appType = appType;
    	AudioEngine.getInstance().setRequestType(appType);
    }
    
    public void reportMeasurement(int origOrder, int detOrder, MeasurementPair inPair0, MeasurementPair inPair1) {
    	// A measurement counts only when both pairs are present. With either pair null, a failure
    	// is reported and sent.
    	boolean isMeas = (inPair0!=null&&inPair1!=null);
    	
		// broadcast measurement progress
		Intent intentMeas = new Intent("a");
		// Progress broadcast: "d" is 22, "n" is the initiator flag and "m" is whether both pairs
		// exist. The results then go out through sendMeasurementRequest.
		intentMeas.putExtra("d", 22);
		intentMeas.putExtra("n", initiator);
		intentMeas.putExtra("m", isMeas);
		LocalBroadcastManager.getInstance(this)
			.sendBroadcast(intentMeas);
		
    	// send off measurement results
    	sendMeasurementRequest(origOrder, detOrder, inPair0, inPair1);
    }
    
    /**
     * Packs the capture times into one string in the "15:..." form that onPeerCommand also
     * broadcasts. For example, origOrder 2 with times 120 and 135 gives "15:120:135:2".
     */
    private void sendCapTimeBroadcast(int origOrder, int capT_ms0, int capT_ms1) {
		Intent captureIntent = new Intent("a");
		captureIntent.putExtra("d", 15);
		String echoTime = Integer.toString(15) + ":" 
				+ Integer.toString(capT_ms0) + ":" 
				+ Integer.toString(capT_ms1) + ":" 
				+ Integer.toString(origOrder);
		captureIntent.putExtra("a", echoTime);
		LocalBroadcastManager.getInstance(this)
			.sendBroadcast(captureIntent);
    }
    
    /**
     * Returns the value after "=" in the first token that begins with key, or null when no token
     * matches. With tokens "30", "t=5200000" and "refCode=77", the key "t" yields "5200000".
     */
    private String findParamValue(String[] array, String key) {
        String value = null;
    	for(int i = 0; i < array.length; i++) {
    		if(array[i].startsWith(key)) {
    			value = array[i].split("=")[1];
    			break;
    		}
    	}
    	return value;
    }
    
    private void loadDeviceInfo() {
    	// Reads the id that onDeviceIdReceived stored under "d". A missing id leaves deviceInfo as
    	// "maker;model;".
    	SharedPreferences prefs = this.getSharedPreferences("LORDEDEX_SHARED_PREFS", Context.MODE_PRIVATE);	
		if(null != prefs) {
			//get stored device id
	        String storedId = prefs.getString("d", "");
			deviceInfo = Build.MANUFACTURER + ";" + Build.MODEL + ";" + storedId;
		}
    }
    
    public void setDeviceInfo(String info) {
    	deviceInfo = info;
    }
    
    public String getDeviceInfoForOrder(int order) {
    	// Order 0 means the peer described by peerDeviceInfo. Any other order is looked up in
    	// deviceInfoByOrder, and an order with no entry returns null.
    	String devInfo = order==0? peerDeviceInfo: deviceInfoByOrder.get(order);
    	if(devInfo != null) {
    		String[] tokens = devInfo.split(";");
    		// The third field is the device id. split drops trailing empty strings, so
    		// "maker;model;" gives two tokens and returns null rather than "".
    		if(tokens.length >= 3) {
   				return tokens[2];
    		}
    	}
		return null;
    }
    
    public int getOrderForDevice(String deviceID) {
		// Returns the first order from 0 through 8 whose stored id equals deviceID, or -1 when
		// none does. deviceID must not be null, since equals is called on it.
		int order = -1;
		
		for(int i = 0; i <= 8; i++) {
			String peerDeviceID = getDeviceInfoForOrder(i);
			if(deviceID.equals(peerDeviceID)) {
				order = i;
				break;
			}
		}
		
		return order;
	}
    
	public void markReady() {
		// Setting ready first means a registration flushed by sendUnityReady is not deferred
		// again.
		this.ready = true;
		if(ready) {
			//flush pending messages
			sendUnityReady();
		}
	}
	
	/**************************************************************************************
	 * GCM communication methods 
	 **************************************************************************************/	
    public void registerPeers(Map<String, ArrayList<String>> devices) {
    	for(String peerDeviceId: devices.keySet()) {
    		for(String address: devices.get(peerDeviceId)) {
    		}
    	}
    	
		// The "regReq" message holds one property per peer id, valued with that peer's address
		// list, plus this device's info string.
		Message registerAddress = new Message("regReq");
		
		for(String peerId: devices.keySet())
			registerAddress.setProperty(peerId, devices.get(peerId));
		
		registerAddress.setProperty("deviceInfo", deviceInfo);
		
		// Needs messenger, which exists only when offlineMode is false. regCallback saves the
		// Wi-Fi networks once the server answers.
		messenger.insertAsync(registerAddress, regCallback);
    }
    
    public void requestSync() {
    	// Sends the command "3" (final sync sends "4") to the first peer in devices. directionMode
    	// is always true here.
    	sendCommandToPeer(Integer.toString(3), true);
    }
    
    public void requestFinalSync() {
    	sendCommandToPeer(Integer.toString(4), true);
    }
    
    private void sendMeasurementRequest(int origOrder, int detOrder, MeasurementPair inPair0, MeasurementPair inPair1) {
    	
    	// The config code is read once and used for both the "cap" parameter and startRequest, so
    	// the server and the local engine see the same value.
    	int origCap = AudioEngine.getInstance().getConfigCode();
    	
    	boolean isMeas = (inPair0!=null&&inPair1!=null);

    	Map<String, Object> params = new HashMap<String, Object>();
    	params.put("result", isMeas? "success": "failure");
    	params.put("refCode", refCode);
    	params.put("origOrder", Integer.toString(origOrder));
    	params.put("detOrder", Integer.toString(detOrder));
    	params.put("cap", Integer.toString(origCap));
    	
    	// Integer.MAX_VALUE marks that no p5 count was read, so the LORDEDEX branch below cannot
    	// pass its threshold test without a real measurement.
    	int count5 = Integer.MAX_VALUE;
    	
    	// Each pair is flattened into keys "0p00" to "0p41" and "0p5", then "1p00" to "1p5".
    	// handleMeasurementResponse reads back the same keys.
    	if(isMeas) {
	    	for(int i = 0; i < 2; i++) {
	    		MeasurementPair inPair = i==0?inPair0:inPair1;
	    		
	    		// toList must yield at least eleven values in the order p00, p01, p10 ... p41, p5,
	    		// or next() throws.
	    		ArrayList<Integer> countList = inPair.toList();
	    		
	    		Iterator<Integer> itCountList = countList.iterator();
	    		
	    		params.put(Integer.toString(i) + "p00", Integer.toString(itCountList.next().intValue()));
	    		params.put(Integer.toString(i) + "p01", Integer.toString(itCountList.next().intValue()));
	    		params.put(Integer.toString(i) + "p10", Integer.toString(itCountList.next().intValue()));
	    		params.put(Integer.toString(i) + "p11", Integer.toString(itCountList.next().intValue()));
	    		params.put(Integer.toString(i) + "p20", Integer.toString(itCountList.next().intValue()));
	    		params.put(Integer.toString(i) + "p21", Integer.toString(itCountList.next().intValue()));
	    		params.put(Integer.toString(i) + "p30", Integer.toString(itCountList.next().intValue()));
	    		params.put(Integer.toString(i) + "p31", Integer.toString(itCountList.next().intValue()));
	    		params.put(Integer.toString(i) + "p40", Integer.toString(itCountList.next().intValue()));
	    		params.put(Integer.toString(i) + "p41", Integer.toString(itCountList.next().intValue()));
	        			
	    		// This is overwritten on the second pass, so after the loop count5 holds the p5 of
	    		// inPair1. The LORDEDEX threshold test below uses that value.
	    		count5 = itCountList.next().intValue();
	    		
	    		params.put(Integer.toString(i) + "p5", Integer.toString(count5));
	    	}
    	}
    	
    	String toneInfo = "";
    	// Text attached to a measurement depends on the screen. CARD sends "accuracy:azimuth"
    	// (e.g. "3:270"). An LORDEDEX initiator sends the shared code only when the last p5 count
    	// is above the detection threshold. An AIMFETCH respondent sends the code stored under
    	// "c".
    	if(isMeas && Screen.values()[appType] == Screen.CARD) {
    		toneInfo = Integer.toString(sensorAccuracy) + ":" + Integer.toString(azimuthDegrees);
    	} else if(isMeas && initiator && Screen.values()[appType] == Screen.LORDEDEX && count5 != Integer.MAX_VALUE && count5 > AudioConfig.getDetectionThreshold()){
    		toneInfo = sharedCode;
    	} else if(isMeas && !initiator && Screen.values()[appType] == Screen.AIMFETCH) {
			// An AIMFETCH respondent sends the code stored under "c", the same preference
			// startSession loads into sharedCode.
			SharedPreferences prefs = this.getSharedPreferences("LORDEDEX_SHARED_PREFS", Context.MODE_PRIVATE);		
	    	if(null != prefs) {
	    		toneInfo = prefs.getString("c", "");
    		}
    	} else {
    		toneInfo = "";
    	}
    	
    	params.put("txt", toneInfo);
    	
    	Message request = new Message("measReq");
    	
		request.putProperties(params);
		
		// startRequest is called right after insertAsync returns, not from capCallback.
		// capCallback only reacts to errors.
		messenger.insertAsync(request, capCallback);
		
		//start processing audio and "blocking" for result
    	AudioEngine.getInstance().startRequest(origOrder, detOrder, origCap, inPair0, inPair1);	
    }
    public void sendCommandToPeer(String cmd, boolean directionMode) {
    	//create an array from HashMap values
    	if(devices.size()>0) {
	    	// Only addresses[0] is used, which is the first value in the map's iteration order, so
	    	// with several peers one receives the command. When devices is empty, nothing is sent.
	    	String[] addresses = devices.values().toArray(new String[devices.size()]);
	    	boolean success = false;
			// Failure is reported to crash reporting and not to the caller.
			success = useWifiDirect? wifiDirectScanner.sendCommand(cmd, addresses[0], directionMode): wifiScanner.sendCommand(cmd, addresses[0], directionMode);
			if(!success) {
				FirebaseCrash.report(new Exception("sendCommandToPeer: failed"));
			}
    	}
    }
    
    public void sendFileToPeer(String fileName) {
    	//create an array from HashMap values
    	if(devices.size()>0) {
	    	String[] addresses = devices.values().toArray(new String[devices.size()]);
	    	boolean success = false;
			// Uses the same first-address rule and transport choice as sendCommandToPeer.
			success = useWifiDirect? wifiDirectScanner.sendFile(fileName, addresses[0]): wifiScanner.sendFile(fileName, addresses[0]);
			if(!success) {
				FirebaseCrash.report(new Exception("sendFileToPeer: failed"));
			}
    	}
    }
    
    /**
	 * GCM message handling methods
	 */
	public void handleMessage(Intent extras) {
		
		// Message types are matched with contains and in this order, so a type containing both
		// "discReq" and "measReq" goes to discovery handling.
		String messageType = extras.getStringExtra("msgType");
		if(messageType != null) {
			if (messageType.contains("discReq")) {
				// received discovery request. handle it
				handleDiscoveryRequest(extras);
			} else if (messageType.contains("measReq")) {
				// received measurement request. handle it
				handleMeasurementResponse(extras);
			} else if (messageType.contains("capTimeReq")) {
				handleCapTimeRequest(extras);
			}
		}
	}

	/*
	 * CAP google cloud message.
	 */
	private void handleCapTimeRequest(Intent extras) {
		
		// Times with a different refCode are dropped, but the wakeful intent is still released on
		// both paths.
		if(refCode.equals(extras.getStringExtra("refCode"))) {
			sendCapTimeBroadcast(Integer.parseInt(extras.getStringExtra("origOrder")),
        		Integer.parseInt(extras.getStringExtra("diff1")),
        		Integer.parseInt(extras.getStringExtra("diff2")));
		}
		
		finishWakefulIntent(extras);
	}
	
	/*
	 * Handle server returned discovery request.
	 */
	private void handleDiscoveryRequest(Intent discRequest) {
		int origOrder = -1;
		int magnitude;
		int startFreq;
		int endFreq;
		int durationMs;
		int wuLenMs;
		int cdLenMs;
		int backoff;
		Long startMark;
		MeasurementParams profile;
		
		String msgType = discRequest.getStringExtra("msgType");
		
		// The initiatorParams branch makes this device a respondent. It starts a non-initiator
		// session, adopts the sender's refCode and device info, and starts audio as non-initiator.
		if(msgType.contains("initiatorParams")) {
			startMark = System.currentTimeMillis();
			
			// initialize application
        	startSession(false, Integer.parseInt(discRequest.getStringExtra("appType")), null);

			refCode = discRequest.getStringExtra("refCode");
			peerDeviceInfo = discRequest.getStringExtra("deviceInfo");
			// Old respondent entries are cleared so getOrderForDevice sees only this session's
			// peers.
			deviceInfoByOrder.clear();
			
			AudioEngine.getInstance().start(false, appType);
        	
			// new measurement profile
			magnitude = Integer.parseInt(discRequest.getStringExtra("magnitude"));
        	startFreq = Integer.parseInt(discRequest.getStringExtra("startFreq"));
        	endFreq = Integer.parseInt(discRequest.getStringExtra("endFreq"));
	    	durationMs = Integer.parseInt(discRequest.getStringExtra("durationMs"));
	    	wuLenMs = Integer.parseInt(discRequest.getStringExtra("wuLenMs"));
	    	cdLenMs = Integer.parseInt(discRequest.getStringExtra("cdLenMs"));
			
			// The initiator's profile carries order 0 and backoff 0. The start mark was captured
			// before session setup, so it reflects when the request arrived.
			profile = new MeasurementParams(magnitude, startFreq, endFreq, 
	    			durationMs, wuLenMs, cdLenMs, 0, 0);
		    
		    //set measurement profile and start mark
		    AudioEngine.getInstance().setProfile(profile);
		    AudioEngine.getInstance().setStartMark(startMark);
		    
		    // Nothing further waits on this request, so its wake lock is released at once.
		    finishWakefulIntent(discRequest);
		} else if(msgType.contains("respondentParams")) {
			// The respondentParams branch is accepted only for the current refCode. The sender's
			// order becomes this device's order and audio channel.
			if(refCode.equals(discRequest.getStringExtra("refCode"))) {
				// get order from request
				magnitude = Integer.parseInt(discRequest.getStringExtra("magnitude"));
	        	startFreq = Integer.parseInt(discRequest.getStringExtra("startFreq"));
	        	endFreq = Integer.parseInt(discRequest.getStringExtra("endFreq"));
	        	durationMs = Integer.parseInt(discRequest.getStringExtra("durationMs"));
	        	wuLenMs = Integer.parseInt(discRequest.getStringExtra("wuLenMs"));
	        	cdLenMs = Integer.parseInt(discRequest.getStringExtra("cdLenMs"));
        		origOrder = Integer.parseInt(discRequest.getStringExtra("order"));
	        	backoff = Integer.parseInt(discRequest.getStringExtra("backoff"));
		    	
	        	profile = new MeasurementParams(magnitude, startFreq, endFreq, 
		    			durationMs, wuLenMs, cdLenMs, origOrder, backoff);
	        	
			    // addProfile adds to the engine's profiles rather than replacing them.
			    AudioEngine.getInstance().addProfile(profile);
	        	
				order = origOrder;
	    		AudioEngine.getInstance().setChannel(order);
				enterRunningState();
				
	            // Keeps the wake lock for five more seconds after entering the running state, then
	            // releases it through scheduleCommand.
	            scheduleCommand(discRequest, 5000); 
			} else {
	    		// A mismatched code resets the session through reportError before the intent is
	    		// released.
	    		reportError("Error 003");
				finishWakefulIntent(discRequest);
			}
    	}
	}
	
	/*
	 * Receive server returned measurement response.
	 */
	private void handleMeasurementResponse(Intent extras) {
		// A reply with another refCode reports "Error 004", which also resets the session.
		if(refCode.equals(extras.getStringExtra("refCode"))) {
			String result = extras.getStringExtra("result");
			int origOrder = Integer.parseInt(extras.getStringExtra("origOrder"));
			int detOrder = Integer.parseInt(extras.getStringExtra("detOrder"));
			int origCap = Integer.parseInt(extras.getStringExtra("cap"));
			
			MeasurementPair inPair0 = null;
			MeasurementPair inPair1 = null;
			
			// Any result other than "success" leaves both pairs null, and startRequest receives
			// the nulls.
			if(result.equals("success")) {
				//relay received text
				String toneInfo = extras.getStringExtra("txt");
				// Which side keeps the peer's text: CARD always keeps it, AIMFETCH only on the
				// initiator, and LORDEDEX only on the respondent, matching the side that sent it in
				// sendMeasurementRequest.
				if(Screen.values()[appType] == Screen.CARD) {
					remoteText = toneInfo;
				}
				if(initiator && Screen.values()[appType] == Screen.AIMFETCH) {
					remoteText = toneInfo;
				} else if(!initiator && Screen.values()[appType] == Screen.LORDEDEX) {
					remoteText = toneInfo;
				}
				
				MeasurementPair tmpPair;
				
				// Rebuilds each pair from the same "0p00" to "1p5" keys that
				// sendMeasurementRequest wrote. A missing or non-numeric key makes parseInt throw.
				for(int i = 0; i < 2; i++) {
					tmpPair = new MeasurementPair(
								Integer.parseInt(extras.getStringExtra(Integer.toString(i) + "p00")),
								Integer.parseInt(extras.getStringExtra(Integer.toString(i) + "p01")),
								Integer.parseInt(extras.getStringExtra(Integer.toString(i) + "p10")),
								Integer.parseInt(extras.getStringExtra(Integer.toString(i) + "p11")),
								Integer.parseInt(extras.getStringExtra(Integer.toString(i) + "p20")),
								Integer.parseInt(extras.getStringExtra(Integer.toString(i) + "p21")),
								Integer.parseInt(extras.getStringExtra(Integer.toString(i) + "p30")),
								Integer.parseInt(extras.getStringExtra(Integer.toString(i) + "p31")),
								Integer.parseInt(extras.getStringExtra(Integer.toString(i) + "p40")),
								Integer.parseInt(extras.getStringExtra(Integer.toString(i) + "p41")),
								Integer.parseInt(extras.getStringExtra(Integer.toString(i) + "p5"))
			    			);
	    			if(i==0) {
	    				inPair0 = tmpPair;
	    			} else {
	    				inPair1 = tmpPair;
	    			}
	    		}
			}
			
			AudioEngine.getInstance().startRequest(origOrder, detOrder, origCap, inPair0, inPair1);
		} else {
			reportError("Error 004");
		}

		finishWakefulIntent(extras);
	}
	
	/**
	 * Shows a notification with the received text and wakes the screen
	 */
	private void showNotification(String text) {
		
		// Posts a notification with sound, blue light and vibration, opens the screen for five
		// seconds, and tapping the notification opens LordedexActivity with the message.
		Uri uriRingtone = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		// The text is stamped in 12-hour form, for example "hello (received at 03:04:05)".
		String message = text + " (received at "
				+ DateFormat.format("hh:mm:ss", System.currentTimeMillis()).toString() 
				+ ")";
		
		final NotificationManager notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
		
		// The PendingIntent to launch our activity if the user selects this notification
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(this.getPackageName(), "com.lordedex.demo.LordedexActivity"));
		intent.putExtra("n", false);
		intent.putExtra("v", message);
    	// Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent whose extras are
    	// replaced each time. The fixed id 1 passed to notify replaces an earlier notification.
    	final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        
		// build notification      
        Notification noti = new NotificationCompat.Builder(this)    
            	.setSmallIcon(Icons.IconSet.person)   
            	.setSound(uriRingtone)
            	.setLights(Color.BLUE, 500, 500)
            	.setVibrate(new long[] {500, 500, 500, 500, 500, 500, 500, 500, 500})
	            .setStyle(new NotificationCompat.InboxStyle())
	            .setAutoCancel(true)
	            .setContentIntent(pendingIntent)
	            .setContentTitle("LordeDex Message")
	            .setContentText(message)
            	.build();
                 
        // Pass the Notification to the NotificationManager:
        notificationManager.notify(1, noti);

        // The notification alone does not light the screen, so a short screen wake lock is taken.
        acquireWakeLock();
    }
	
	private void registerSensors() {
    	// The rotation vector is preferred. Without it, both accelerometer and magnetometer are
    	// needed, and with neither available nothing is registered and azimuth stays 0.
    	if (rotationSensor != null) {
    	    sensorManager.registerListener(this, rotationSensor,
    	        SensorManager.SENSOR_DELAY_NORMAL);
    	}
    	else if (accelerometer != null && magnetometer != null) {
    	    sensorManager.registerListener(this, accelerometer,
    	        SensorManager.SENSOR_DELAY_NORMAL);
    	    sensorManager.registerListener(this, magnetometer,
    	        SensorManager.SENSOR_DELAY_NORMAL);
    	    // Clearing old readings means a rotation matrix is built only from a fresh
    	    // accelerometer and magnetometer pair of this session.
    	    accelValues = null;
    	    magneticValues = null;
    	}
	    // Resets both values so a reading from a previous session is not sent before a new event
	    // arrives.
	    sensorAccuracy = SensorManager.SENSOR_STATUS_UNRELIABLE;
	    azimuthDegrees = 0;

    }
	
	private void unregisterSensors() {
	    if (rotationSensor != null
	        || (accelerometer != null && magnetometer != null)) {
	      // unregisterListener(this) detaches every sensor this listener holds. It runs under the
	      // same condition as registration.
	      sensorManager.unregisterListener(this);
	    }
	}
	
	private boolean startHotspot() {
		
		// random ssid = "HS-XXXXXXXX"
		String ssid = "HS-" + Integer.toHexString(Long.toString(SystemClock.elapsedRealtimeNanos()/1000).hashCode());
		// The SSID is "HS-" plus the hex of the hash of the current microsecond count as text, at
		// most 8 hex digits. The hotspot starts with a null second argument, and on success the
		// SSID is broadcast with "d" set to 10.
		boolean status = wifiScanner.startHotspot(ssid, null);
		
		if(status) {
			broadcastHotspot(ssid);
		} else {
			FirebaseCrash.report(new Exception("startHotspot: cannot start hotspot!"));
		}
		return status;
	}
	/**************************************************************************************
	 * Device discovery methods 
	 **************************************************************************************/
	public boolean startDiscovery() {
		// Returns false without sending when no Wi-Fi networks are saved yet, and starts a scan
		// instead.
		boolean success = false;
		
		//check if we have WiFi network info
		if(wifiScanner.getSavedNetworks().size()==0) {
			//start wifi scanner to scan networks
			wifiScanner.startScanning();
		} else {
        	// Audio starts as initiator with the normal profile. That profile's fields then go
        	// into the request, so respondents build matching MeasurementParams in
        	// handleDiscoveryRequest.
        	AudioEngine.getInstance().start(true, appType);
        	AudioEngine.getInstance().applyNormalProfile();
        	MeasurementParams profile = AudioEngine.getInstance().getProfile();
        	
        	//send out discovery requests 
			Message discReq = new Message("discReq");
			
			discReq.setProperty("appType", appType);
			discReq.setProperty("deviceInfo", deviceInfo);
			discReq.setProperty("magnitude", profile.magnitude);
	    	discReq.setProperty("startFreq", profile.startFreq);
	    	discReq.setProperty("endFreq", profile.endFreq);
	    	discReq.setProperty("durationMs", profile.durationMs);
	    	discReq.setProperty("wuLenMs", profile.wuLenMs);
	    	discReq.setProperty("cdLenMs", profile.cdLenMs);
	    	
	    	// send all available AP connections
	    	discReq.setProperty("apCnt", wifiScanner.getSavedNetworks().size());
	    	// Each saved SSID goes out as "wifi0", "wifi1" and so on, next to "apCnt". For
	    	// example, two networks give "wifi0" and "wifi1" with apCnt 2.
	    	int idx = 0;
	    	for(String ssid : wifiScanner.getSavedNetworks()) {
	    		discReq.setProperty("wifi" + Integer.toString(idx), ssid);
	    		idx++;
	    	}
	    	
			// The server's answer arrives in measCallback.
			messenger.insertAsync(discReq, measCallback);
			
			success = true;
		}
		
    	return success;
	}
	
	public boolean startP2pDiscovery() {
		boolean success;
		if(offlineMode) {
			// Offline uses plain service discovery. Online starts a session keyed by refCode, and
			// a respondent also passes the order-0 peer id.
			success = wifiDirectScanner.startDiscovery();
		} else {
			success = wifiDirectScanner.startSession(initiator, initiator? null: getDeviceInfoForOrder(0), refCode);
		}
		if(!success) {
			// Failure is reported and returned to the caller.
			FirebaseCrash.report(new Exception("startP2pDiscovery: cannot start P2P service discovery!"));
		}
		return success;
	}
	
	public void stopWifiDirectDiscovery() {
    	wifiDirectScanner.stopDiscovery();
	}
	
	/**
	 * Start sync after Wifi connection. The running state (state 1) is entered before the clock
	 * sync is asked for, so an answer that comes back at once finds the session running.
	 */
	public void startNetworkSync() {
		Long startMark;

		if(!offlineMode) {
			startMark = System.currentTimeMillis();
			
			// Online, both profiles are applied and playback starts with 0 before
			// enterRunningState, which starts playback again with its own role-based value.
			AudioEngine.getInstance().start(initiator, appType);
		
	    	AudioEngine.getInstance().setChannel(order);
			
		    AudioEngine.getInstance().setStartMark(startMark);
		    AudioEngine.getInstance().applyNormalProfile();
		    AudioEngine.getInstance().applyAltProfile();
		    
			AudioEngine.getInstance().startPlayback(0);
		} else {
			// Offline, the Wi-Fi Direct group owner becomes initiator. Over a hotspot this side is
			// always initiator, and the order follows: 0 or 1.
			initiator = useWifiDirect? wifiDirectScanner.isGroupOwner(): true;
			order = initiator? 0: 1;
			
			if(initiator) {
				//create an array from HashMap values
				if(devices.size()>0) {
			    	String[] addresses = devices.values().toArray(new String[devices.size()]);
			    	enterRunningState();
			    	// Only the initiator asks the first peer for clock sync. A respondent falls
			    	// through to enterRunningState and waits for the "30" command handled in
			    	// onPeerCommand.
			    	boolean success = useWifiDirect? wifiDirectScanner.startSync(addresses[0]): wifiScanner.startSync(addresses[0]);
					if(!success) {
						FirebaseCrash.report(new Exception("startNetworkSync: failed"));
					}
					return;
				} else {
		    		// With no peer, the initiator stays out of the running state.
		    		FirebaseCrash.report(new Exception("startNetworkSync: no device connected"));
		    		return;
				}
			}
			
		}
		
		enterRunningState();
	}
    
	public boolean hasDevices() {
		return devices.size() > 0;
	}
	
	public void reportError(String errMsg) {
		
		Intent result;
		// Unity gets a failure message and other screens get a broadcast with "d" set to 21 and
		// the text under "o". Either way the session is reset afterwards.
		if(Screen.values()[appType] == Screen.UNITY) {
			UnityBridge.sendMessage("UNITY_CONNECT_FAILED");
		} else {
			result = new Intent("a");
			result.putExtra("d", 21);
			result.putExtra("n", initiator);
			result.putExtra("o", errMsg);
			LocalBroadcastManager.getInstance(this)
				.sendBroadcast(result);
		}
		
		resetSession();
	}
	
	/**
	 * Release wake lock (client side)
	 *
	 * @param intent the intent that was delivered with a wake lock
	 */
	public void finishWakefulIntent(Intent intent) {
		WakefulReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Handle success/error of register.
	 */
	ResponseCallback<Message> regCallback = new ResponseCallback<Message>() {
		@Override
		public void onSuccess(Message result) {
	    	// The CREATE, UPDATE and DELETE entries are read but change nothing. Any success ends
	    	// by saving the Wi-Fi networks.
	    	Map<String, Object> data = result.getProperties();
	    	String success = (String)data.get("CREATE");
	    	if(success != null) {
	    		
	    	}
	    	
	    	success = (String)data.get("UPDATE");
	    	if(success != null) {
	    		
	    	}
	    	
	    	success = (String)data.get("DELETE");
	    	if(success != null) {
	    		
	    	}
	    	
	    	wifiScanner.saveSavedNetworks();		
		}

		@Override
		public void onError(IOException error) {
			logError(error);
		}
	};
	
	ResponseCallback<Message> measCallback = new ResponseCallback<Message> () {
		@Override
		public void onSuccess(Message result) {
			Map<String, Object> data = result.getProperties();
			// The server returns the number of respondents under "size" as a BigDecimal. Zero
			// triggers a new Wi-Fi scan and "Error 005".
			int apCnt = ((BigDecimal)data.get("size")).intValue();
			
			if(apCnt==0) {
				wifiScanner.startScanning();
				reportError("Error 005");
			} else {  //continue
				String strTemp = (String)data.get("refCode");
				
				// From here on, this device's refCode is the server's code, so later measurement
				// and capture-time messages match it.
				refCode = strTemp;
				
				Long startMark = System.currentTimeMillis();
				
				//update measurement profile locally
				AudioEngine.getInstance().setStartMark(startMark);
				
				// new measurement profile
				peerDeviceInfo = null;
				// Earlier peers are dropped before the new list is read.
				deviceInfoByOrder.clear();
				
				// Reads at most 8 respondents by index suffix: apCnt 3 reads suffixes 0 to 2, and
				// apCnt 10 still reads only 0 to 7.
				for(int i = 0; i < Math.min(apCnt, 8); i++) {
						
					Map<String, Object> params = result.getProperties();
					
					MeasurementParams profile = new MeasurementParams(
						Integer.valueOf((String)params.get("magnitude" + Integer.toString(i))), 
	    				Integer.valueOf((String)params.get("startFreq" + Integer.toString(i))), 
	    				Integer.valueOf((String)params.get("endFreq" + Integer.toString(i))), 
	    				Integer.valueOf((String)params.get("durationMs" + Integer.toString(i))), 
	    				Integer.valueOf((String)params.get("wuLenMs" + Integer.toString(i))), 
	    				Integer.valueOf((String)params.get("cdLenMs" + Integer.toString(i))),
	    				Integer.valueOf((String)params.get("order" + Integer.toString(i))), 
	    				Integer.valueOf((String)params.get("backoff" + Integer.toString(i))));
					
					AudioEngine.getInstance().addProfile(profile);
					
					// Each respondent's info is stored under its server-assigned order, which
					// getOrderForDevice and getDeviceInfoForOrder use later.
					deviceInfoByOrder.put(Integer.valueOf((String)params.get("order" + Integer.toString(i))), (String)params.get("deviceInfo" + Integer.toString(i)));
				}
				
				enterRunningState();
			}
		}

		@Override
		public void onError(IOException error) {
			logError(error);
			// A failed discovery request ends the session through reportError.
			reportError("Error 006");
		}
	};
	
	ResponseCallback<Message> capCallback = new ResponseCallback<Message> () {
		@Override
		public void onSuccess(Message result) {

		}

		@Override
		public void onError(IOException error) {
			logError(error);
			// A failed measurement upload also resets the session.
			reportError("Error 007");
		}
	};
	
	ResponseCallback<Message> sendCallback = new ResponseCallback<Message> () {
		@Override
		public void onSuccess(Message result) {

		}

		@Override
		public void onError(IOException error) {
			logError(error);
		}
	};
	
	private void logError(IOException error) {
		// errors are not logged
	}
	
	public void scheduleCommand(final Intent commandToSchedule, final int timeoutMs) {
		// new Handler() binds to the calling thread's Looper. On the service's main thread, the
		// release runs there after timeoutMs.
		final Handler handler = new Handler();
		
		handler.postDelayed(new Runnable() {
    		@Override
    		public void run() {
    			finishWakefulIntent(commandToSchedule);
            }
		}, timeoutMs);
	}
	
	public void enterRunningState() {
		Intent result;
		
		result = new Intent("a");
    	// Broadcast with "d" set to 23, carrying the role and app type. It is sent before state
    	// changes.
    	result.putExtra("d", 23);
    	result.putExtra("n", initiator);
    	result.putExtra("i", appType);
		LocalBroadcastManager.getInstance(this)
			.sendBroadcast(result);
		
		// State 1 is what lets broadcastSessionState and broadcastSessionStateFor launch the
		// screen.
		state = 1;
		
		Screen app = Screen.values()[appType];
    	if(app == Screen.CARD) {
    		cardSession = true;
    	} else {
    		cardSession = false;
    	}
		
		if(!offlineMode) {
			if(initiator) {
				// Online, the initiator starts playback with 100 and the respondent with 0.
				AudioEngine.getInstance().startPlayback(100);
			} else {
				AudioEngine.getInstance().startPlayback(0);
			}
			
			// Online AIMPAIR, SIDA and CARD sessions also open the P2P link alongside the audio.
			if(app == Screen.AIMPAIR || app == Screen.SIDA || app == Screen.CARD) {
				startP2pDiscovery();
			}
		}
	}
	
	public void sendUnityFlag(boolean unitySession) {
		Intent result = new Intent("a");
		// Sends a broadcast with "d" set to 27 and the flag under "u". sendAckFlag uses 28 and the
		// same key.
		result.putExtra("d", 27);
		result.putExtra("u", unitySession);
		LocalBroadcastManager.getInstance(this)
			.sendBroadcast(result);
	}
	
	public void sendAckFlag(boolean sendAck) {
		Intent result = new Intent("a");
		result.putExtra("d", 28);
		result.putExtra("u", sendAck);
		LocalBroadcastManager.getInstance(this)
			.sendBroadcast(result);
	}
	
	public void sendUnityReady() {
		Intent result = new Intent("a");
		result.putExtra("d", 31);
		LocalBroadcastManager.getInstance(this)
			.sendBroadcast(result);
		
		// Registrations held back by onAddressesReceived before ready are sent now, once only.
		if(pendingSync) {
			//flush pending message
			registerPeers(pendingDevices);
			pendingSync = false;
		}
	}
	
	public void resetSession() {
		// Idle is set first. Audio is shut down only if it was started, sensors are released only
		// for CARD, and only the transport in use is stopped.
		state = 3;
		
    	if(AudioEngine.getInstance().isStarted()) {
			AudioEngine.getInstance().shutdown();
    	}
    	
    	if(appType==Screen.CARD.getCode()) {
    		unregisterSensors();
    	}
    	
    	if(useWifiDirect) {
    		wifiDirectScanner.stop();
    	} else {
    		wifiScanner.stop();
    	}
	}
	
	public void setUseWifiDirect(boolean useWifiDirect) {
		this.useWifiDirect = useWifiDirect;
		// Switching stops the other transport, then starts P2P discovery or a new hotspot for the
		// chosen one.
		if(this.useWifiDirect) {
			wifiScanner.stop();
			startP2pDiscovery();
		} else {
			wifiDirectScanner.stop();
			startHotspot();
		}
	}
	
	public void broadcastHotspot(String ssid) {
		Intent result = new Intent("a");
		result.putExtra("d", 10);
    	result.putExtra("b", ssid);
		LocalBroadcastManager.getInstance(this)
			.sendBroadcast(result);
	}
	
	@Override
	public void onPeerEvent(int eventCode, String value1, String value2) {
		Intent intent = new Intent("a");
		// Relays the peer event code and both values unchanged, with "d" set to 17.
		intent.putExtra("d", 17);
		intent.putExtra("ac", eventCode);
		intent.putExtra("ad", value1);
		intent.putExtra("ae", value2);
		LocalBroadcastManager.getInstance(this)
			.sendBroadcast(intent);
	}
	
	@Override
	public void onSyncReady(long delay, String peer) {
		// Time is in microseconds of elapsed realtime. The refCode becomes the hash of that
		// number's text, and the sync command carries the agreed start time. For example, now
		// 5000000 and delay 200000 send "30:t=5200000:refCode=<hash>".
		long now = SystemClock.elapsedRealtimeNanos() / 1000;
		// The initiator takes the same path as the respondent with its current time, passing
		// rightPlayFirst as true.
		broadcastSessionState(now, true);
		refCode = Integer.toString(Long.toString(now).hashCode());
		String syncCmd = Integer.toString(30) + ":t=" + Long.toString(now + delay);
		sendCommandToPeer(syncCmd + ":refCode=" + refCode, true);
	}
	
	@Override
	public void onDeviceIdReceived(String deviceId) {
		// The id is written to preferences, with a synchronous commit, only when it changes.
		// deviceInfo is rebuilt in the same three-part form as loadDeviceInfo.
		if(this.deviceId == null || !this.deviceId.equals(deviceId)) {
			this.deviceId = deviceId;
			SharedPreferences.Editor editor = getSharedPreferences("LORDEDEX_SHARED_PREFS", Context.MODE_PRIVATE).edit();
			editor.putString("d", this.deviceId);
			editor.commit();
			setDeviceInfo(Build.MANUFACTURER + ";" + Build.MODEL + ";" + this.deviceId);
		}
	}
	
	@Override
	public void onPeerStatus(String fileName, int percent) {
		Intent intent = new Intent("a");
		// File progress is broadcast with "d" set to 18, the file under "c" and the percentage
		// under "v".
		intent.putExtra("d", 18);
		intent.putExtra("c", fileName);
		intent.putExtra("v", percent);
		LocalBroadcastManager.getInstance(this)
			.sendBroadcast(intent);
	}
	
	@Override
	public void onPeerServiceFound(String deviceID, String deviceInfo) {
		if(!offlineMode) {
		}
		// The found service is broadcast with "d" set to 13 in both modes.
		broadcastPeerServiceFound(deviceID, deviceInfo);
	}
	
	public void broadcastPeerServiceFound(String deviceID, String deviceInfo) {
		Intent intent = new Intent("a");
		intent.putExtra("d", 13);
    	intent.putExtra("b", deviceID);
    	intent.putExtra("b2", deviceInfo);
		LocalBroadcastManager.getInstance(this)
			.sendBroadcast(intent);
	}
	
	@Override
	public void onFileReceived(String fileName, String host) {
		Intent intent = new Intent("a");
		// Only the file name goes out, with "d" set to 14. The host is not forwarded.
		intent.putExtra("d", 14);
    	intent.putExtra("c", fileName);
		LocalBroadcastManager.getInstance(this)
		.sendBroadcast(intent);
	}
	
	/**
	 * In offline mode any peer starts network sync at once. With none, Wi-Fi Direct discovery
	 * restarts only while the session is still starting (state 0). The map is stored first, so
	 * startNetworkSync already reads the new list.
	 */
	@Override
	public void onDevicesChanged(Map<String, String> peers) {
		devices = peers;
		if(offlineMode) {
			if(peers.size() > 0) {
				if(useWifiDirect) {
					stopWifiDirectDiscovery();
				}
				Intent intent = new Intent("a");
				intent.putExtra("d", 11);
				LocalBroadcastManager.getInstance(this)
					.sendBroadcast(intent);
				startNetworkSync();
			} else if(useWifiDirect && state == 0) {
				startP2pDiscovery();
			} else if(Screen.values()[appType] == Screen.UNITY) {
				UnityBridge.sendMessage("UNITY_DISCONNECT_COMPLETE");
			} else {
				Intent intent = new Intent("a");
				intent.putExtra("d", 12);
				LocalBroadcastManager.getInstance(this)
					.sendBroadcast(intent);
			}
		} else if(peers.size() > 0) {
			// Online, the broadcast with "d" set to 11 also lists each peer's session order as
			// "g0", "g1" and so on, with -1 for a peer that has no known order, and the count goes
			// under "f".
			Intent intent = new Intent("a");
			intent.putExtra("d", 11);
			intent.putExtra("f", peers.size());
			int idx = 0;
			for(String peerId : peers.keySet()) {
				intent.putExtra("g" + idx, getOrderForDevice(peerId));
				idx++;
			}
			LocalBroadcastManager.getInstance(this)
				.sendBroadcast(intent);
		} else {
			Intent intent = new Intent("a");
			intent.putExtra("d", 12);
			LocalBroadcastManager.getInstance(this)
				.sendBroadcast(intent);
		}
	}
	
	@Override
	public void onPeerCommand(String cmd, String host) {
		
		// Any command whose text begins with "30" is the sync command from onSyncReady. Only a
		// respondent applies its refCode and start time, and an initiator ignores it.
		if(cmd.startsWith(Integer.toString(30))) {
			if(!initiator) {
				String[] tokens = cmd.split(":");
				refCode = findParamValue(tokens, "refCode");
				broadcastSessionState(Long.parseLong(findParamValue(tokens, "t")), true);
			}
		} else {
			// Every other command goes to Unity or is broadcast with "d" set to 15.
			if(Screen.values()[appType] == Screen.UNITY) {
				UnityBridge.sendMessage(cmd);
			} else {
				Intent intent = new Intent("a");
				intent.putExtra("d", 15);
				intent.putExtra("a", cmd);
				LocalBroadcastManager.getInstance(this)
					.sendBroadcast(intent);
			}
		}
	}
	
	@Override
	public void onAddressesReceived(Map<String, ArrayList<String>> devices) {
		if(!offlineMode) {
			// Before markReady, the addresses are kept for sendUnityReady to register. In offline
			// mode they are ignored.
			if(ready) {
				registerPeers(devices);
				pendingSync = false;
			} else {
				pendingDevices = devices;
				pendingSync = true;
			}
		}
	}

	@Override
	public void onStateChanged(boolean enabled) {
	}
	
	public void broadcastSessionState(long time, boolean rightPlayFirst) {
		// The launch runs first, so the state check below sees its result. For example, state 1
		// with CAMERA launches, sets state 2 and broadcasts "m" true. A screen with no case here
		// stays at 1, so with rightPlayFirst it broadcasts "m" false and resets.
		if(state == 1 ||
			(state == 2 && cardSession)) {
			launchActivityForApp(time);
		}
		
		Intent intentBroadcast = new Intent("a");
		intentBroadcast.putExtra("d", 24);
		intentBroadcast.putExtra("n", initiator);
		// Broadcast with "d" set to 24: "m" true means a screen was launched. "m" false is sent
		// only when rightPlayFirst is true and is followed by a reset, and otherwise nothing is
		// sent.
		if(state == 2) {
			intentBroadcast.putExtra("m", true);
			LocalBroadcastManager.getInstance(this)
				.sendBroadcast(intentBroadcast);
		} else if(rightPlayFirst) {
			intentBroadcast.putExtra("m", false);
			LocalBroadcastManager.getInstance(this)
				.sendBroadcast(intentBroadcast);
			
			resetSession();
		}
	}
	
	public void broadcastSessionStateFor(SequenceTable.SequenceItem item, boolean rightPlayFirst) {
		// This is the same flow as broadcastSessionState, driven by a sequence item. For example,
		// a LORDEDEX initiator with an unusable item and rightPlayFirst launches with "p" -1,
		// leaves state at 1, then broadcasts "m" false and resets.
		if(state == 1 ||
			(state == 2 && cardSession)) {
			launchAppActivity(item, rightPlayFirst);
		}
		
		Intent intentBroadcast = new Intent("a");
		intentBroadcast.putExtra("d", 24);
		intentBroadcast.putExtra("n", initiator);
		if(state == 2) {
			intentBroadcast.putExtra("m", true);
			LocalBroadcastManager.getInstance(this)
				.sendBroadcast(intentBroadcast);
		} else if(rightPlayFirst) {
			intentBroadcast.putExtra("m", false);
			LocalBroadcastManager.getInstance(this)
				.sendBroadcast(intentBroadcast);
			
			resetSession();
		}
	}
	
	private void launchActivityForApp(long startTime) {
		Screen app = Screen.values()[appType];
		
    	Intent intent;
		
		// A start time of -1 launches nothing and leaves state unchanged.
		if(startTime!=-1) {
			switch(app) {
			//////////////// CAMERA   ///////////////////////////////
			case CAMERA:   
				state = 2;
				
				intent = new Intent();
				intent.setComponent(new ComponentName(this.getPackageName(), "com.lordedex.demo.CameraActivity"));
				intent.putExtra("n", initiator);
				intent.putExtra("w0", startTime);
				// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context.
				// Each case sets state 2 before launching and passes the start time as "w0".
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			    break;
			    
			//////////////// CAMCORDER  ////////////////////////////
			case CAMCORDER:   
				state = 2;
				
				intent = new Intent();
				intent.setComponent(new ComponentName(this.getPackageName(), "com.lordedex.demo.CamcorderActivity"));
				intent.putExtra("n", initiator);
				intent.putExtra("w0", startTime);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			    break;

			///////////////////// PONG   ///////////////////////////
			case PONG:   
				state = 2;
				
				intent = new Intent();
				intent.setComponent(new ComponentName(this.getPackageName(), "com.lordedex.demo.pong.PongActivity"));
				intent.putExtra("n", initiator);
				intent.putExtra("w0", startTime);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			    break;
				
			//////////////// UNITY   //////////////////////////////////////////
			case UNITY:   
				state = 2;
				
		    	// send trigger to UnityPlayer
				String initStr = "UNITY_CONNECT_COMPLETE:" + Integer.toString(initiator?1:0) + ":" + Long.toString(startTime);
				// Unity gets "UNITY_CONNECT_COMPLETE:<1 or 0>:<time>": an initiator starting at
				// 5200000 sends "UNITY_CONNECT_COMPLETE:1:5200000".
				UnityBridge.sendMessage(initStr);
			    break;
			    
			default:
				break;
			}
		}
	}
	
	private void launchAppActivity(SequenceTable.SequenceItem item, boolean rightPlayFirst) {
		Screen app = Screen.values()[appType];
		
    	Intent intent;
		
    	int toneInfo;
    	
		// Every case reads its values from the item. Cases that check isValid launch only for a
		// valid item, while AIMPAIR, LORDEDEX and AIMFETCH may launch with -1 when rightPlayFirst
		// is set.
		switch(app) {
		//////////////// SIDA   //////////////////////////////////////////
			case SIDA:   
				if(item.isValid()) {
					state = 2;
					
					int gain = item.getToId();
					int rev = item.getBestWeight();
					
					intent = new Intent();
					intent.setComponent(new ComponentName(this.getPackageName(), "com.lordedex.demo.sida.SidaActivity"));
					intent.putExtra("n", initiator);
					//update these values for the following activity
					intent.putExtra("p", gain);
					intent.putExtra("r", rev);
					// The record position is computed from the same gain and rev passed as "p" and
					// "r".
					intent.putExtra("w0", AudioEngine.getInstance().getRecordPosition(gain, rev));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			    break;

			//////////////// CARD   //////////////////////////////////////////
			case CARD:   
				if(item.isValid()) {
					state = 2;
					
					int gain = item.getToId();
					int rev = item.getBestWeight();
					int freqShift = item.getBestSpan();
					
					intent = new Intent();
					intent.setComponent(new ComponentName(this.getPackageName(), "com.lordedex.demo.card.CardActivity"));
					intent.putExtra("n", initiator);
					//update these values for the following activity
					intent.putExtra("r", rev);
					intent.putExtra("w0", AudioEngine.getInstance().getRecordPosition(gain, rev));
					// CARD also sends the delay, this device's order, the frequency span and the
					// peer's text, so the card screen can place the other device.
					intent.putExtra("w1", AudioEngine.getInstance().getDelay(gain, rev));
					intent.putExtra("x0", order);
					intent.putExtra("x1", gain);
					intent.putExtra("y", freqShift);
					intent.putExtra("v", remoteText);
					// SINGLE_TOP means a relaunch while CardActivity is on top reuses it. Together
					// with cardSession, this allows repeated updates in state 2.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				}
			    break;
			    
			//////////////// AIMPAIR   //////////////////////////////////////////
			case AIMPAIR:   
				{
					// AIMPAIR requires isUsableBoth, a stricter test than the isUsable used by
					// LORDEDEX and AIMFETCH.
					boolean success = item.isUsableBoth();
					if(success||rightPlayFirst) {
						// On failure the screen is still opened, with -1 and "q" false, but state
						// stays at 1.
						toneInfo = success?item.getToId():-1;
						
						if(success) {
							state = 2;
						}
						
						intent = new Intent();
						intent.setComponent(new ComponentName(this.getPackageName(), "com.lordedex.demo.AimpairActivity"));
						intent.putExtra("n", initiator);
						//update these values for the following activity
						intent.putExtra("p", toneInfo);
						intent.putExtra("q", success);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				}
				break;
			 
			//////////////// TEST_AUDIOPLAYER //////////////////////////////////////////
			case AUDIO_PLAYER:
				if(item.isValid()) {
					state = 2;
					
					int gain = item.getToId();
					int rev = item.getBestWeight();
					
					intent = new Intent();
					intent.setComponent(new ComponentName(this.getPackageName(), "com.lordedex.demo.AudioPlayerActivity"));
					intent.putExtra("n", initiator);
					intent.putExtra("p", gain);
					intent.putExtra("r", rev);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
				break;
			  
			//////////////// TEST_MEDIAPLAYER //////////////////////////////////////////
			case MEDIA_PLAYER:
				if(item.isValid()) {
					state = 2;
					
					int gain = item.getToId();
					int rev = item.getBestWeight();
				
					intent = new Intent();
					intent.setComponent(new ComponentName(this.getPackageName(), "com.lordedex.demo.MediaPlayerActivity"));
					intent.putExtra("n", initiator);
					intent.putExtra("p", gain);
					intent.putExtra("r", rev);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
				break;
			  
			//////////////// TEST_RECORDER //////////////////////////////////////////
			case RECORDER:
				if(item.isValid()) {
					state = 2;
					
					int gain = item.getToId();
					int rev = item.getBestWeight();
					
					intent = new Intent();
					intent.setComponent(new ComponentName(this.getPackageName(), "com.lordedex.demo.RecorderActivity"));
					intent.putExtra("n", initiator);
					intent.putExtra("p", gain);
					intent.putExtra("r", rev);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
				break;
			  
			//////////////// LORDEDEX  ////////////////////////////
			case LORDEDEX:
				if(initiator) {
					boolean success = item.isUsable();
					if(success||rightPlayFirst) {
						toneInfo = success?item.getToId():-1;
						
						if(success) {
							state = 2;
						}
						
						intent = new Intent();
						intent.setComponent(new ComponentName(this.getPackageName(), "com.lordedex.demo.LordedexActivity"));
						intent.putExtra("n", true);
						//update these values for the following activity
						intent.putExtra("p", toneInfo);
						intent.putExtra("q", success);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				} else {
					// A respondent with LORDEDEX only shows the received text; when none has
					// arrived yet it leaves the session running.
					if(!remoteText.equals("")) {
						// resetSession sets state back to 3 right after the 2 written here, so the
						// caller's later check takes the rightPlayFirst branch.
						showNotification(remoteText);
						//exit app after done receiving text
						state = 2;
						resetSession();
					}
				}
				break;
				
			//////////////// AIMFETCH ////////////////////////////
			case AIMFETCH:
				// An AIMFETCH respondent opens no screen. Its part ends with sending the stored
				// code.
				if(initiator) {
					boolean success = item.isUsable();
					
					if(success||rightPlayFirst) {
						toneInfo = success?item.getToId():-1;
						
						if(success) {
							state = 2;
						}
						
						intent = new Intent();
						intent.setComponent(new ComponentName(this.getPackageName(), "com.lordedex.demo.AimfetchActivity"));
						intent.putExtra("n", true);
						//update these values for the following activity
						intent.putExtra("p", toneInfo);
						intent.putExtra("q", success);
						intent.putExtra("v", remoteText);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				}
				break;
				
			default:
				break;
		}
	}
	
	public boolean startSession(boolean isInitiator, int appId, String sharedCode) {
		// Marks the session as starting, which lets onDevicesChanged restart P2P discovery while
		// no peer is found.
		state = 0;
		
		// set configuration up front
        this.setAppType(appId);
        
        boolean result;
        
    	// Offline, the role is not set here. startNetworkSync decides it later from group
    	// ownership.
    	if(offlineMode) {
    		result = startP2pDiscovery();
    	} else {
    		this.initiator = isInitiator;
    		
    		// CARD needs accelerometer + compass to get direction
    		if(appType==Screen.CARD.getCode()) {
        		// Only an online CARD session needs the sensors, since its measurement text
        		// carries accuracy and azimuth.
        		registerSensors();
        	}
    		
    		if(initiator) {
    			// The online initiator takes order 0. Only LORDEDEX keeps the passed shared code,
    			// which sendMeasurementRequest sends when p5 clears the threshold.
    			order = 0;
    			
    			if(appType==Screen.LORDEDEX.getCode()) {
    				this.sharedCode = sharedCode;
    			}
    			
                result = startDiscovery();
    		} else {
    			if(appType==Screen.AIMFETCH.getCode()) {
    				SharedPreferences prefs = this.getSharedPreferences("LORDEDEX_SHARED_PREFS", Context.MODE_PRIVATE);	
    		    	if(null != prefs) {
    		    		this.sharedCode = prefs.getString("c", "");
    		    	}
    			}
    			// The online respondent reports success without network work and waits for the
    			// server's discovery request in handleDiscoveryRequest.
    			result = true;
    		}
    	}
    	
    	return result;
	}
	
    /*
     * utility methods
     */
	private void acquireWakeLock() {
		// acquire wake lock that turns the screen on
		final PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP with a bright screen lock turns the display on. Each call makes
		// its own lock, so overlapping calls each release only their own.
		final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "lordedexWakeLock");
		wakeLock.acquire();
		
		// release the lock after five seconds
		Thread thread = new Thread() {
        	@Override
        	public void run() {
        		try {
        			sleep(5000);
        			// The release runs on a separate thread after five seconds. If that thread is
        			// interrupted, the lock is not released there.
        			wakeLock.release();
        		} catch(InterruptedException ex) {
        			ex.printStackTrace();
        		}
        	}
        };
        thread.start();
	}
	
	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
		// Only the rotation vector's accuracy is taken here. In fallback mode the accuracy comes
		// from magnetometer events in onSensorChanged.
		if(sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
			sensorAccuracy = accuracy;
		}
	}

	@Override
	public final void onSensorChanged(SensorEvent event) {
		// without a rotation vector sensor, the rotation
	    // matrix is built from raw accelerometer and magnetometer data
	    float[] rotationMatrix = new float[9];
	    float[] I = new float[9];

	    boolean gotRotation = false;
	    
	    // The rotation vector gives a matrix from one event. The fallback needs the latest
	    // accelerometer and magnetometer readings together.
	    if(event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
		    // use at most 4 elements of the rotation vector
		 	if (event.values.length > 4) {
		 		float[] truncatedRotationVector = new float[4];
		 	    System.arraycopy(event.values, 0, truncatedRotationVector, 0, 4);
		 	    SensorManager.getRotationMatrixFromVector(rotationMatrix, truncatedRotationVector);
		 	} else {
		 		SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
		 	}
		 	
		 	gotRotation = true;
	    } else {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			    // copy new accelerometer data into our old array; we don't
			    // want it to be overwritten by the new magnetometer data
			    accelValues = event.values.clone();
			}
			else {
				if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
					magneticValues = event.values.clone();
					// In fallback mode the magnetometer's accuracy stands in for the heading
					// accuracy.
					sensorAccuracy = event.accuracy;
				}
			}
			
		    // try once here to get a proper rotation matrix reading
		    if (accelValues != null && magneticValues != null) {
		    	// getRotationMatrix returns false when it cannot produce a matrix, and the azimuth
		    	// then keeps its previous value.
		    	if (SensorManager.getRotationMatrix(rotationMatrix, I,
					accelValues, magneticValues)) {
					gotRotation = true;
			    }
			}
	    }
	    
	    if (gotRotation) {
	    	// get the azimuth value (orientation[0]) in degrees
	    	float[] orientation = new float[3];
	    	// orientation[0] is in radians from -π to π. Converting to degrees, rounding, adding
	    	// 360 and taking the remainder mod 360 gives 0 to 359: -90° becomes 270, 180° stays
	    	// 180, and 359.6° rounds to 360 and wraps to 0.
	    	SensorManager.getOrientation(rotationMatrix, orientation);
	    	// values are in radians
	    	int newAzimuth = (Math.round((float) Math.toDegrees(orientation[0])) + 360) % 360;
	    	
	    	azimuthDegrees = newAzimuth;
	    }
	}
}
