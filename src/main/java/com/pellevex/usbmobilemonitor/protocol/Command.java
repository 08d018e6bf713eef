/*
 * Holds a packet's command code, which is -1 until set. setCode accepts only the listed codes; any
 * other code throws IllegalArgumentException and leaves the old code in place.
 */
package com.pellevex.usbmobilemonitor.protocol;

public class Command {

	private int code = -1;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		switch (code) {
		case 2000:
		case 3000:
		case 5000:
		case 7000:
		case 8000:
		case 9000:
		case 9100:
		case 10000:
        case 10002:
        case 10003:
			break;
		default:
			throw new IllegalArgumentException();
		}
		this.code = code;
	}
}
