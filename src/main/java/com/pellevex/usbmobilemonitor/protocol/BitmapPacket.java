/*
 * Decodes a body of six little-endian ints followed by an encoded image into an Android Bitmap,
 * plus its origin and size. It is built from a Packet whose header was already read, and it shares
 * that Packet's command and length.
 */
package com.pellevex.usbmobilemonitor.protocol;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapPacket extends Packet {

	private int originX;

	private int originY;

	private int sourceRowBytes;

	private int imageSize;

	private int width;

	private int height;

	private Bitmap bitmap;
	
	public BitmapPacket(Packet packet) {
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
			sourceRowBytes = readInt(buffer, index);
			index += 4;
			imageSize = readInt(buffer, index);
			index += 4;
			width = readInt(buffer, index);
			index += 4;
			height = readInt(buffer, index);
			
			//decode byte array and strip the bitmap header
			bitmap = BitmapFactory.decodeByteArray(buffer, startIndex + 24, imageSize);
			
		} catch (Exception e) {
			return 0;
		}
		
		return 1;
	}

	public int getOriginX() {
		return originX;
	}

	public int getOriginY() {
		return originY;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
	
	public Bitmap getBitmap() {
		return bitmap;
	}

}
