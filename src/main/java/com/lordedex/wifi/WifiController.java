/*
 * Singleton that uses Wi-Fi on Android to find a nearby peer and exchange commands and files with
 * it. initialize must run first, because it sets the context, the WifiManager and the
 * ControlFacade session that every other path uses. In client mode it starts a scan.
 * onScanFinished then sorts the results by signal, keeps the three strongest access points and
 * compares them with the three stored in shared preferences. It passes the differences to the
 * context as a PeerEventListener. In hotspot mode startHotspot turns on the access point and polls
 * the ARP table until a reachable matching MAC appears, then connectTo starts a session to it.
 * Session callbacks report progress and results to the context, cast as an AppEventListener.
 */
package com.lordedex.wifi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.lordedex.net.ControlFacade;
import com.lordedex.net.FileInfo;
import com.lordedex.net.StatusListener;
import com.lordedex.service.AppEventListener;
import com.lordedex.service.PeerEventListener;
import com.google.firebase.crash.FirebaseCrash;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as both the session's StatusListener and the Wi-Fi receiver's ConnectionListener, so
 * transfer events and radio events update the same fields.
 */
public class WifiController implements StatusListener, ConnectionListener
{
	/**
	 * The callbacks cast this to PeerEventListener and AppEventListener, so the Context given to
	 * initialize must implement both, or the first callback throws ClassCastException.
	 */
	private Context context;
	/**
	 * Stays null until initialize runs; connectTo, sendCommand, startSync, sendFile and stop all
	 * dereference it.
	 */
	private ControlFacade session = null;		
	private WifiManager wifiManager;
	/**
	 * Each holds only the latest worker thread, so stop can interrupt it; starting another scan or
	 * hotspot replaces the reference.
	 */
	private Thread scanThread = null, connectThread = null;

	/* scanning */
	private boolean scanning = false,  wifiEnabled;
	/**
	 * Holds "mac:level" strings from the latest saveSignalLevels call; they reach shared
	 * preferences only when saveSavedNetworks is called.
	 */
	private ArrayList<String> savedNetworks = new ArrayList<String>();

	private Map<String, String> targetMap = new HashMap<String, String>();
	/**
	 * connectTo sets these and onConnected reads them, so they describe the most recent connection
	 * attempt.
	 */
	private String targetMac, targetIp;

	/**
	 * initialize registers it and destroy unregisters it.
	 */
	private WifiStateReceiver receiver;

	/**
	 * inProgress is true from onFileIncoming until onFileReceived.
	 */
	private boolean connecting = false, inProgress = false;
	/**
	 * These are the divisors for the progress percentages; zero means the size is unknown, and the
	 * percentage then stays at 0.
	 */
	private long transferTotal = 0, sendTotal = 0;
	private String receiveName = "", currentName ="";
	/**
	 * Throttle progress reports by remembering the percentage that was last reported or logged.
	 */
	private int lastSentPercent = 0, lastReportedPercent = 0;

	/* singleton */
	private static WifiController instance = new WifiController();
	public static WifiController getInstance() {return instance;}

	/**
	 * Private, so every caller shares the eager instance and all setup happens in initialize.
	 */
	private WifiController() {
	}

	private void setTransferTotal(long x) {
		transferTotal = x;
	}

