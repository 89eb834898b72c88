/*
 * Holds the server's network details from sys/network: its name, its public, private and DNS
 * address lists, and a default and an external port.
 */
package com.zendavel.qnote.api.model;

import java.util.ArrayList;

/**
 * Reply of sys/network: server name, address lists and ports used to build public links.
 */
public class GetSysNetworkOutput {
	private String server_name;
	/**
	 * The getters return these same ArrayList objects, so a caller's edits change the stored
	 * lists; each list is null until set.
	 */
	private ArrayList<String> public_ip_list;
	private ArrayList<String> private_ip_list;
	private ArrayList<String> dns_list;
	/**
	 * Ports are kept as strings; turning one into a number with Integer.parseInt throws
	 * NumberFormatException on null or non-digit text.
	 */
	private String default_port;
	private String external_port;

	public void setServer_name(String server_name) {
		this.server_name = server_name;
	}

	public ArrayList<String> getPublic_ip_list() {
		return public_ip_list;
	}

	public void setPublic_ip_list(ArrayList<String> public_ip_list) {
		this.public_ip_list = public_ip_list;
	}

	public ArrayList<String> getPrivate_ip_list() {
		return private_ip_list;
	}

	public void setPrivate_ip_list(ArrayList<String> private_ip_list) {
		this.private_ip_list = private_ip_list;
	}

	public ArrayList<String> getDns_list() {
		return dns_list;
	}

	public void setDns_list(ArrayList<String> dns_list) {
		this.dns_list = dns_list;
	}

	public String getDefault_port() {
		return default_port;
	}

	public void setDefault_port(String default_port) {
		this.default_port = default_port;
	}

	public String getExternal_port() {
		return external_port;
	}

	public void setExternal_port(String external_port) {
		this.external_port = external_port;
	}
}
