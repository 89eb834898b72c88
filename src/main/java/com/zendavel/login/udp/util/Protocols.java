package com.zendavel.login.udp.util;

import java.util.ArrayList;

/**
 * The LAN discovery packet format, for the app (UDPControllPoint, SearchLocalServerList) and for
 * anything that answers it.
 *
 * Every packet is a header followed by TLV records; all numbers are big-endian.
 * <pre>
 * header (HEADER_LENGTH = 14 bytes)
 *   0  4 bytes  magic "ZDLS" (MAGIC)
 *   4  1 byte   version (VERSION = 1)
 *   5  1 byte   command id: CMD_DISCOVERY_REQUEST (0) from the app, CMD_DISCOVERY_REPLY (1)
 *               from a NAS
 *   6  6 bytes  MAC address of the sender (zeros in a request)
 *  12  2 bytes  length of the TLV area that follows
 * TLV record
 *   2 bytes tag, 2 bytes value length, then the value
 *   text values (TAG_SERVER_NAME, TAG_MODEL_NAME, TAG_DISPLAY_MODEL_NAME): UTF-8, no terminator
 *   number values (TAG_CONFIGURED, the port tags): 1 to 4 bytes, unsigned big-endian
 *   TAG_MAC_LIST: 6 bytes per MAC address, one after the other
 * </pre>
 * A request is a bare header. A reply carries at least TAG_SERVER_NAME and TAG_ADMIN_PORT; a
 * missing port makes the app use its default. Replies go back to the address and port the
 * request came from.
 */
public class Protocols {
	public static final byte[] MAGIC = { 'Z', 'D', 'L', 'S' };
	public static final int VERSION = 1;

	public static final int OFFSET_VERSION = 4;
	public static final int OFFSET_COMMAND_ID = 5;
	public static final int OFFSET_MAC_ADDRESS = 6;
	public static final int OFFSET_TLV_LENGTH = 12;
	public static final int HEADER_LENGTH = 14;
	public static final int MAC_ADDRESS_LENGTH = 6;
	/** tag (2 bytes) + value length (2 bytes) */
	public static final int TLV_HEADER_LENGTH = 4;

	public static final int CMD_DISCOVERY_REQUEST = 0;
	public static final int CMD_DISCOVERY_REPLY = 1;

	public static final int TAG_SERVER_NAME = 1;
	public static final int TAG_MAC_LIST = 16;
	public static final int TAG_CONFIGURED = 32;
	public static final int TAG_MODEL_NAME = 40;
	public static final int TAG_ADMIN_PORT = 53;
	public static final int TAG_DISPLAY_MODEL_NAME = 73;
	public static final int TAG_WEB_PORT = 261;
	public static final int TAG_WEB_PORT_SSL = 262;
	public static final int TAG_ADMIN_PORT_SSL = 263;

	/** UDP port a NAS listens on for discovery requests, unless the qnote.discovery.port setting says otherwise. */
	public static final int DEFAULT_DISCOVERY_PORT = 8097;

	/**
	 * A header with the given command, MAC (null for zeros) and TLV area length, followed by
	 * tlvLength zero bytes for the caller to fill.
	 */
	public static byte[] createCmdHeader(int commandId, byte[] macAddress, int tlvLength) {
		byte[] buf = new byte[HEADER_LENGTH + tlvLength];
		System.arraycopy(MAGIC, 0, buf, 0, MAGIC.length);
		buf[OFFSET_VERSION] = (byte) VERSION;
		buf[OFFSET_COMMAND_ID] = (byte) commandId;
		if (macAddress != null) {
			System.arraycopy(macAddress, 0, buf, OFFSET_MAC_ADDRESS, Math.min(macAddress.length, MAC_ADDRESS_LENGTH));
		}
		buf[OFFSET_TLV_LENGTH] = (byte) (tlvLength >> 8);
		buf[OFFSET_TLV_LENGTH + 1] = (byte) tlvLength;
		return buf;
	}

	/**
	 * The command id, or -1 when buf is not a discovery packet.
	 */
	public static int getCmdHeaderCommandId(byte[] buf) {
		if (!isValidHeader(buf, (buf == null) ? 0 : buf.length)) {
			return -1;
		}
		return buf[OFFSET_COMMAND_ID] & 0xff;
	}