	/**
	 * Mutates scanResults in place, then compares the three strongest survivors with the stored
	 * snapshot. Fills out with "CREATE", "UPDATE" and "DELETE" lists of "mac:level" strings, where
	 * DELETE entries carry only the MAC. Returns true only when something was added to out.
	 * scanResults must already be sorted strongest first.
	 */
	private boolean buildChangeMap(List<ScanResult> scanResults, WifiInfo wifiInfo, Map<String, ArrayList<String>> out) {
		boolean changed = false;

		// An empty scan returns before the snapshot is touched, so the stored state is unchanged.
		if (scanResults.size() == 0)
			return false;

		/* get the strongest signal */
		int strongestLevel = scanResults.get(0).level;
		// The list arrives sorted strongest first, so index 0 holds the strongest level. The loop
		// runs backwards so that removing an entry does not shift
		// entries not yet visited. An entry is dropped if it is more than 10 dBm weaker than the
		// strongest, weaker than -90 dBm, or has an all-zero BSSID. The currently connected BSSID
		// is always kept.
		for (int i = scanResults.size() - 1; i >=0; i--) {
			ScanResult result = scanResults.get(i);
			if (!result.BSSID.equals(wifiInfo.getBSSID()) && 
					(result.level - strongestLevel < -10 || result.level < -90 || result.BSSID.equals("00:00:00:00:00:00")))
				scanResults.remove(i);
		}

		// Reads from preferences, not from savedNetworks, so the comparison is against whatever
		// saveSavedNetworks or clearSignalLevels last committed.
		ArrayList<String> savedMacs = loadSavedNetworks();
		ArrayList<String> oldMacs = new ArrayList<String>();
		int oldLevels[] = new int[3];
		int slot = 0;
		for (String line: savedMacs) {
			// Stored MACs have their colons removed, so splitting on ":" leaves the MAC and the
			// level, for example "001122334455:-60".
			String []split = line.split(":");
			oldMacs.add(split[0]);
			// Only three slots, matching the three preference keys k0 to k2 that loadSavedNetworks
			// reads.
			oldLevels[slot++] = Integer.parseInt(split[1]);
		}

		ArrayList<String> currentMacs = new ArrayList<String>();
		// Only the three strongest entries are kept; fewer are kept if filtering left fewer.
		int count = Math.min(scanResults.size(), 3);		
		int currentLevels[] = new int[count];
		for (int i = 0; i < count; i++) {
			// Colons are removed so that the MAC fits the colon-separated "mac:level" format.
			currentMacs.add(scanResults.get(i).BSSID.replace(":", ""));
			currentLevels[i] = scanResults.get(i).level;
		}

		// Updates the in-memory snapshot before the comparison; nothing is persisted here.
		saveSignalLevels(currentMacs, currentLevels);

		// ArrayList.equals also compares order, so the same MACs in a different order take the
		// else branch.
		if (currentMacs.equals(oldMacs)) {
			/* same wifi sources, but signal levels changed? */
			count = 0;
			ArrayList<String> updated = new ArrayList<String>();

			for (String mac : currentMacs) {
				// Relative change from the stored level. Old -60 and new -80 give |1-1.333| =
				// 0.333, which is reported. Old -60 and new -70 give 0.167, which is not. After
				// clearSignalLevels stores -200, a level of -60 gives 0.7 and is reported.
				double r = Math.abs(1.0 - (float)currentLevels[count] / (float)oldLevels[count]);
				if (r > 0.3) {					
					updated.add(mac + ":"+Integer.toString(currentLevels[count]));
					changed = true;
				}
				count++;
			}

			if (updated.size() != 0)
				out.put("UPDATE",updated);

		} else {

			/* see anything new or old? */
			ArrayList<String> created = new ArrayList<String>();
			ArrayList<String> updated = new ArrayList<String>();			
			ArrayList<String> deleted = new ArrayList<String>();

			count = 0;
			for (String mac : currentMacs) {
				// Any MAC matched here is taken out of oldMacs, so the MACs left afterwards are
				// the ones no longer seen.
				if (!oldMacs.contains(mac)) {
					created.add(mac + ":"+Integer.toString(currentLevels[count]));
				} else {
					updated.add(mac + ":"+Integer.toString(currentLevels[count]));
					oldMacs.remove(mac);
				} 
				count++;
			}

			for (String mac : oldMacs) {
				deleted.add(mac);
			}

			if (created.size() != 0)
				out.put("CREATE", created);

			if (updated.size() != 0)
				out.put("UPDATE", updated);

			if (deleted.size() != 0)
				out.put("DELETE", deleted);

			// Different lists guarantee that at least one of created, updated or deleted is
			// non-empty, so true is always correct here.
			changed = true;
		}

		return changed;
	}

	/**
	 * Sorts strongest first. With levels -40 and -70, compare returns -70-(-40) = -30, so -40
	 * comes first.
	 */
	public class LevelComparator implements Comparator<Object> {
		public int compareLevel(ScanResult left, ScanResult right) {
			int leftLevel = left.level;
			int rightLevel = right.level;
			return (rightLevel - leftLevel);
		}

		@Override
		public int compare(Object l, Object r)
		{
			return compareLevel((ScanResult)l, (ScanResult)r);
		}
	}

	private void setSendTotal(long x) {
		sendTotal = x;
	}

