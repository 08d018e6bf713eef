/*
 * Header-only packet with command 2000; its length stays at Packet's default of 0.
 */
package com.pellevex.usbmobilemonitor.protocol;

public class PingPacket extends Packet {
        public PingPacket() {
            command.setCode(2000);
        }
}
