package com.zendavel.login.servermanager.component;

import com.zendavel.common.debug.DebugLog;
import com.zendavel.login.udp.util.Protocols;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * Searches the LAN for NAS devices: sends one discovery request (see Protocols) and hands every
 * reply to the event until asyncStop(). The request goes to the address in the system property
 * qnote.discovery.address (default the broadcast address 255.255.255.255) and the port in
 * qnote.discovery.port (default Protocols.DEFAULT_DISCOVERY_PORT).
 */
public class UDPControllPoint {
	public static final String PROPERTY_DISCOVERY_ADDRESS = "qnote.discovery.address";
	public static final String PROPERTY_DISCOVERY_PORT = "qnote.discovery.port";
	private static final String DEFAULT_DISCOVERY_ADDRESS = "255.255.255.255";
	private static final int RECEIVE_BUFFER_SIZE = 4096;
	/** How often, in ms, the receiving thread looks whether it was stopped. */
	private static final int RECEIVE_TIMEOUT = 500;

	private DatagramSocket mSocket = null;
	/** The thread of the running search; a thread that is no longer this one stops. */
	private volatile Thread mReceiveThread = null;

	/**
	 * Opens the socket and starts the thread that sends the request and receives the replies.
	 * Throws when no socket can be opened.
	 */
	public synchronized void asyncStart(final PacketReceivedEvent event) throws SocketException {
		asyncStop();
		final DatagramSocket socket = new DatagramSocket();
		socket.setBroadcast(true);
		socket.setSoTimeout(RECEIVE_TIMEOUT);
		mSocket = socket;
		mReceiveThread = new Thread("UDPControllPoint") {
			@Override
			public void run() {
				try {
					sendRequest(socket);
				} catch (IOException e) {
					DebugLog.log("discovery request failed: " + e);
				}
				byte[] buf = new byte[RECEIVE_BUFFER_SIZE];
				while (mReceiveThread == this) {
					DatagramPacket packet = new DatagramPacket(buf, buf.length);
					try {
						socket.receive(packet);
					} catch (SocketTimeoutException e) {
						continue;
					} catch (IOException e) {
						// closed by asyncStop, or the network went away
						break;
					}
					if (mReceiveThread == this && event != null) {
						byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
						event.fire(new PacketReceivedEventParam(data, String.valueOf(packet.getAddress())));
					}
				}
				socket.close();
			}
		};
		mReceiveThread.start();
	}

	/**
	 * Stops receiving; no event is fired after this returns, except one already being delivered.
	 */
	public synchronized void asyncStop() {
		Thread thread = mReceiveThread;
		mReceiveThread = null;
		if (mSocket != null) {
			mSocket.close();
			mSocket = null;
		}
		if (thread != null) {
			thread.interrupt();
		}
	}

	private void sendRequest(DatagramSocket socket) throws IOException {
		String address = System.getProperty(PROPERTY_DISCOVERY_ADDRESS, DEFAULT_DISCOVERY_ADDRESS);
		int port = Integer.getInteger(PROPERTY_DISCOVERY_PORT, Protocols.DEFAULT_DISCOVERY_PORT);
		byte[] request = Protocols.createCmdHeader(Protocols.CMD_DISCOVERY_REQUEST, null, 0);
		socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(address), port));
		DebugLog.log("discovery request sent to " + address + ":" + port);
	}
}
