/*
 * Command-7000 packet that carries positionX and positionY as two little-endian ints after the
 * header, 16 bytes in all; length 8 counts only those two ints.
 */
package com.pellevex.usbmobilemonitor.protocol;

public class PointPacket extends Packet {

	public int positionX;
	public int positionY;

	public PointPacket() {
		length = 8;
		command.setCode(7000);
	}

	public PointPacket(int x, int y) {
		this();
		positionX = x;
		positionY = y;
	}

	@Override
	public int size() {
		return super.size() + 8;
	}

	@Override
	public void write(byte[] buffer) {
		super.write(buffer);
		writeInts(new int[] {
				positionX, positionY
		}, buffer, super.size());
	}
}
