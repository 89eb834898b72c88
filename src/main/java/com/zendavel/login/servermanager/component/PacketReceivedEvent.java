package com.zendavel.login.servermanager.component;

/**
 * Called by UDPControllPoint, on its receiving thread, for every packet that arrives.
 */
public interface PacketReceivedEvent {
	void fire(PacketReceivedEventParam param);
}
