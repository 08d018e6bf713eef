/*
 * Turns either a typed char or an Android key event into a key code plus a shift flag. The char
 * constructor runs mapChar, which picks both values from the character alone. The key-event
 * constructor stores the caller's shift first and then runs mapKeyCode, which may fold shift into
 * the code and clear it. Callers read the result through isShift and getKeyCode after
 * construction.
 */
package com.pellevex.usbmobilemonitor.protocol;

import android.inputmethodservice.Keyboard;
import android.view.KeyEvent;

public class KeyCodeMapper {

	private boolean shift = false;

	private int keyCode = 0;

	public KeyCodeMapper(char ch) {
		mapChar(ch);
	}

	public KeyCodeMapper(int keyCode, int unicode, boolean shift, boolean keyDown) {
		// shift must be stored before mapKeyCode runs, because its default branch reads it to
		// choose upper case.
		this.shift = shift;
		mapKeyCode(keyCode, unicode);
	}

	private void mapChar(char ch) {
		switch (ch) {
		case '0':
		case '1':
		case '2':
		case '3':
		case '4':
		case '5':
		case '6':
		case '7':
		case '8':
		case '9':
			// Digits map to 0x30 plus their value, which equals their char code; for example, '7'
			// gives 0x37.
			keyCode = 0x30 + ch - '0';
			shift = false;
			break;

		// The shifted digit-row symbols reuse the digit codes with shift on; for example, '!'
		// gives 0x31 and ')' gives 0x30.
		case ')':
			keyCode = 0x30;
			shift = true;
			break;
		case '!':
			keyCode = 0x31;
			shift = true;
			break;
		case '@':
			keyCode = 0x32;
			shift = true;
			break;
		case '#':
			keyCode = 0x33;
			shift = true;
			break;
		case '$':
			keyCode = 0x34;
			shift = true;
			break;
		case '%':
			keyCode = 0x35;
			shift = true;
			break;
		case '^':
			keyCode = 0x36;
			shift = true;
			break;
		case '&':
			keyCode = 0x37;
			shift = true;
			break;
		case '*':
			keyCode = 0x38;
			shift = true;
			break;
		case '(':
			keyCode = 0x39;
			shift = true;
			break;

		// From here on, each unshifted and shifted pair shares one code and differs only in shift;
		// for example, '-' and '_' both give 0xBD.
		case '=':
			keyCode = 0xBB;
			shift = false;
			break;
		case '+':
			keyCode = 0xBB;
			shift = true;
			break;
		case ',':
			keyCode = 0xBC;
			shift = false;
			break;
		case '<':
			keyCode = 0xBC;
			shift = true;
			break;
		case '-':
			keyCode = 0xBD;
			shift = false;
			break;
		case '_':
			keyCode = 0xBD;
			shift = true;
			break;
		case '.':
			keyCode = 0xBE;
			shift = false;
			break;
		case '>':
			keyCode = 0xBE;
			shift = true;
			break;
		case '/':
			keyCode = 0xBF;
			shift = false;
			break;
		case '?':
			keyCode = 0xBF;
			shift = true;
			break;

		case '`':
			keyCode = 0xC0;
			shift = false;
			break;
		case '~':
			keyCode = 0xC0;
			shift = true;
			break;

		case ';':
			keyCode = 0xBA;
			shift = false;
			break;
		case ':':
			keyCode = 0xBA;
			shift = true;
			break;
		case '\\':
			keyCode = 0xDC;
			shift = false;
			break;
		case '|':
			keyCode = 0xDC;
			shift = true;
			break;
		case '[':
			keyCode = 0xDB;
			shift = false;
			break;
		case '{':
			keyCode = 0xDB;
			shift = true;
			break;
		case ']':
			keyCode = 0xDD;
			shift = false;
			break;
		case '}':
			keyCode = 0xDD;
			shift = true;
			break;
		case '\'':
			keyCode = 0xDE;
			shift = false;
			break;
		case '\"':
			keyCode = 0xDE;
			shift = true;
			break;
		default:
			// Shift is set only for an upper-case character. So 'a' gives 65 with shift off, 'A'
			// gives 65 with shift on, and characters without case keep shift off.
			keyCode = Character.toUpperCase(ch);
			shift = (Character.toLowerCase(ch) != ch);
		}
	}

