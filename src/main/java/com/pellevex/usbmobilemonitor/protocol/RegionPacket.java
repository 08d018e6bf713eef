/*
 * Command-9100 packet that sends seven little-endian ints after the header: monitor, left, top,
 * width, height, totalWidth and totalHeight, 36 bytes in all.
 */
package com.pellevex.usbmobilemonitor.protocol;

public class RegionPacket extends Packet {

	private int monitor = 0;
	private int left = 0;
	private int top = 0;
	private int width = 0;
	private int height = 0;
	private int totalWidth = 0;
	private int totalHeight = 0;
	
	public RegionPacket(int monitor, int left, int top, int width, int height, int totalWidth, int totalHeight) {
		// Length 28 is seven four-byte ints, and it must match the 28 added in size.
		length = 28;
		this.monitor = monitor;
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
		this.totalWidth = totalWidth;
		this.totalHeight = totalHeight;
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
				monitor, left, top, width,
				height, totalWidth, totalHeight
		}, buffer, super.size());
	}
}
