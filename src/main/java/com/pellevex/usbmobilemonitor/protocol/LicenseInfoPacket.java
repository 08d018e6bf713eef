/*
 * Parses a UTF-16LE text body of '|'-separated key=value entries into a license status or a
 * monitor layout. parse first trims length at the first two-byte zero terminator. It then acts on
 * the first LICENSE or MONITORS entry and returns 1 or 2 accordingly, while anything thrown
 * returns 0. size depends on length, so it changes once parse has trimmed it.
 */
package com.pellevex.usbmobilemonitor.protocol;

import android.graphics.Rect;

import java.nio.charset.Charset;

public class LicenseInfoPacket extends Packet {

    private String license = "";
    public boolean licensed = false;
    public boolean demoMode = false;


    public LicenseInfoPacket() {
    }

    public LicenseInfoPacket(Packet packet) {
        super(packet);
    }

    @Override
    public int size() {
        return super.size() + length;
    }

    @Override
    public int parse(byte[] buffer, int startIndex) {
        try {
            // The scan steps two bytes at a time from startIndex, so it matches a zero char only
            // on a code-unit boundary. If no terminator is found, length stays as received.
            for (int i = startIndex; i<startIndex + length -1; i += 2)
                if ( (buffer[i] == 0) && (buffer[i+1] == 0)  ) {
                    length = i - startIndex;
                    break;
                }
            license = new String(buffer, startIndex, length, Charset.forName("UTF-16LE"));
            if (license != "") {
                String []allLics = license.split("\\|");
                for (String str : allLics) {
                    // An entry with nothing after '=' splits into one element, so reading kv[1]
                    // throws and the catch returns 0.
                    String []kv = str.split("\\=");
                    if (kv[0].equalsIgnoreCase("LICENSE")) {
                        // "DEMO" is matched case-sensitively, and it clears both licensed and
                        // license.
                        if (!"DEMO".equals(kv[1]) && !"".equals(kv[1])) {
                            licensed = true;
                            license = kv[1];
                        }
                        else {
                            licensed = false;
                            license = "";
                        }
                        return 1;
                    }
                    else if (kv[0].equalsIgnoreCase("MONITORS")) {
                        // Value layout: selected monitor, then groups of four ints per rect. For example,
                        // "2,0,0,100,200,100,0,300,200" has 9 tokens, and 9/4 = 2 rects read from
                        // tokens 1-4 and 5-8.
                        String[] monitorStr = kv[1].split("\\,");
                        int monitorCount = monitorStr.length / 4;
                        // selectedMonitor comes from the first token. The array size comes only
                        // from the token count.
                        selectedMonitor = Integer.parseInt(monitorStr[0].trim());
                        monitors = new Rect[monitorCount];
                        for (int j = 0; j < monitorCount; j++) {
                            // The four tokens go to Rect's left, top, right and bottom, so
                            // "0,0,100,200" becomes a 100 by 200 rect at the origin.
                            monitors[j] = new Rect(Integer.parseInt(monitorStr[j*4+1].trim()),
                                    Integer.parseInt(monitorStr[j*4+2].trim()),
                                    Integer.parseInt(monitorStr[j*4+3].trim()),
                                    Integer.parseInt(monitorStr[j*4+4].trim()));
                        }
                        return 2;
                    }
                }
            }
        }catch (Exception e) {
            license = "";
            return 0;
        }

        return 1;
    }

    /**
     * monitors and selectedMonitor are set only by a MONITORS entry; otherwise they stay null and
     * 0.
     */
    public Rect monitors[];
    public int selectedMonitor;

}
