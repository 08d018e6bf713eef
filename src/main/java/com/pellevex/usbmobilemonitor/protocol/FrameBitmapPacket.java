/*
 * Decodes a body of four little-endian ints (originX, originY, stride, imageSize) followed by an
 * encoded image into a Bitmap; only the bitmap is exposed.
 */
package com.pellevex.usbmobilemonitor.protocol;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class FrameBitmapPacket extends Packet {

	private int originX;

	private int originY;

	private int stride;

	private int imageSize;

	private Bitmap bitmap;
	
	public FrameBitmapPacket(Packet packet) {
		super(packet);
	}
	
	@Override
	public int parse(byte[] buffer, int startIndex) {
		try {
			int index = startIndex;
			originX = readInt(buffer, index);
			index += 4;
			originY = readInt(buffer, index);
			index += 4;
			stride = readInt(buffer, index);
			index += 4;
			imageSize = readInt(buffer, index);
			
			//decode byte array and strip the bitmap header
			bitmap = BitmapFactory.decodeByteArray(buffer, startIndex + 16, imageSize);
			
		} catch (Exception e) {
			return 0;
		}
		
		return 1;
	}
	
	public Bitmap getBitmap() {
		return bitmap;
	}

}
