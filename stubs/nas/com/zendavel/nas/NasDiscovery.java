// Stands in for the NAS's answer to the app's LAN discovery packet (format: login.udp.util.Protocols), on loopback.
package com.zendavel.nas;

import com.zendavel.login.udp.util.Protocols;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Answers each discovery request with the stand-in's name, model, MAC and ports (the HTTP
 * stand-in's port as admin and web port). It listens on loopback, on the port of the
 * qnote.discovery.port setting when that is set, else on a free port; the app's UDPControllPoint
 * sends its request to qnote.discovery.address / qnote.discovery.port, so a test points it here
 * with {@code System.setProperty("qnote.discovery.address", d.getAddress())} and
 * {@code System.setProperty("qnote.discovery.port", String.valueOf(d.getPort()))}.
 */
public class NasDiscovery {
	private final NasStandIn nas;
	private final DatagramSocket socket;
	private final Thread thread;
	private volatile int requests;

	private NasDiscovery(NasStandIn nas) throws SocketException {
		this.nas = nas;
		socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("qnote.discovery.port", 0)));
		thread = new Thread(this::serve, "nas-standin-discovery");
		thread.setDaemon(true);
	}

	static NasDiscovery start(NasStandIn nas) throws SocketException {
		NasDiscovery d = new NasDiscovery(nas);
		d.thread.start();
		return d;
	}

	void stop() {
		socket.close();
	}

	public String getAddress() {
		return socket.getLocalAddress().getHostAddress();
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	/** How many discovery requests were answered. */
	public int getRequests() {
		return requests;
	}

	/** A locally administered MAC made from the HTTP port, so each stand-in is its own device. */
	public byte[] getMacAddress() {
		int port = nas.getPort();
		return new byte[] { 0x02, 0, 0, 0, (byte) (port >> 8), (byte) port };
	}

	private void serve() {
		byte[] buf = new byte[2048];
		while (!socket.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(packet);
				byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
				if (Protocols.getCmdHeaderCommandId(data) == Protocols.CMD_DISCOVERY_REQUEST) {
					byte[] reply = reply();
					socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
					requests++;
				}
			} catch (IOException e) {
				// closed by stop(), or a reply that could not be sent
			}
		}
	}

	private byte[] reply() {
		ByteArrayOutputStream tlv = new ByteArrayOutputStream();
		text(tlv, Protocols.TAG_SERVER_NAME, nas.getServerName());
		record(tlv, Protocols.TAG_MAC_LIST, getMacAddress());
		number(tlv, Protocols.TAG_CONFIGURED, 1);
		text(tlv, Protocols.TAG_MODEL_NAME, nas.getModelName());
		text(tlv, Protocols.TAG_DISPLAY_MODEL_NAME, nas.getModelName());
		number(tlv, Protocols.TAG_ADMIN_PORT, nas.getPort());
		number(tlv, Protocols.TAG_WEB_PORT, nas.getPort());
		byte[] records = tlv.toByteArray();
		byte[] packet = Protocols.createCmdHeader(Protocols.CMD_DISCOVERY_REPLY, getMacAddress(), records.length);
		System.arraycopy(records, 0, packet, Protocols.HEADER_LENGTH, records.length);
		return packet;
	}

	private static void text(ByteArrayOutputStream out, int tag, String value) {
		record(out, tag, value.getBytes(StandardCharsets.UTF_8));
	}

	private static void number(ByteArrayOutputStream out, int tag, int value) {
		record(out, tag, new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value });
	}

	private static void record(ByteArrayOutputStream out, int tag, byte[] value) {
		out.write(tag >> 8);
		out.write(tag);
		out.write(value.length >> 8);
		out.write(value.length);
		out.write(value, 0, value.length);
	}
}