	/**
	 * Takes the first seven characters of the colon-separated MAC, upper-cases them, turns colons
	 * into dashes and checks whether that text occurs anywhere in the space-separated list.
	 */
	private boolean isVendorMac(String mac) {
		String vendorPrefixes = "00-CD-FE 18-AF-61 CC-44-63 6C-72-E7 CC-C7-60 08-74-02 28-5A-EB 28-F0-76 " + 
				"44-D8-84 EC-85-2F 28-6A-BA 70-56-81 7C-D1-C3 F0-DC-E2 B0-65-BD A8-20-66 BC-67-78 68-96-7B " + 
				"84-85-06 B4-F0-AB 10-DD-B1 04-F7-E4 34-C0-59 F0-D1-A9 F8-27-93 AC-FD-EC D0-E1-40 8C-7C-92 " + 
				"78-31-C1 F4-37-B7 54-AE-27 64-76-BA 84-B1-53 78-3A-84 2C-BE-08 24-E3-14 60-FE-C5 00-A0-40 " + 
				"BC-3B-AF 78-6C-1C 04-15-52 38-48-4C 70-11-24 C8-6F-1D 68-5B-35 38-0F-4A 30-10-E4 04-DB-56 " + 
				"88-1F-A1 04-E5-36 10-9A-DD 40-A6-D9 7C-F0-5F A4-B1-97 0C-74-C2 40-30-04 48-60-BC 50-EA-D6 " + 
				"28-E0-2C 60-C5-47 7C-11-BE 00-3E-E1 68-D9-3C 2C-F0-EE 84-78-8B 6C-94-F8 70-3E-AC C0-1A-DA " + 
				"34-36-3B C8-1E-E7 9C-FC-01 00-0D-93 00-1C-B3 64-B9-E8 34-15-9E 58-B0-35 F0-B4-79 AC-BC-32 " + 
				"AC-61-EA 38-B5-4D A4-F1-E8 90-C1-C6 70-A2-B3 4C-57-CA 68-FB-7E 9C-F4-8E FC-D8-48 70-70-0D " + 
				"7C-50-49 D4-61-9D B0-48-1A 98-9E-63 DC-A9-04 48-A1-95 6C-AB-31 50-32-37 0C-D7-46 44-00-10 " + 
				"E4-98-D6 60-69-44 04-52-F3 24-1E-EB F4-31-C3 64-A5-C3 CC-08-E0 58-55-CA 8C-7B-9D 88-C6-63 " + 
				"C8-2A-14 98-03-D8 8C-58-77 34-51-C9 E0-B9-BA D0-23-DB B8-8D-12 B8-17-C2 68-A8-6D 78-A3-E4 " + 
				"BC-92-6B 00-50-E4 00-30-65 00-0A-27 00-14-51 00-19-E3 00-23-12 00-23-32 00-24-36 00-25-4B " + 
				"00-26-BB E8-06-88 98-5A-EB 20-78-F0 78-D7-5F E0-AC-CB 98-E0-D9 C0-CE-CD 70-E7-2C D0-33-11 " + 
				"C8-B5-B7 A8-BB-CF 90-B2-1F B8-E8-56 14-99-E2 B4-18-D1 80-00-6E 60-D9-C7 C8-F6-50 1C-1A-C0 " + 
				"E0-66-78 5C-8D-4E 64-A3-CB 44-FB-42 F4-1B-A1 3C-E0-72 E8-8D-28 CC-78-5F AC-3C-0B 88-CB-87 " + 
				"EC-35-86 F0-C1-F1 F4-F9-51 18-AF-8F C0-F2-FB 00-F7-6F AC-87-A3 48-43-7C 34-A3-95 9C-F3-87 " + 
				"A8-5B-78 90-8D-6C 0C-15-39 BC-4C-C4 0C-BC-9F A4-5E-60 68-09-27 60-FA-CD 1C-AB-A7 8C-FA-BA " + 
				"5C-95-AE E0-C9-7A BC-52-B7 14-10-9F 54-26-96 D8-D1-CB 54-4E-90 5C-AD-CF 00-6D-52 1C-9E-46 " + 
				"E0-C7-67 A8-60-B6 24-F0-94 90-B0-ED C4-B3-01 E0-5F-45 48-3B-38 40-4D-7F 7C-04-D0 BC-9F-EF " + 
				"88-66-A5 78-4F-43 88-E8-7F B8-53-AC 2C-33-61 70-F0-87 88-6B-6E 4C-74-BF 5C-F9-38 38-71-DE " + 
				"BC-54-36 00-C6-10 70-DE-E2 18-20-32 6C-C2-6B 10-40-F3 FC-25-3F 18-34-51 C0-84-7A 64-20-0C " + 
				"74-E1-B6 0C-77-1A 00-F4-B9 C8-33-4B B8-F6-B1 C0-9F-42 18-9E-FC 6C-3E-6D 7C-FA-DF 10-1C-0C " + 
				"00-11-24 00-1D-4F 00-1E-52 00-1F-5B 00-1F-F3 00-21-E9 00-23-6C 00-25-00 60-FB-42 F8-1E-DF " + 
				"90-84-0D D8-A2-5E C8-BC-C8 28-E7-CF D8-9E-3F 04-0C-CE A4-D1-D2 40-6C-8F 64-9A-BE 94-E9-6A " + 
				"AC-29-3A 10-41-7F 70-14-A6 A8-66-7F D0-25-98 CC-29-F5 6C-70-9F 0C-3E-9F 34-E2-FD 60-92-17 " + 
				"88-63-DF 80-E6-50 00-61-71 90-FD-61 5C-97-F3 6C-40-08 24-A0-74 F0-24-75 20-A2-E4 5C-F5-DA " + 
				"28-E1-4C 54-E4-3A C8-E0-EB A8-88-08 90-72-40 0C-4D-E9 D8-96-95 0C-30-21 F0-F6-1C B0-34-95 " + 
				"84-8E-0C 8C-2D-AA 44-4C-0C 84-FC-FE E4-8B-7F 5C-96-9D A8-FA-D8 94-94-26 E0-F5-C6 B8-44-D9 " + 
				"DC-2B-2A 9C-4F-DA 1C-5C-F2 E4-9A-79 28-A0-2B B4-4B-D2 B4-8B-19 EC-AD-B8 98-01-A7 2C-F0-A2 " + 
				"60-9A-C1 F0-79-60 9C-8B-A0 4C-32-75 E4-E4-AB 58-40-4E DC-0C-5C 2C-20-0B DC-A4-CA 8C-8F-E9 " + 
				"98-10-E8 B4-9C-DF 6C-8D-C1 38-CA-DA 68-DB-CA 04-4B-ED A4-D1-8C CC-25-EF 7C-C5-37 70-CD-60 " + 
				"24-AB-81 58-1F-AA A4-67-06 3C-07-54 E4-CE-8F E8-04-0B B8-C7-5D 40-3C-FC 28-6A-B8 7C-C3-A1 " + 
				"B8-78-2E 00-05-02 00-10-FA 00-03-93 00-16-CB 00-17-F2 00-1B-63 00-1E-C2 00-26-08 7C-6D-62 " + 
				"40-D3-2D D8-30-62 C4-2C-03 78-9F-70 DC-37-14 40-33-1A 94-F6-A3 D8-1D-72 70-EC-E4 38-C9-86 " + 
				"FC-FC-48 A4-C3-61 AC-7F-3E 28-0B-5C 90-B9-31 24-A2-E1 80-EA-96 60-03-08 04-F1-3E 54-72-4F " + 
				"48-74-6E 3C-AB-8E 7C-6D-F8 48-D7-05 3C-D0-F8 98-D6-BB 4C-B1-99 64-E6-82 80-49-71 98-FE-94 " + 
				"D8-00-4D 98-B8-E3 80-92-9F 88-53-95 9C-04-EB 78-FD-94 C8-85-50 D4-F4-6F 78-7E-61 60-F8-1D " + 
				"4C-7C-5F 48-E9-F1 FC-E9-98 F0-99-BF 68-64-4B A8-96-8A 4C-8D-79 20-7D-74 F4-F1-5A 04-26-65 " + 
				"2C-B4-3A 68-9C-70 08-70-45 20-9B-CD F0-B0-E7 CC-20-E8 F4-5C-89 BC-EC-5D DC-41-5F 30-63-6B " + 
				"0C-51-01 08-6D-41 04-D3-CF 20-3C-AE 74-8D-08 A0-3B-E3 64-B0-A6 84-FC-AC 6C-19-C0 20-AB-37 " + 
				"18-65-90 C0-D0-12 D4-DC-CD 48-4B-AA F8-03-77 14-BD-61 28-ED-6A 34-AB-37 60-A3-7D 00-56-CD " + 
				"70-81-EB 08-66-98 90-60-F1 74-1B-B2 28-CF-E9 E4-25-E7 08-00-07 00-0A-95 00-22-41 00-23-DF " + 
				"00-25-BC 00-26-4A 00-26-B0 04-1E-64 D4-9A-20 90-27-E4 60-33-4B A4-31-35 9C-35-EB 50-7A-55 " + 
				"A0-99-9B 24-24-0E 90-3C-92 34-12-98 9C-29-3F A8-8E-24 E8-80-2E 68-AE-20 E0-B5-2D 80-BE-05 " + 
				"D8-BB-2C D0-4F-7E 2C-1F-23 54-9F-13 B8-09-8A F0-DB-E2 18-EE-69 74-81-14 18-F6-43 D0-A6-37 " + 
				"A0-18-28 D0-03-4B 5C-59-48 78-CA-39 18-E7-F4 B8-FF-61 DC-2B-61 10-93-E9 44-2A-60 E0-F8-47 " + 
				"14-5A-05 28-CF-DA 14-8F-C6 28-37-37 04-54-53 F0-CB-A1 C0-63-94 8C-00-6D B0-9F-BA DC-86-D8 " + 
				"8C-29-37 DC-9B-9C 98-F0-AB F0-DB-F8 AC-CF-5C 3C-15-C2 04-48-9A D8-CF-9C 30-F7-C5 00-88-65 " + 
				"40-B3-95 30-90-AB 1C-E6-2B A0-ED-CD A8-86-DD 54-EA-A8 E4-C6-3D 84-38-35 70-73-CB 9C-20-7B " + 
				"84-29-99 74-E2-F5 20-C9-D0 7C-01-91 70-48-0F A4-B8-05 58-7F-57 80-D6-05 C8-69-CD BC-6C-21 " + 
				"04-69-F8 20-76-8F C0-CC-F8 80-ED-2C E8-B2-AC 84-89-AD 8C-8E-F2 F4-0F-24 84-A1-34 1C-91-48 " + 
				"5C-F7-E6 A0-D7-95 CC-08-8D B0-70-2D D0-C5-F3 60-F4-45 00-B3-62 F8-62-14 50-82-D5 9C-84-BF " + 
				"48-BF-6B 24-5B-A7 BC-A9-20 ";

		return vendorPrefixes.contains(mac.substring(0, 7).toUpperCase().replace(":", "-"));
	}

