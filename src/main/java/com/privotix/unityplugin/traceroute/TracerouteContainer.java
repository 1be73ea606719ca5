/*
 * Holds one traceroute hop, with its TTL, replying address and up to three reply times, and
 * formats them as one tab-separated line for Unity.
 */
package com.privotix.unityplugin.traceroute;

import java.util.ArrayList;

public class TracerouteContainer {

	private int ttl = 0;
	private String ip = "";

	private String elapsedtime1 = "*";
	private String elapsedtime2 = "*";
	private String elapsedtime3 = "*";

	/**
	 * A null or empty address becomes "*", missing times stay "*", and times beyond the third are
	 * ignored.
	 */
	public TracerouteContainer(int ttl, String ip, ArrayList<String> elapsedtime) {
		
		if (ip==null || ip.isEmpty()) {
			this.ip = "*";
		} else {
			this.ip = ip;
		}
		
		this.ttl = ttl;
		
		int size = elapsedtime.size();
        if (size > 0) {
        	this.elapsedtime1 = elapsedtime.get(0);
        }

        if (size > 1) {
        	this.elapsedtime2 = elapsedtime.get(1);
        }
        
        if (size > 2) {
        	this.elapsedtime3 = elapsedtime.get(2);
        }
	}
	
	public String getIp() {
		return ip;
	}

	@Override
	public String toString() {
		return new StringBuilder(ttl + " \t")
		.append(ip + " \t")
		.append(elapsedtime1 + " \t")
		.append(elapsedtime2 + " \t")
		.append(elapsedtime3).toString();
	}

}
