/*
 * Command-5000 packet whose body is two little-endian ints, jpegQuality at offset 8 and pngFormat
 * at 12, for 16 bytes in all.
 */
package com.pellevex.usbmobilemonitor.protocol;

public class IntPairPacket extends Packet {

        /**
         * The quality defaults to 7 when the no-argument constructor is used.
         */
        public int jpegQuality = 7;
        public int pngFormat = 0;

        public IntPairPacket() {
            length = 8;
            command.setCode(5000);
        }

        public IntPairPacket(int jpegQuality, int pngFormat) {
            // Calling this() first sets length 8 and the command code; the two fields are replaced
            // after that.
            this();
            this.jpegQuality = jpegQuality;
            this.pngFormat = pngFormat;
        }

        @Override
        public int size() {
            return super.size() + 8;
        }

        @Override
        public void write(byte[] buffer) {
            super.write(buffer);
            writeInts(new int[] {
            		jpegQuality, pngFormat
            }, buffer, super.size());
        }
}
