/*
 * Header-only packet with command 8000 and length 0; size and write are Packet's.
 */
package com.pellevex.usbmobilemonitor.protocol;

public class StatusPacket extends Packet {

	public StatusPacket() {
		length = 0;
		command.setCode(8000);
	}

	@Override
	public int size() {
		return super.size();
	}

	@Override
	public void write(byte[] buffer) {
		super.write(buffer);
	}
}
