/*
 * A Serializable record of a Roku. Two records are equal by uuid and sort by friendly name. A
 * record without a uuid is treated as a manual entry whose location holds a bare host, and its URL
 * is built from that host.
 */
package com.zallezo.roku_remote_wear;

import java.io.Serializable;

public class RokuDevice implements Serializable, Comparable<RokuDevice>{
	private String uuid = null;
	private String location = null;
	private String friendlyName = null;
	private int order;
	private boolean enabled = false;
	
	public RokuDevice() {
		order = -1;
	}
	
	public RokuDevice(int order, String uuid, String location, String friendlyName) {
		super();
		this.order = order;
		this.uuid = uuid;
		this.location = location;
		this.friendlyName = friendlyName;
	}
	
	public RokuDevice(String uuid, String location, String friendlyName) {
		this(-1, uuid, location, friendlyName);
	}
	
	/**
	 * A null own name gives 0; otherwise the name is compared with the other record's name.
	 */
	public int compareNames(RokuDevice rd){
		if (getFriendlyName() != null)
			return getFriendlyName().compareTo(rd.getFriendlyName());
		return 0;
	}

	public String getUrl() {
		if (uuid == null) {
			return "http://" + getHost() + ":" + 8060 + "/";
		} else {
			return location;
		}
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getHost() {
		String host = location;
		if (location != null) {
			host = location.replaceAll("http://", "");
			host = host.replaceAll(":8060/", "");
		}
		return host;
	}
	
	public void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}
	
	public int getOrder() {
		return order;
	}

	@Override
	public int compareTo(RokuDevice rd) {
		return compareNames(rd);
	}

	public String getUuid() {
		return uuid;
	}

	public String getLocation() {
		return location;
	}
	
	@Override
	public boolean equals(Object o) {
		// A record without a uuid equals nothing, not even itself.
		if (getUuid() != null) {
			return getUuid().equals(((RokuDevice)o).getUuid());
		}
		return false;
	}
	
	public String getFriendlyName() {
		return friendlyName;
	}

	@Override
	public String toString() {
		return friendlyName;
	}
}
