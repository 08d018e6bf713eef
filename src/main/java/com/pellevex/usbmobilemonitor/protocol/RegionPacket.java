package com.pellevex.usbmobilemonitor.protocol;

public class RegionPacket extends Packet {

	private int value1 = 0;
	private int value2 = 0;
	private int value3 = 0;
	private int value4 = 0;
	private int value5 = 0;
	private int value6 = 0;
	private int value7 = 0;
	
	public RegionPacket(int xleft, int ytop, int xright, int ybottom, int width, int height, int orientation) {
		// Seven ints of payload: 8 + 28 = 36 bytes on the wire, under code 9100.
		length = 28;
		value1 = xleft;
		value2 = ytop;
		value3 = xright;
		value4 = ybottom;
		value5 = width;
		value6 = height;
		value7 = orientation;
		command.setCode(9100);
	}

	@Override
	public int size() {
		return super.size() + 28;
	}

	@Override
	public void write(byte[] buffer) {
		super.write(buffer);
		writeInts(new int[] {
				value1, value2, value3, value4,
				value5, value6, value7
		}, buffer, super.size());
	}
}
