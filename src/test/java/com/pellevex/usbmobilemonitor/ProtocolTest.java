/*
 * Checks the app's protocol classes without a device: packets go to bytes through size() and
 * write(), and come back through read() and parse(). Every header is two little-endian ints, a
 * command code then a body length. LicenseInfoPacket turns UTF-16LE reply text into a licence flag
 * or a monitor list. KeyCodeMapper turns a typed character, or a key code with its character, into
 * a key code and a shift flag.
 */
package com.pellevex.usbmobilemonitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import com.pellevex.usbmobilemonitor.protocol.DeviceRectPacket;
import com.pellevex.usbmobilemonitor.protocol.IntPairPacket;
import com.pellevex.usbmobilemonitor.protocol.KeyCodeMapper;
import com.pellevex.usbmobilemonitor.protocol.LicenseInfoPacket;
import com.pellevex.usbmobilemonitor.protocol.Packet;
import com.pellevex.usbmobilemonitor.protocol.PointPacket;
import com.pellevex.usbmobilemonitor.protocol.RectPacket;
import com.pellevex.usbmobilemonitor.protocol.RegionPacket;
import com.pellevex.usbmobilemonitor.protocol.ShortIntPacket;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    /**
     * Sizing the array from size() means a layout test also fails when size() and write()
     * disagree.
     */
    private static byte[] wire(Packet packet) {
        byte[] bytes = new byte[packet.size()];
        packet.write(bytes);
        return bytes;
    }

    /**
     * Reads the bytes back as little-endian ints, so b8 0b 00 00 becomes 3000; a trailing part
     * shorter than four bytes would be dropped.
     */
    private static int[] ints(Packet packet) {
        byte[] bytes = wire(packet);
        int[] ints = new int[bytes.length / 4];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(ints);
        return ints;
    }

    /** Parses a reply text into the packet, after the header, with the reply's own length. */
    private static int parse(LicenseInfoPacket packet, String text) {
        byte[] body = text.getBytes(StandardCharsets.UTF_16LE);
        // Eight empty bytes stand where the header would be, and four zero bytes follow the text;
        // the length counts the text and those four, so "LICENSE=DEMO" gives a 24-byte body, a
        // 36-byte buffer and a length of 28.
        byte[] buffer = new byte[8 + body.length + 4];
        System.arraycopy(body, 0, buffer, 8, body.length);
        packet.length = body.length + 4;
        return packet.parse(buffer, 8);
    }

    private static void assertKey(int code, boolean shift, KeyCodeMapper mapper) {
        assertEquals(code, mapper.getKeyCode());
        assertEquals(shift, mapper.isShift());
    }

    @Test
    public void readAcceptsOnlyKnownCodes() {
        Packet packet = new Packet();
        byte[] header = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(10002).putInt(300).array();
        assertEquals(1, packet.read(header));
        assertEquals(10002, packet.command.getCode());
        assertEquals(300, packet.length);
        header = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(4000).putInt(1).array();
        // An unknown code returns 0 and leaves the previous header's command in place; a 4-byte
        // array, too short for a header, also gives 0.
        assertEquals(0, packet.read(header));
        assertEquals(10002, packet.command.getCode());
        assertEquals(0, packet.read(new byte[4]));
        byte[] framed = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(7).putInt(10003).putInt(40).array();
        // parse reads its header at the given offset, so the leading 7 is skipped.
        assertEquals(1, packet.parse(framed, 4));
        assertEquals(10003, packet.command.getCode());
        assertEquals(40, packet.length);
    }

    @Test
    public void licenceRepliesSetOrClearLicensed() {
        LicenseInfoPacket packet = new LicenseInfoPacket();
        // A licence reply returns 1; any value other than DEMO sets licensed, and DEMO clears it
        // again on the same packet.
        assertEquals(1, parse(packet, "LICENSE=KEY-42"));
        assertTrue(packet.licensed);
        assertEquals(1, parse(packet, "LICENSE=DEMO"));
        assertFalse(packet.licensed);
        // Licensed is set again first, so the next check shows only that an empty value is refused
        // with 0.
        parse(packet, "LICENSE=KEY-42");
        assertEquals(0, parse(packet, "LICENSE="));
        assertEquals(0, parse(new LicenseInfoPacket(), "LICENSE"));
        assertFalse(new LicenseInfoPacket().licensed);
    }

    @Test
    public void monitorsReplyGivesSelectionAndRects() {
        LicenseInfoPacket packet = new LicenseInfoPacket();
        // A monitor reply returns 2: the first number is the selected monitor, and each following
        // four are the left, top, right and bottom of one Rect, so eight numbers give two
        // monitors.
        assertEquals(2, parse(packet, "MONITORS=2,0,0,1920,1080,1920,0,3200,1024"));
        assertEquals(2, packet.selectedMonitor);
        assertArrayEquals(new Rect[] {new Rect(0, 0, 1920, 1080), new Rect(1920, 0, 3200, 1024)}, packet.monitors);
        // One field that is not a number makes the whole reply fail with 0.
        assertEquals(0, parse(packet, "MONITORS=1,0,0,x,1080"));
    }

    @Test
    public void packetsWriteLittleEndianLayouts() {
        ShortIntPacket key = new ShortIntPacket();
        key.keyCode = 0x41;
        key.reserved = 2;
        key.keyUp = 1;
        // Key, mouse and touch packets share code 3000, but the key body is only 12 bytes: an int
        // 1, the key code and reserved field as shorts, then keyUp as an int.
        assertArrayEquals(new byte[] {(byte) 0xb8, 0x0b, 0, 0, 12, 0, 0, 0, 1, 0, 0, 0, 0x41, 0, 2, 0, 1, 0, 0, 0}, wire(key));

        DeviceRectPacket mouse = new DeviceRectPacket();
        mouse.x = 10;
        mouse.y = -2;
        mouse.action = 1;
        // The mouse body is five ints starting with 0; negative y goes out as two's complement and
        // the last int stays 0.
        assertArrayEquals(new int[] {3000, 20, 0, 10, -2, 1, 0}, ints(mouse));

        RectPacket touch = new RectPacket();
        touch.action = 2;
        touch.pointerId = 1;
        touch.x = 0x4000;
        touch.y = 0x8000;
        // The touch body is five ints starting with 2, with x and y written unscaled.
        assertArrayEquals(new int[] {3000, 20, 2, 2, 1, 0x4000, 0x8000}, ints(touch));

        // These packets write their constructor arguments as ints in order, so the length is four
        // bytes per argument: 7 give 28.
        assertArrayEquals(new int[] {9100, 28, 2, 1920, 0, 1280, 1024, 3200, 1080}, ints(new RegionPacket(2, 1920, 0, 1280, 1024, 3200, 1080)));
        assertArrayEquals(new int[] {7000, 8, 800, 600}, ints(new PointPacket(800, 600)));
        assertArrayEquals(new int[] {5000, 8, 75, 1}, ints(new IntPairPacket(75, 1)));
    }

    @Test
    public void charactersMapToKeysWithShiftForShiftedOnes() {
        // Shifted symbols map to the key under them with shift set: '!' goes to the '1' key, '+'
        // shares 0xBB with '='. A character not in the table passes through as its own value.
        assertKey(0x37, false, new KeyCodeMapper('7'));
        assertKey(0x31, true, new KeyCodeMapper('!'));
        assertKey(0x30, true, new KeyCodeMapper(')'));
        assertKey(0xBB, false, new KeyCodeMapper('='));
        assertKey(0xBB, true, new KeyCodeMapper('+'));
        assertKey(0xDE, true, new KeyCodeMapper('"'));
        assertKey(0x41, false, new KeyCodeMapper('a'));
        assertKey(0x5A, true, new KeyCodeMapper('Z'));
        assertKey(0x20AC, false, new KeyCodeMapper('\u20ac'));
    }

    @Test
    public void keyCodesMapThroughTableOrUnicode() {
        assertKey(8, false, new KeyCodeMapper(67, 0, false, false));
        assertKey(0x25, false, new KeyCodeMapper(21, 0, false, false));
        // Arguments are a key code, its character and the shift state; a mapped code keeps the
        // shift given, so 12 with shift gives 0x35 and shift.
        assertKey(0x35, true, new KeyCodeMapper(12, '%', true, false));
        assertKey(0xBF, false, new KeyCodeMapper(76, '/', false, false));
        // Code 45 falls back to the character; shift upper-cases it to 'Q' and is then reported as
        // off.
        assertKey('q', false, new KeyCodeMapper(45, 'q', false, false));
        assertKey('Q', false, new KeyCodeMapper(45, 'q', true, false));
        // An unmapped code with no character gives 0 and drops the shift.
        assertKey(0, false, new KeyCodeMapper(200, 0, true, false));
    }
}