	private void setReceiveName(String fileName) {
		receiveName = fileName;
	}

	private void setCurrentName(String currentFileName) {
		currentName = currentFileName;
	}

	/**
	 * Uses a 300 ms reachability timeout for each entry.
	 */
	public ArrayList<ArpEntry> readArpTable(boolean reachable, boolean vendorMacOnly) {
		return readArpTable(reachable, vendorMacOnly, 300);
	}

	/**
	 * this method reads /proc/net/arp to get list of mac/ip pairs
	 */
	public ArrayList<ArpEntry> readArpTable(boolean reachable, boolean vendorMacOnly, int timeout) {
		// Every MAC-shaped row is probed for reachability, so one call can take up to timeout
		// milliseconds per ARP row. Any exception ends the read and returns the entries collected
		// so far.
		ArrayList<ArpEntry> arpAddresses = new ArrayList<ArpEntry>();         

		/*
		 * ARP table columns:
		 * IP address, HW type, Flags, HW address, Mask, Device
		 */

		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader("/proc/net/arp"));
			String line;
			while ((line = br.readLine()) != null) {             
				// Collapsing runs of spaces lets split yield the columns IP at 0, MAC at 3 and
				// device at 5.
				line = line.replaceAll(" +", " ");
				String[] arps = line.split(" ");
				if (arps != null && arps.length >= 4) {
					String mac = arps[3];
					// The header row's fourth token is not MAC-shaped, so this pattern skips it.
					if (mac.matches("..:..:..:..:..:..")) {
						boolean vendor = isVendorMac(mac);

						// The probe runs even when reachable is false, because the result is also
						// stored in the ArpEntry.
						boolean reach = InetAddress.getByName(arps[0]).isReachable(timeout);
						if (reachable && !reach)
							continue;

						if (vendorMacOnly && !vendor)
							continue;

						// A row with fewer than six fields throws here, and the catch below ends
						// the read.
						ArpEntry arp = new ArpEntry(arps[0], arps[3], arps[5], reach, vendor);

						arpAddresses.add(arp);
					}
				}
			}
		} catch (Exception e) {
			Log.e(getClass().toString(), e.getMessage());
		} finally {
			try {
				if (br != null) br.close();
			} catch (IOException e) {
				Log.e(getClass().toString(), e.getMessage());
			}
		}

		return arpAddresses;
	} 	

	@Override
	public void onScanFinished() {    		
		// Clearing the flag first stops the startScanning watchdog from restarting Wi-Fi.
		setScanning(false);

		List<ScanResult> scanResults = wifiManager.getScanResults();
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// The sort is required because buildChangeMap treats index 0 as the strongest and keeps
		// the first three.
		Collections.sort(scanResults, new LevelComparator());
		Map<String, ArrayList<String>> out = new HashMap<String, ArrayList<String>>();

		// The listener is called only when buildChangeMap found a difference.
		if (buildChangeMap(scanResults, wifiInfo, out))
			((PeerEventListener)context).onAddressesReceived(out);

	}

	@Override
	public void onRequestResult(boolean success, String peerId, String text) {
		// Only failures are forwarded; successful requests are ignored.
		if (!success) {
			((AppEventListener)context).onPeerEvent(100, peerId, text);
		}
	}

	@Override
	public void onSendResult(boolean success, String peerId, String header) {
		if (!success) {
			((AppEventListener)context).onPeerEvent(106, peerId, header);
		}
	}

	@Override
	public void onReceiveProgress(int bytesReceived,String host, String fileName) {
		int percent = 0;

		if (transferTotal != 0) {
			// The cast to long keeps bytesReceived*100 from overflowing int. With a total of
			// 1,000,000 bytes and 250,000 received, percent is 25.
			percent = (int)((long) bytesReceived * 100 / transferTotal);
		}

		// Reports when progress is more than 3 points past the last report, or at 100. From 20, a
		// value of 24 is reported but 23 is not. At 100 every call reports again.
		if (percent == 100 || percent - lastReportedPercent > 3) {
			((AppEventListener)context).onPeerStatus(fileName, lastReportedPercent = percent);
		}
	}

	@Override
	public void onSendProgress(int bytesSent) {		
		int percent = 0;

		if (sendTotal != 0) {
			percent = (int)((long) bytesSent * 100 / sendTotal);
		}

		// lastSentPercent advances only on jumps of more than 10 points.
		if (percent - lastSentPercent > 10) {
			String status = "sent:"+percent+"%";
			lastSentPercent = percent;
		}
	}

	@Override
	public void onSyncResult(Long offset, String host) {
		((AppEventListener)context).onSyncReady(offset.longValue(), host);
	}

	@Override
	public void onPeerListReceived(ArrayList<String> peers,
			ArrayList<String> hosts, ArrayList<Integer> ports, String host) {

	}	

	@Override
	public void onCommandReceived(String cmd, String host) {
		((AppEventListener)context).onPeerCommand(cmd, host);			
	}

	@Override
	public void onConnectionInfo(String peer, String hostAddress, int port, String host) {
	}	

	@Override
	public void onConnected(String host)
	{
		// Records targetMac and targetIp from the last connectTo, whatever host value is passed
		// in.
		targetMap.put(targetMac, targetIp);
		((AppEventListener)context).onDevicesChanged(targetMap);
	}

	@Override
	public void onFileReceived(String fileName, int result, String host) {
		inProgress = false;

		// A result of -1 still clears inProgress but does not notify the app.
		if (result == -1)
			return;

		((AppEventListener)context).onFileReceived(fileName, host);		
	}

	@Override
	public void onFileIncoming(String fileName, long size, String host)
	{
		inProgress = true;
		// Resets the counters before the new name and size are set, so each incoming file starts
		// from 0%.
		resetTransferState();
		setReceiveName(fileName);
		// The value passed as size becomes the total that onReceiveProgress divides by.
		setTransferTotal(size);
	}

	/**
	 * Only the first entry is used, so targets must not be empty.
	 */
	public void connectTo(ArrayList<ArpEntry> targets) {
		if (targets.size() > 1) {
		}

		targetMac = targets.get(0).getMac();
		targetIp = targets.get(0).getIp();
		((AppEventListener)context).onPeerServiceFound("android", "ios");	

		// Starts the session to the chosen IP on three fixed ports.
		session.start(this, false, targetIp, 38988, 38989, 38990);
	}

	/**
	 * Pairs macs and levels by index, so levels must have at least as many entries as macs.
	 */
	public void saveSignalLevels(ArrayList<String> macs, int[] levels) {
		savedNetworks.clear();
		int i = 0;
		for (String mac: macs) {
			savedNetworks.add(mac+":"+Integer.toString(levels[i++]));
		}
	}

	@Override
	public void onWifiStateChanged(boolean enabled) {
		// The first call compares against the state read in initialize, so the listener hears only
		// real transitions.
		if (wifiEnabled != enabled) {
			((PeerEventListener)context).onStateChanged(enabled);
		}

		/* save recent state */
		wifiEnabled = enabled;
	}

	/**
	 * Always returns true. Calling it again registers a second receiver and overwrites the
	 * reference that destroy unregisters.
	 */
	public boolean initialize(Context context, boolean asServer) {

		this.context = context; 
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wifiEnabled = wifiManager.isWifiEnabled();
		
		// The scan and RSSI actions below are registered only in client mode, matching this scan
		// setup.
		if (!asServer) {
			clearSignalLevels();
			requestScanAlways();
			startScanning();
		}
		
		receiver = new WifiStateReceiver(this);		
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
		filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		
		if (!asServer) {
			filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
			filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
		}
		
		session = ControlFacade.getInstance();				

		this.context.registerReceiver(receiver, filter);

		return true;
	}

	public boolean sendCommand(String command, String peerId, boolean mainChannel) {
		// Every command goes out with the "command:" prefix.
		command = "command:"+command;
		session.sendTo(peerId, command, mainChannel);
		return true;
	}

	public void enableWifi(boolean enable) {
		wifiManager.setWifiEnabled(enable);
	}	

	public boolean startSync(String host) {
		session.startSync(host);
		return true;
	}

	/**
	 * starts the mobile hotspot, then waits in the background for a peer to show up in the ARP table
	 */
	public boolean startHotspot(String SSID, String password) {
		// Disables station Wi-Fi, then enables the access point through the reflective
		// setWifiApEnabled call. Any exception is reported and makes the method return false, and
		// no poller is started in that case.
		boolean result = true; 
		try {

			enableWifi(false);

			Method method = WifiManager.class.getMethod("setWifiApEnabled", new Class[]{WifiConfiguration.class,Boolean.TYPE});
			WifiConfiguration netConfig = new WifiConfiguration ();

			// A non-empty password gives a hidden WPA/WPA2-PSK network; otherwise the network is
			// open.
			if (password != null && !password.equals("")) {
				netConfig.SSID = SSID;
				netConfig.preSharedKey = password;

				netConfig.hiddenSSID = true;

				netConfig.status = WifiConfiguration.Status.ENABLED;

				netConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
				netConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
				netConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
				netConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
				netConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
				netConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
				netConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

			} else {
				netConfig.SSID = SSID;
				netConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
				netConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
				netConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
				netConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			}

			method.invoke(wifiManager, netConfig,true);

			final Runnable connectWaiter = new Runnable() {
				public void run() {
					// Polls once a second until readArpTable finds a reachable matching entry,
					// then connects once. Each pass also waits up to 300 ms per ARP row.
					while (true) {
						ArrayList<ArpEntry> arpAddresses = readArpTable(true, true);
						if (arpAddresses != null && arpAddresses.size() > 0) {
							connectTo(arpAddresses);
							break;
						}

						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							//interrupted by stop(), give up waiting
							break;
						}            
					}
				}
			};

			// Kept so that stop can interrupt the wait.
			connectThread = new Thread(connectWaiter);
			connectThread.start();
		} catch(Exception e) {
			FirebaseCrash.report(e);
			result = false;
		}

		return result;
	}	

	public void stop() {
		// Tears down the hotspot and workers before resetting the session.
		stopHotspot();
		if (scanThread != null) scanThread.interrupt();
		if (connectThread != null) connectThread.interrupt();		
		session.reset();
	}  	

	public void setScanning(boolean val) {
		scanning = val;
	}

	public boolean sendFile(String path, String peerId) {
		// Resets send progress before setting the new total and name, so the percentage is
		// computed against this file.
		connecting = true;
		resetSendState();

		FileInfo info = new FileInfo(path);		
		setSendTotal(info.getSize());
		setCurrentName(info.getName());

		session.sendFile(peerId, path, info.toString());	

		return true;
	}

	@SuppressLint("InlinedApi")
	public void requestScanAlways(){
		// Preference "j" defaults to true and is set to false after the first check, so the prompt
		// appears at most once while preferences last. The flag is cleared even when the SDK check
		// skips the prompt.
		boolean doNotAskAgain = context.getSharedPreferences("LORDEDEX_SHARED_PREFS",0).getBoolean("j", true);
		if (doNotAskAgain && !wifiManager.isScanAlwaysAvailable()) {
			if(Build.VERSION.SDK_INT >= 18){
				Intent scanIntent = new Intent(WifiManager.ACTION_REQUEST_SCAN_ALWAYS_AVAILABLE);
				scanIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  //must set this for non activity to startActivity
				context.startActivity(scanIntent);
			}
			context.getSharedPreferences("LORDEDEX_SHARED_PREFS",0).edit().putBoolean("j", false).commit();
		}
	}

	public void destroy() {
		// Stops first, then unregisters the receiver registered in initialize.
		stop();
		this.context.unregisterReceiver(receiver);	
	}

	/**
	 * resets the progress state of an incoming transfer
	 */
	public void resetTransferState() {
		lastReportedPercent = 0;		
		receiveName = "";
		transferTotal = 0;
	}

	public void resetSendState() {
		lastSentPercent = 0;
		currentName = "";
		sendTotal = 0;		
	}

	public ArrayList<String> getSavedNetworks() {
		// Returns the live list, not a copy.
		return savedNetworks;
	}
	
	public boolean isScanning() {    		
		return scanning;
	}	

	public void startScanning() {
		setScanning(true);
		// The startScan result is ignored; the watchdog below covers scans that never finish.
		if (!wifiManager.startScan()) {
		}

		/* restart wifi if no scan results arrived within 5 seconds */
		final Runnable scanThreadWaiter = new Runnable() {
			public void run() {
				try {
					Thread.sleep(5000);
					// Still scanning after 5 seconds means onScanFinished never ran, so Wi-Fi is
					// switched off and on again.
					if (isScanning()) {
						wifiManager.setWifiEnabled(false);
						wifiManager.setWifiEnabled(true);
					}
				} catch (InterruptedException e) {
				}            
			}
		};

		scanThread = new Thread(scanThreadWaiter);
		scanThread.start();  
	}

	/**
	 * Keeps each stored MAC but sets its level to -200, so the next scan of the same access points
	 * is reported as UPDATE. Surviving entries are packed into slots starting at k0.
	 */
	public void clearSignalLevels() {
		int slot=0;
		ArrayList<String> oldMacs = new ArrayList<String>();
		SharedPreferences prefs = context.getSharedPreferences("LORDEDEX_SHARED_PREFS",0);

		for (slot=0; slot < 3; slot++) {
			String line = prefs.getString("k"+Integer.toString(slot), null);
			if (line != null) {
				String[] split = line.split(":");
				oldMacs.add(split[0]);
			}
		}

		SharedPreferences.Editor editor = prefs.edit();
		slot=0;	
		for (String oldMac: oldMacs) {
			editor.putString("k"+Integer.toString(slot), oldMac+":-200");
			editor.commit();
			slot++;
		}
	}

	/**
	 * Returns up to three "mac:level" lines from slots k0 to k2 and skips empty slots.
	 */
	public ArrayList<String> loadSavedNetworks() {
		int slot=0;
		ArrayList<String> out = new ArrayList<String>();
		SharedPreferences prefs = context.getSharedPreferences("LORDEDEX_SHARED_PREFS",0);

		for (slot=0; slot < 3; slot++) {
			String line = prefs.getString("k"+Integer.toString(slot), null);
			if (line != null) {
				out.add(line);
			}
		}

		return out;
	}

	/**
	 * Writes savedNetworks into slots starting at k0 and puts null into the remaining slots, which
	 * removes those keys.
	 */
	public void saveSavedNetworks() {
		int slot=0;
		SharedPreferences prefs = context.getSharedPreferences("LORDEDEX_SHARED_PREFS",0);
		SharedPreferences.Editor editor = prefs.edit();

		for (String network: savedNetworks) {
			editor.putString("k"+Integer.toString(slot), network);
			editor.commit();
			slot++;
		}

		while (slot < 3) {
			editor.putString("k"+Integer.toString(slot), null);
			editor.commit();
			slot++;
		}

	}	

	/**
	 * Turns the access point off, then turns station Wi-Fi back on. Failures are reported and
	 * return false.
	 */
	public boolean stopHotspot() {
		boolean result = true;
		try {
			Method method = WifiManager.class.getMethod("setWifiApEnabled", new Class[]{WifiConfiguration.class,Boolean.TYPE});
			method.invoke(wifiManager, null, false);
			enableWifi(true);
		} catch(Exception e) {
			FirebaseCrash.report(e);
			result = false;
		}

		return result;
	}	

}
