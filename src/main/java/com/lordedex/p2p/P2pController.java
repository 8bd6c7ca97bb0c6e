/*
 * Runs Wi-Fi Direct sessions from a single shared instance. start sets up the system
 * WifiP2pManager, a channel and a broadcast receiver, and gives the channel to either
 * PeerDiscoverer or ServiceAdvertiser depending on useDnsSd. Discovered devices pass through
 * onPeersAvailable or the DNS-SD listener into onPeerDiscovered, which filters them, records them
 * in peerList and may ask the framework to connect. The group and connection callbacks then start
 * the ControlFacade transport as owner or client. Transport callbacks keep connectedPeers,
 * peerList and transfer progress current and report changes to the context as an AppEventListener.
 * start must run before most other methods, because manager, channel, context and transport are
 * set only there.
 */
package com.lordedex.p2p;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.widget.Toast;

import com.lordedex.net.ControlFacade;
import com.lordedex.net.FileInfo;
import com.lordedex.net.NetUtils;
import com.lordedex.net.StatusListener;
import com.lordedex.service.AppEventListener;
import com.google.firebase.crash.FirebaseCrash;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class P2pController
implements WifiP2pManager.ChannelListener,
	       WifiP2pManager.PeerListListener,
           WifiP2pManager.GroupInfoListener,
           WifiP2pManager.ConnectionInfoListener,
           StatusListener, P2pCallback {
	/**
	 * Created eagerly; with the private constructor, getInstance is the only way to reach it.
	 */
	private static P2pController instance = new P2pController();

	/**
	 * Must implement AppEventListener, since every notification casts it to that type.
	 */
	private Context context;
	private WifiP2pManager.Channel channel = null;
	private WifiP2pManager manager = null;

	// channel indicates if local device is ready to create a group
	private boolean channelReady = false;

	/**
	 * Fixed in start; it picks which discovery helper gets the manager and channel, and every
	 * later branch on it must agree with that choice.
	 */
	private boolean useDnsSd = false;
	
	/**
	 * Set through setRole; isClient compares it against 2.
	 */
	private int role;
	
	private WifiP2pDevice thisDevice = null;
	
	private ControlFacade transport = null;
	
	// from activity
	private boolean groupOwnerWanted;
	private boolean clientMode;
	/**
	 * On the client side of clientMode this is replaced by the group owner's device address, and
	 * it keys the connectedPeers entry made there.
	 */
	private String peerAddress;
		
	private BroadcastReceiver receiver = null;
	
	private String prefix = "[Phone]";
	/**
	 * Device name without the prefix this class adds; captured once from the first setThisDevice.
	 */
	private String deviceBaseName = null;
	/**
	 * Last prefixed name sent for renaming; the rename failure handler reads it to decide whether
	 * to retry.
	 */
	private String fullDeviceName = null;

	/**
	 * Last non-null group; it supplies the owner's device and the old client list that
	 * onGroupInfoAvailable compares against.
	 */
	private WifiP2pGroup currentGroup = null;
	private WifiP2pInfo connectionInfo = null;
	private WifiP2pConfig groupConfig;
	
	/**
	 * Maps a peer's device address to its host IP; passed whole to onDevicesChanged after each
	 * change.
	 */
	private Map<String, String> connectedPeers = new HashMap<> ();
	private ArrayList<PeerInfo> peerList = new ArrayList<> ();
	
	/**
	 * Device addresses that a non-clientMode session connects to when discovery reports them
	 * available.
	 */
	ArrayList<String> pendingPeers = new ArrayList<> ();

	private P2pController() {
		
	}
	
	public static P2pController getInstance() {
		return instance;
	}

	/**
	 * create a p2p {@link WifiP2pManager.Channel} with {@link WifiP2pManager} and {@link Context}
	 */
	public WifiP2pManager.Channel createChannel(Context context, 
								        Looper looper,
								        WifiP2pManager.ChannelListener listener) {
		// Also used by onChannelDisconnected to rebuild a lost channel with the same looper and
		// listener.
		return manager.initialize (context, looper, listener);
	}

	WifiP2pManager.ActionListener noopListener = new WifiP2pManager.ActionListener() {
		@Override
		public void onSuccess () {
		}

		@Override
		public void onFailure (int reasonCode) {
		}
	};

	/**
	 * connect to the peer specified by config
	 * @param config
	 */
	public void connectGroup (WifiP2pConfig config) {
		// Only a device whose stored groupConfig has intent 15 issues the connect; with intent 0
		// it waits for the peer to connect to it. Both callers in onPeerDiscovered pass
		// groupConfig itself, so groupConfig must already be built by resetConfig or
		// createGroupConfig.
		if (groupConfig.groupOwnerIntent == 15) {
			manager.connect (channel, config, connectListener);
		}
	}

	@Override
	public void requestPeers () {
		// The framework answers through onPeersAvailable.
		manager.requestPeers (channel, this);
	}

	/**
	 * set this device
	 * @param thisDevice
	 */
	@Override
	public void setThisDevice (WifiP2pDevice thisDevice) {
		this.thisDevice = thisDevice;
		
		// Only the first report sets the base name, so later reports of an already prefixed name
		// do not stack prefixes.
		if (deviceBaseName == null) {
			deviceBaseName = thisDevice.deviceName;
			// Collapses a doubled prefix, e.g. "[Phone][Phone]Pixel" or "[Phone] [Phone]Pixel"
			// becomes "[Phone]Pixel".
			deviceBaseName = deviceBaseName.replace (prefix+prefix, prefix);
			deviceBaseName = deviceBaseName.replace (prefix+" "+prefix, prefix);
			updateDeviceName ();
		}

		((AppEventListener) context).onDeviceIdReceived (this.thisDevice.deviceAddress);
	}
	
	public void updateDeviceName () {
		// Fallback for a call before any device report, such as startDiscovery before
		// setThisDevice.
		if (deviceBaseName == null) {
			deviceBaseName = "Camarada";
		}

		// Base "Pixel" is applied as "[Phone] Pixel"; a base already starting with "[Phone]"
		// applies nothing and leaves fullDeviceName as it was.
		if (!deviceBaseName.startsWith (prefix)) {
			fullDeviceName = prefix + " " + deviceBaseName;
			applyDeviceName (fullDeviceName);
		}
	}
	
	/**
	 * Renames the local device through the hidden setDeviceName method, invoked by reflection
	 */
	public void applyDeviceName (final String newDeviceName) {
		try {
			Method setDeviceName;
			// setDeviceName is looked up at runtime; if the lookup or the invoke throws, the catch
			// below only prints the trace and the name stays unchanged.
			setDeviceName = manager.getClass ().getMethod (
							    "setDeviceName",
							    new Class[] { WifiP2pManager.Channel.class,
							    		      String.class,
							    		      WifiP2pManager.ActionListener.class });

			setDeviceName.invoke (manager,
								  channel,
								  newDeviceName,
								  new WifiP2pManager.ActionListener () {
									@Override
									public void onSuccess () {
									}

									@Override
									public void onFailure (int reason) {
										// Reports to crash reporting when no prefixed name was
										// ever built.
										if (fullDeviceName == null) {
											Exception e = new Exception ("setLocalDeviceName: failure, newDeviceName is null!");
											FirebaseCrash.report (e);
										} else if (fullDeviceName.equals (prefix + " " + deviceBaseName)) {
											// retry without the space after the prefix
											fullDeviceName = prefix + deviceBaseName;
											// "[Phone] Pixel" failing is retried as
											// "[Phone]Pixel"; if that also fails, fullDeviceName
											// no longer equals the spaced form, so the retries
											// stop.
											applyDeviceName (fullDeviceName);
										}
									}
								});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Puts back the captured base name; does nothing while no device has been reported.
	 */
	public void restoreDeviceName () {
		if (deviceBaseName != null) {
			applyDeviceName (deviceBaseName);
		}
	}

	public boolean startSync (String host) {
		// Returns true without checking anything from the transport.
		transport.startSync (host);
		return true;
	}

	public boolean sendCommand (String cmd, String peerAddress, boolean mainChannel) {
	    // For example cmd "play" goes out as "command:play".
	    String command = "command:"+cmd;
		transport.sendTo (peerAddress, command, mainChannel);
		return true;
	}

	/**
	 * send file at filePath to peer at peerAddress
	 * @param filePath
	 * @param peerAddress
	 * @return true
	 */
	public boolean sendFile (String filePath, String peerAddress) {
		sending = true;
		// Clears the previous file's progress so onSendProgress starts from 0%.
		resetSend ();
		FileInfo fileInfo = new FileInfo (filePath);
        // sendSize is the divisor in onSendProgress; a zero size yields 0% there.
        setSendSize (fileInfo.getSize ());
        setSendName (fileInfo.getName ());
        transport.sendFile (peerAddress, filePath, fileInfo.toString ());
        return true;
	}

	public boolean startDiscovery () {
		// The DNS-SD path advertises pairing code "1", which ServiceAdvertiser treats as matching
		// any peer. The plain path prefixes the device name, which isSupportedDevice on other
		// devices accepts outright.
		if (useDnsSd) {
            ServiceAdvertiser.getInstance ().advertise ("1");
        } else {
            PeerDiscoverer.getInstance ().startDiscovery ();
			updateDeviceName ();
		}
		return true;
	}

	public void stopDiscovery () {
        if (useDnsSd) {
            ServiceAdvertiser.getInstance ().reset ();
        } else {
            PeerDiscoverer.getInstance ().stopDiscovery ();
			// Ending plain discovery removes the prefix again.
			restoreDeviceName ();
        }
	}

	public void resetConfig () {
        // No target address yet; onPeerDiscovered fills it in when a pending peer shows up
        // available.
        groupConfig = new WifiP2pConfig ();
		groupConfig.wps.setup = WpsInfo.PBC;
		groupConfig.deviceAddress = null;
		if (groupOwnerWanted) {
			groupConfig.groupOwnerIntent = 15;
		} else {
			groupConfig.groupOwnerIntent = 0;
		}
	}

	public void resetState () {
		sending = false;
		receiving = false;
		removeGroup ();
	}

	public void abortConnect () {
		cancelConnect ();
	}

	public void stop () {
		resetState ();
		// getInstance returns this same object.
		getInstance ().abortConnect ();
		stopDiscovery ();
		transport.reset ();
	}

	/**
	 * start a session with the peer specified, with the specified role in the group
	 * @param groupOwner
	 * @param peerAddress
	 * @param pairingCode 
	 */
	public boolean startSession (boolean groupOwner,
									String peerAddress,
									String pairingCode) {
		boolean result = false;
		
		// channelReady comes only from setChannelReady; until then nothing is started and false is
		// returned.
		if (!channelReady) {
			Toast.makeText (context, "Warning 001", Toast.LENGTH_SHORT).show ();
		} else {
			groupOwnerWanted = groupOwner;
			this.peerAddress = peerAddress;
			resetConfig ();
			// The pairing code is only used on the DNS-SD path.
			if (useDnsSd) {
				ServiceAdvertiser.getInstance ().advertise (pairingCode);
			} else {
				PeerDiscoverer.getInstance().startDiscovery();
			}
			result = true;
		}
		
		return result;
	}

	public void destroy () {
		stop ();
		// The receiver is registered in start, so destroy must follow start exactly once;
		// unregisterReceiver throws for a receiver that is not registered.
		context.unregisterReceiver (receiver);
	}
	
	public void sendPeerInfo (String who) {
		// send my peer info
		String localIpAddress = NetUtils.findLocalAddress (who);
    	// Same "peer:…host:…port:…" layout as PeerInfo.toString, always with port 38989, the port
    	// also recorded for the group owner in onConnectionInfoAvailable.
    	String message = "peer:"+thisDevice.deviceAddress
    			+"host:"+localIpAddress+"port:38989";
    	transport.sendMessage (who, message);
	}

	private void setReceiveSize (long receiveSize) {
		this.receiveSize = receiveSize;
	}

	private void setSendSize (long sendSize) {
		this.sendSize = sendSize;
	}

	private void setReceiveName (String receiveName) {
		this.receiveName = receiveName;
	}

	private void setSendName (String sendName) {
		this.sendName = sendName;
	}

	/**
	 * Updates the entry whose address matches exactly, otherwise adds one whose WifiP2pDevice
	 * carries only the address.
	 */
	private PeerInfo addPeer (String peerAddress, String hostAddress, int port) {
		for (PeerInfo pi : peerList) {
			if (pi.getDevice ().deviceAddress.equals (peerAddress)) {
				pi.setHostAddress (hostAddress);
				pi.setPort (port);
				return pi;
			}
		}
		
		// not known yet, create it
		WifiP2pDevice device = new WifiP2pDevice ();
		device.deviceAddress = peerAddress;
		PeerInfo pi = new PeerInfo (device);
		pi.setHostAddress (hostAddress);
		pi.setPort (port);
		peerList.add (pi);
		return pi;
	}
	
	// clear the host info of peers that are not connected anymore
	// and drop them from the connected peers map
	private void removePeers (ArrayList<WifiP2pDevice> disconnectedPeers) {
		ArrayList<String> addresses = new ArrayList<> ();
		
		// update peerList
		for (WifiP2pDevice device : disconnectedPeers) {
			for (PeerInfo pi : peerList) {
				if (device.deviceAddress.equals (pi.getDevice ().deviceAddress)) {
					// Entries whose host is already empty are skipped, so only peers that had been
					// reached over the transport are taken out of the map and reported.
					if (!pi.getHostAddress ().isEmpty ()) {
						pi.setHostAddress ("");
						pi.setPort (0);
						addresses.add (device.deviceAddress);
					}
				}
			}
		}
		
		// update connectedPeer map
		if (addresses.size ()!= 0) {
			for (int i = 0; i < addresses.size (); i ++) {
				connectedPeers.remove (addresses.get (i));
			}
			// update app ui
			((AppEventListener) context).onDevicesChanged (connectedPeers);
		}
	}

	private boolean sending = false;
	private boolean receiving = false;

	private long receiveSize = 0;
	private long sendSize = 0;
	private String receiveName = "";
	private String sendName = "";

	public void resetReceive () {
		receiveProgress = 0;
		receiveName = "";
		receiveSize = 0;
	}

	public void resetSend () {
		sendProgress = 0;
		sendName = "";
		sendSize = 0;
	}

	public final String getGroupOwnerAddress () {
		// Needs connectionInfo, which clearPeers sets to null, so call it only while a group is
		// formed.
		InetAddress inetAddress = connectionInfo.groupOwnerAddress;
		return inetAddress.getHostAddress ();
	}

	public final boolean isGroupOwner () {
		// Returns the requested role; in clientMode it is the role the framework assigned once
		// connection info arrives.
		return groupOwnerWanted;
	}
	
	public boolean isClient() {
		return role == 2;
	}

	public boolean hasPeers () {
		return connectedPeers.size () != 0;
	}

	public void clearPeers () {
		// Drops all peer and group state and notifies with the now empty map.
		peerList.clear ();
		pendingPeers.clear ();
		currentGroup = null;
		connectionInfo = null;
		connectedPeers.clear ();
		
		((AppEventListener) context).onDevicesChanged (connectedPeers);
	}
	
	private int sendProgress = 0;
	private int receiveProgress = 0;

	WifiP2pManager.ActionListener connectListener = new WifiP2pManager.ActionListener () {
		@Override
		public void onSuccess () {
		}

		@Override
		public void onFailure (int reasonCode) {
		}
	};

	WifiP2pManager.ActionListener cancelListener = new WifiP2pManager.ActionListener () {
		@Override
		public void onSuccess () {
		}

		@Override
		public void onFailure (int reasonCode) {
		}
	};

	WifiP2pManager.ActionListener removeGroupListener = new WifiP2pManager.ActionListener () {
		@Override
		public void onSuccess () {
		}

		@Override
		public void onFailure (int reasonCode) {
		}
	};

	public void removeGroup () {
		// Asynchronous; the listener ignores the outcome.
		manager.removeGroup (channel, removeGroupListener);
	}

	public void cancelConnect () {
		manager.cancelConnect (channel, cancelListener);
	}

	public boolean start (final Context context,
						 boolean clientMode,
						 boolean useDnsSd) {
		this.context = context;
		this.clientMode = clientMode;
		this.useDnsSd = useDnsSd;

		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
		filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
		filter.addAction (WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
		filter.addAction (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);

		// The channel runs on the main looper, so framework callbacks arrive on the main thread.
		manager = (WifiP2pManager) this.context.getSystemService(Context.WIFI_P2P_SERVICE);
		channel = createChannel (this.context, this.context.getMainLooper(), this);

        // Only the chosen helper gets the manager and channel; the other stays uninitialised.
        if (useDnsSd) {
            ServiceAdvertiser.getInstance ().init (this, manager, channel);
        } else {
            PeerDiscoverer.getInstance ().init (this, manager, channel);
        }

		// The receiver gets this object as its P2pCallback.
		receiver = new P2pBroadcastReceiver (this);
		this.context.registerReceiver (receiver, filter);
		transport = ControlFacade.getInstance();
		
		return true;
	}
	
	@Override
	public void onChannelDisconnected () {
		// The channel is rebuilt only while ready and handed to the active helper; otherwise it
		// stays lost until start runs again.
		if (channelReady) {
			channel = createChannel (context,
									 context.getMainLooper(),
									 this);
            if (useDnsSd) {
                ServiceAdvertiser.getInstance ().setChannel (channel);
            } else {
                PeerDiscoverer.getInstance ().setChannel (channel);
            }
		}
	}

	/**
	 * set channel ready state
	 * @param ready if p2p channel is ready
	 */
	@Override
	public void setChannelReady (boolean ready) {
		this.channelReady = ready;
	}

	/**
	 * once a group is formed, start the transport either as group owner
	 * or as client connected to the group owner's address
	 */
	public void onConnectionInfoAvailable (WifiP2pInfo info) {
		// Stored first because getGroupOwnerAddress reads it in the client branch below.
		connectionInfo = info;
			
		if (info.groupFormed && info.isGroupOwner) {
			// A role that differs from the request outside clientMode is only reported; setup
			// continues with the actual role.
			if (!clientMode && !groupOwnerWanted) {
				Exception x =
						new Exception ("onConnectionInfoAvailable: we are GO - but we are not supposed to be!!!");
				FirebaseCrash.report (x);
			}
			
			// local peer is group owner
			if (clientMode) {
				// clientMode takes on whatever role the framework chose.
				groupOwnerWanted = true;
				peerAddress = thisDevice.deviceAddress;
			}

			// init file transfer service
			transport.start (this, true, null, 38988, 38989, 38990);
			
		} else if (info.groupFormed && !info.isGroupOwner) {
			if (!clientMode && groupOwnerWanted) {
				Exception x =
						new Exception ("onConnectionInfoAvailable: we are not GO - we are supposed to be!!!");
				FirebaseCrash.report (x);
			}

			// local peer is client
			if (clientMode) {
				groupOwnerWanted = false;
				if (currentGroup != null) {
					peerAddress = currentGroup.getOwner ().deviceAddress;
				} else {
					Exception x =
							new Exception ("onConnectionInfoAvailable: p2pGroup = null");
					FirebaseCrash.report (x);
				}
			}

			// init file transfer service
			String hostAddr = getGroupOwnerAddress ();
			transport.start (this, false, hostAddr, 38988, 38989, 38990);
			
			PeerInfo sender = null;
			boolean found = false;
			// If no match is found, sender stays null until the group owner is added below.
			for (PeerInfo pi : peerList) {
				// Exact, case-sensitive match on peerAddress.
				if (pi.getDevice ().deviceAddress.equals (peerAddress)) {
					sender = pi;
					found = true;
					break;
				}
			}
			
			if (!found) {
				if (currentGroup != null) {
					sender = new PeerInfo (currentGroup.getOwner ());
					peerList.add (sender);
				} else {
					Exception x =
							new Exception ("onConnectionInfoAvailable: p2pGroup = null");
					FirebaseCrash.report (x);
				}
			}
			
			// sender is still null when no entry matched and currentGroup was null
			if (sender != null) {
				sender.setHostAddress (hostAddr);
				sender.setPort (38989);
			}
			// The peer is recorded and reported even when no PeerInfo could be found or created.
			connectedPeers.put (peerAddress, hostAddr);
			((AppEventListener) context).onDevicesChanged (connectedPeers);
		}
	}

	/**
	 * @param peer peer found by discovery
	 */
	public void onPeerDiscovered (WifiP2pDevice peer) {
		// filter out plain jane peers
		if (isSupportedDevice (peer)) {
			// 1. update peer list
			boolean found = false;
			// Matching ignores case and has no break, so every entry with that address gets the
			// newest device info.
			for (int i = 0; i < peerList.size (); i ++) {
				PeerInfo item = peerList.get (i);
				if (item.getDevice ().deviceAddress.equalsIgnoreCase (peer.deviceAddress)) {
					found = true;
					if (!peerList.get (i).getDevice ().equals (peer)) {
						// update peer to latest info
						peerList.get (i).setDevice (peer);
					}
				}
			}
			if (!found) {
				PeerInfo item = new PeerInfo (peer);
				peerList.add (item);
			}
			
			// Outside clientMode only addresses already in pendingPeers are connected.
			if (!clientMode) {
				// connect to a pending peer that is available
				for (String p : pendingPeers) {
					if (p.equalsIgnoreCase (peer.deviceAddress)) {
						// found a match
						if (peer.status == WifiP2pDevice.AVAILABLE) {
							groupConfig.deviceAddress = p;
							connectGroup (groupConfig);
						}
						break;
					}
				}
			} else {
				// In clientMode only the first available peer is tried, while nothing is connected
				// yet. onPeerServiceFound fires even when connectGroup issues no connect because
				// our intent is 0.
				if (!hasPeers ()) {
					if (peer.status == WifiP2pDevice.AVAILABLE) {
						createGroupConfig (peer.deviceAddress);
						connectGroup (groupConfig);
						
						((AppEventListener) context).onPeerServiceFound (thisDevice.deviceName,
                                                        peer.deviceName);
					}
				}
			}
		}
	}

	public void createGroupConfig (String peer) {
		groupConfig = new WifiP2pConfig ();
		groupConfig.wps.setup = WpsInfo.PBC;
		// the device whose address sorts higher asks to be group owner
		if (peer.compareTo (thisDevice.deviceAddress) < 0) {
			groupConfig.groupOwnerIntent = 15;
		} else {
			groupConfig.groupOwnerIntent = 0;
		}
		groupConfig.deviceAddress = peer;
	}

	/**
	 * onGroupInfoAvailable callback,
	 * I may be GO, I may be a client
	 * group may be null, check
	 */
	public void onGroupInfoAvailable (WifiP2pGroup group) {
		if (group != null) {
			Collection <WifiP2pDevice> connected = group.getClientList ();

			// remove from pending list
			for (WifiP2pDevice device : connected) {
				for (String previous : pendingPeers) {
					if (previous.equalsIgnoreCase(device.deviceAddress)) {
						// The break right after removal ends the iteration over pendingPeers,
						// avoiding a ConcurrentModificationException.
						pendingPeers.remove (previous);
						break;
					}
				}
			}
			
			if (!isClient ()) {
				// resume discovery if we have waiting peers
				if (pendingPeers.size () > 0) {
					startDiscovery ();
				}
			}

			// get the peers that are now disconnected
			if (currentGroup != null) {
				Collection <WifiP2pDevice> previous = currentGroup.getClientList ();
				// Only a shrinking client list is compared; a list of the same size with different
				// members is not compared.
				if (connected.size () < previous.size ()) {
					ArrayList<WifiP2pDevice> disconnectedPeers = new ArrayList<> ();
					boolean found;
					for (WifiP2pDevice p : previous) {
						found = false;
						for (WifiP2pDevice c : connected) {
							if (p.deviceAddress.equals (c.deviceAddress)) {
								found = true;
								break;
							}
						}
						if (!found) {
							disconnectedPeers.add (p);
						}
					}
					
					if (disconnectedPeers.size () != 0) {
						removePeers (disconnectedPeers);
					}
				}
			}
			
			// Stored after the comparison so the comparison still sees the previous client list.
			currentGroup = group;
		}
	}

	/**
	 * onPeersAvailable callback
	 * peers are actual peers, not necessarily in the group yet
	 */
	public void onPeersAvailable(WifiP2pDeviceList peersList) {
		Collection<WifiP2pDevice> peers = peersList.getDeviceList();

		if (peers.size () != 0) {
			for (WifiP2pDevice peer : peers) {
                onPeerDiscovered (peer);
            }
		}
	}
	
	@Override
	public void setRole (int role) {
		this.role = role;
	}

	@Override
	public void setGroupActive (boolean active) {
		// Active asks for group info and then connection info; inactive resets the transport and
		// drops all peers.
		if (active) {
			manager.requestGroupInfo (channel, P2pController.this);
			manager.requestConnectionInfo (channel, P2pController.this);
		} else {
			// group is gone
			transport.reset ();
			clearPeers ();
		}
	}
	
	// following are callbacks from ControlFacade
	@Override
	public void onSendProgress (int bytesSent) {
		int percent;
		// The long cast keeps bytesSent * 100 from overflowing int; e.g. sendSize 1000 and
		// bytesSent 150 give 15%.
		if (sendSize != 0) percent = (int) ((long) bytesSent * 100 / sendSize);
		else percent = 0;
		// sendProgress moves only on a jump of more than 10 points: 15 after 0 is recorded, 24
		// after 15 is not.
		if ((percent - sendProgress) > 10) {
			String status;
			status = "sent:"+percent+"%";
			sendProgress = percent;
		}
	}
	
	@Override
	public void onSendResult (boolean ok, String host, String header) {
		sending = false;
		
		// Failed sends are reported with event code 106.
		if (!ok) {
			((AppEventListener) context).onPeerEvent (106, host, header);
		}
	}

	@Override
	public void onReceiveProgress (int bytesReceived, String host, String fileName) {
		int percent;
		if (receiveSize != 0) percent = (int) ((long) bytesReceived * 100 / receiveSize);
		else percent = 0;
		// Reports on each jump of more than 3 points and always at 100% or more; e.g. size 2000
		// and 100 bytes gives 5%, reported after 0.
		if (percent >= 100 || (percent - receiveProgress) > 3) {
			receiveProgress = percent;
			((AppEventListener) context).onPeerStatus (fileName, percent);
		}
	}
	
	@Override
	public void onFileReceived (String fileName, int result, String host) {
		receiving = false;
	    
		// -1 marks a transfer that brought no received file.
		if (result != -1) {
			((AppEventListener) context).onFileReceived (fileName, host);
		}
	}

	@Override
	public void onFileIncoming (String fileName, long size, String host) {
		// Records name and size so onReceiveProgress can compute a percent; before this,
		// receiveSize 0 gives 0%.
		receiving = true;
		resetReceive ();
		setReceiveName (fileName);
        setReceiveSize (size);
	}

	@Override
	public void onRequestResult (boolean ok, String host, String text) {
		// Failed requests are reported with event code 100.
		if (!ok) {
			((AppEventListener) context).onPeerEvent (100, host, text);
		}
	}

	@Override
	public void onCommandReceived (String cmd, String host) {
		((AppEventListener) context).onPeerCommand (cmd, host);
	}

	@Override
	public void onSyncResult (Long offset, String host) {
		((AppEventListener) context).onSyncReady (offset.longValue (), host);
	}

	@Override
	public void onConnected (String host) {
		// Each new transport connection is answered with this device's own peer info.
		sendPeerInfo (host);
	}

	@Override
	public void onConnectionInfo (String peer, String hostAddress, int port, String host) {
		addPeer (peer, hostAddress, port);
		connectedPeers.put (peer, hostAddress);
		((AppEventListener) context).onDevicesChanged (connectedPeers);
	}

	@Override
	public void onPeerListReceived (ArrayList<String> peers,
								 ArrayList<String> hosts,
								 ArrayList<Integer> ports,
								 String host) {
		ArrayList<String> otherPeers = new ArrayList<> ();
		ArrayList<String> otherHosts = new ArrayList<> ();
		for (int i = 0; i < peers.size (); i ++) {
			String peer = peers.get (i);
			String hostAddress = hosts.get (i);
			int port = ports.get (i);
			
			// The local device is skipped, so it never appears among its own peers.
			if (thisDevice.deviceAddress.equalsIgnoreCase (peer)) continue;
			
			addPeer (peer, hostAddress, port);
			otherPeers.add (peer);
			otherHosts.add (hostAddress);
		}
		
		// Rebuilt from scratch, so peers missing from the received list drop out of the map.
		connectedPeers.clear ();
		for (int i = 0; i < otherPeers.size (); i ++) {
			connectedPeers.put (otherPeers.get (i), otherHosts.get (i));
		}
		
		((AppEventListener) context).onDevicesChanged (connectedPeers);
	}

    // accept devices already carrying our prefix, reject known non-phone names,
    // and otherwise decide by the primary device type
    private boolean isSupportedDevice (WifiP2pDevice testDev) {
        if (testDev.deviceName.startsWith (prefix)) {
            return true;
        }

        String name = testDev.deviceName.toLowerCase ();
        if (name.contains ("stick") || name.contains ("tv")
                || name.contains ("mcast") || name.contains ("windows phone")) {
            return false;
        }

        if (testDev.primaryDeviceType != null) {
            String[] parts = testDev.primaryDeviceType.split ("-");
            // Examples: "10-abc-5" and "1-abc-9" are accepted; "10-abc-1", "1-abc-2" and a type
            // without three parts are rejected.
            if (parts.length == 3
                    && (parts[0].equals ("10") ? !parts[2].equals ("1")
                                               : parts[0].equals ("1") && parts[2].equals ("9"))) {
                return true;
            }
        }
        return false;
    }
}