	private void mapKeyCode(int keyCode, int unicode) {
		// Starting at 0 means an unlisted key with no positive unicode yields code 0.
		this.keyCode = 0;
		// Every explicit case keeps the caller's shift flag unchanged; only the default branch
		// clears it.
		switch (keyCode) {
		// The KeyEvent delete code and the soft Keyboard delete code both map to 8.
		case KeyEvent.KEYCODE_DEL:
		case Keyboard.KEYCODE_DELETE:
			this.keyCode = 8;
			break;

		case KeyEvent.KEYCODE_TAB:
			this.keyCode = 9;
			break;

		case KeyEvent.KEYCODE_ENTER:
			this.keyCode = 0x0D;
			break;

		case KeyEvent.KEYCODE_PERIOD:
			this.keyCode = 0xBE;
			break;

		case KeyEvent.KEYCODE_COMMA:
			this.keyCode = 0xBC;
			break;

		case Keyboard.KEYCODE_SHIFT:
			this.keyCode = 0x10;
			break;

		case KeyEvent.KEYCODE_DPAD_LEFT:
			this.keyCode = 0x25;
			break;

		case KeyEvent.KEYCODE_DPAD_RIGHT:
			this.keyCode = 0x27;
			break;

		case KeyEvent.KEYCODE_DPAD_UP:
			this.keyCode = 0x26;
			break;

		case KeyEvent.KEYCODE_DPAD_DOWN:
			this.keyCode = 0x28;
			break;

		case KeyEvent.KEYCODE_GRAVE:
			this.keyCode = 0xC0;
			break;

		case KeyEvent.KEYCODE_MINUS:
			this.keyCode = 0xBD;
			break;

		case KeyEvent.KEYCODE_EQUALS:
			this.keyCode = 0xBB;
			break;

		case KeyEvent.KEYCODE_LEFT_BRACKET:
			this.keyCode = 0xDB;
			break;

		case KeyEvent.KEYCODE_RIGHT_BRACKET:
			this.keyCode = 0xDD;
			break;

		case KeyEvent.KEYCODE_BACKSLASH:
			this.keyCode = 0xDC;
			break;

		case KeyEvent.KEYCODE_SEMICOLON:
			this.keyCode = 0xBA;
			break;

		case KeyEvent.KEYCODE_APOSTROPHE:
			this.keyCode = 0xDE;
			break;

		case KeyEvent.KEYCODE_SLASH:
			this.keyCode = 0xBF;
			break;

		// The formula relies on KEYCODE_0 to KEYCODE_9 being consecutive; KEYCODE_5 gives 0x30+5 =
		// 0x35.
		case KeyEvent.KEYCODE_0:
		case KeyEvent.KEYCODE_1:
		case KeyEvent.KEYCODE_2:
		case KeyEvent.KEYCODE_3:
		case KeyEvent.KEYCODE_4:
		case KeyEvent.KEYCODE_5:
		case KeyEvent.KEYCODE_6:
		case KeyEvent.KEYCODE_7:
		case KeyEvent.KEYCODE_8:
		case KeyEvent.KEYCODE_9:
			// digit keys map to their ASCII codes
			this.keyCode = 0x30 + keyCode - KeyEvent.KEYCODE_0;
			break;

		default:
			// Shift is folded into the code here. Unicode 'a' (97) with shift gives 65, and
			// without shift it stays 97; shift is cleared either way. A unicode of 0 or less
			// leaves the code at 0.
			if (unicode > 0) {
				if (shift)
					this.keyCode = Character.toUpperCase((char) unicode);
				else
					this.keyCode = unicode;
			}
			shift = false;
		}
	}

	public boolean isShift() {
		return shift;
	}

	public int getKeyCode() {
		return keyCode;
	}

}
