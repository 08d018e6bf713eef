package com.pellevex.usbmobilemonitor.protocol;

public class RectPacket extends SingleIntPacket {

        public int rectLeft;
        public int rectTop;
        public int rectRight;
        public int rectBottom;

        public RectPacket() {
        	mode = 2;
        	// Mode 2 uses the same 28-byte layout as DeviceRectPacket, with length 20.
        	length = size() - Packet.headerSize();
        }

        @Override
        public int size() {
            return super.size() + 16;
        }

        @Override
        public void write(byte[] buffer) {
            super.write(buffer);
            writeInts(new int[]{
            		rectLeft, rectTop, rectRight, rectBottom
            }, buffer, super.size());
        }
    }