	/**
	 * The header's MAC address as "00:11:22:AA:BB:CC", or "" when buf is not a discovery packet.
	 */
	public static String getCmdHeaderMacAddress(byte[] buf) {
		if (!isValidHeader(buf, (buf == null) ? 0 : buf.length)) {
			return "";
		}
		return formatMac(buf, OFFSET_MAC_ADDRESS);
	}

	/**
	 * Copies the value of the first record with this tag into out (at most outLength bytes) and
	 * returns the number of bytes copied, or -1 when there is no such record.
	 */
	public static int getTagData(byte[] buf, int bufLength, int tag, byte[] out, int outLength) {
		int offset = findTag(buf, bufLength, tag);
		if (offset < 0) {
			return -1;
		}
		int length = readUnsigned16(buf, offset + 2);
		int count = Math.min(length, Math.min(outLength, out.length));
		System.arraycopy(buf, offset + TLV_HEADER_LENGTH, out, 0, count);
		return count;
	}

	/**
	 * The number held by the first record with this tag, or -1 when there is no such record or
	 * its value is not 1 to 4 bytes long.
	 */
	public static int getTagDataInt(byte[] buf, int bufLength, int tag) {
		int offset = findTag(buf, bufLength, tag);
		if (offset < 0) {
			return -1;
		}
		int length = readUnsigned16(buf, offset + 2);
		if (length < 1 || length > 4) {
			return -1;
		}
		int value = 0;
		for (int i = 0; i < length; i++) {
			value = (value << 8) | (buf[offset + TLV_HEADER_LENGTH + i] & 0xff);
		}
		return value;
	}

	/**
	 * The MAC addresses of the TAG_MAC_LIST record, 6 bytes each; empty when there is none.
	 */
	public static ArrayList<byte[]> getMacAddressListInBytes(byte[] buf) {
		ArrayList<byte[]> list = new ArrayList<byte[]>();
		int offset = findTag(buf, (buf == null) ? 0 : buf.length, TAG_MAC_LIST);
		if (offset < 0) {
			return list;
		}
		int length = readUnsigned16(buf, offset + 2);
		int start = offset + TLV_HEADER_LENGTH;
		for (int i = 0; i + MAC_ADDRESS_LENGTH <= length; i += MAC_ADDRESS_LENGTH) {
			byte[] mac = new byte[MAC_ADDRESS_LENGTH];
			System.arraycopy(buf, start + i, mac, 0, MAC_ADDRESS_LENGTH);
			list.add(mac);
		}
		return list;
	}

	private static boolean isValidHeader(byte[] buf, int bufLength) {
		if (buf == null || bufLength < HEADER_LENGTH || buf.length < bufLength) {
			return false;
		}
		for (int i = 0; i < MAGIC.length; i++) {
			if (buf[i] != MAGIC[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Offset of the first record with this tag, or -1. Records running past the TLV area or the
	 * buffer end the search.
	 */
	private static int findTag(byte[] buf, int bufLength, int tag) {
		if (!isValidHeader(buf, bufLength)) {
			return -1;
		}
		int end = Math.min(bufLength, HEADER_LENGTH + readUnsigned16(buf, OFFSET_TLV_LENGTH));
		int offset = HEADER_LENGTH;
		while (offset + TLV_HEADER_LENGTH <= end) {
			int recordTag = readUnsigned16(buf, offset);
			int length = readUnsigned16(buf, offset + 2);
			if (offset + TLV_HEADER_LENGTH + length > end) {
				return -1;
			}
			if (recordTag == tag) {
				return offset;
			}
			offset += TLV_HEADER_LENGTH + length;
		}
		return -1;
	}

	private static int readUnsigned16(byte[] buf, int offset) {
		return ((buf[offset] & 0xff) << 8) | (buf[offset + 1] & 0xff);
	}

	private static String formatMac(byte[] buf, int offset) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < MAC_ADDRESS_LENGTH; i++) {
			if (i > 0) {
				sb.append(':');
			}
			sb.append(String.format("%02X", buf[offset + i] & 0xff));
		}
		return sb.toString();
	}
}
