package com.lordedex.wifi;

/**
 * One line of the ARP table: a neighbour's IP and MAC address (the interface, reachability and
 * vendor match that readArpTable finds are not kept, nothing reads them).
 */
public class ArpEntry {
	private String ip;
	private String mac;

	/**
	 * device, reachable and vendor are taken and dropped; only ip and mac can be read back.
	 */
	public ArpEntry(String ip, String mac, String device, boolean reachable, boolean vendor) {
		this.ip = ip;
		this.mac = mac;
	}

	public String getIp() {
		return ip;
	}

	public String getMac() {
		return mac;
	}
}
