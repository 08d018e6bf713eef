// Stand-in for the PC program that the phone is a monitor for (the real one can't be had here).
// It makes the USB cable stand-in (a socat pseudo-terminal pair), shows one image per monitor,
// prints what the phone sends and answers it with the app's protocol.
// Run: java stubs/MonitorHost.java DIR IMAGE [IMAGE...]   (the phone side opens DIR/app)

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;

/**
 * Serves a phone over a socat pseudo-terminal pair as a multi-monitor PC: main lays the given
 * images side by side, recording each one's left edge as the running sum of the widths before it,
 * and run then loops reading packets of a little-endian code, a body length and the body, handing
 * each to handle. Requests that change the quality, resolution, monitor list or chosen region end
 * in sendFrame, which scales the chosen monitor's image to the requested size and encodes it as
 * JPEG or PNG. sendFrame also keeps that frame as lastFrame, so mouse clicks can paint a red
 * square on it and send just that square as a patch; before the first frame, clicks are ignored.
 */
public class MonitorHost {
    private final List<BufferedImage> monitors = new ArrayList<>();
    private final List<Integer> lefts = new ArrayList<>();
    private FileOutputStream out;
    private int frameWidth = 1024;
    private int frameHeight = 768;
    private int quality = 75;
    private boolean png = false;
    private int shown = 0;
    private BufferedImage lastFrame;

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java stubs/MonitorHost.java DIR IMAGE [IMAGE...]");
            System.exit(2);
        }
        MonitorHost host = new MonitorHost();
        int left = 0;
        for (int i = 1; i < args.length; i++) {
            BufferedImage image = ImageIO.read(new File(args[i]));
            host.monitors.add(image);
            host.lefts.add(left);
            left += image.getWidth();
        }
        host.run(new File(args[0]));
    }

    private void run(File dir) throws Exception {
        dir.mkdirs();
        File hostEnd = new File(dir, "host");
        Process socat = new ProcessBuilder("socat", "pty,rawer,link=" + new File(dir, "app"), "pty,rawer,link=" + hostEnd)
                .inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
        while (!hostEnd.exists())
            Thread.sleep(20);
        System.out.println("cable ready: the phone side opens " + new File(dir, "app"));
        out = new FileOutputStream(hostEnd);
        DataInputStream in = new DataInputStream(new FileInputStream(hostEnd));
        byte[] header = new byte[8];
        while (true) {
            in.readFully(header);
            ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            int code = h.getInt();
            byte[] body = new byte[h.getInt()];
            in.readFully(body);
            handle(code, ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN));
        }
    }

    private void handle(int code, ByteBuffer body) throws IOException {
        switch (code) {
            case 2000:
                System.out.println("ping");
                break;
            case 3000:
                handleInput(body);
                break;
            case 5000:
                quality = body.getInt();
                png = body.getInt() == 1;
                System.out.println("image quality " + quality + (png ? " png" : " jpeg"));
                sendFrame();
                break;
            case 7000:
                frameWidth = body.getInt();
                frameHeight = body.getInt();
                System.out.println("resolution " + frameWidth + "x" + frameHeight);
                sendFrame();
                break;
            case 8000:
                System.out.println("licence request");
                sendText("LICENSE=DEMO");
                break;
            case 9000:
                System.out.println("monitor list request");
                StringBuilder text = new StringBuilder("MONITORS=" + (shown + 1));
                for (int i = 0; i < monitors.size(); i++)
                    text.append(',').append(lefts.get(i)).append(",0,")
                            .append(lefts.get(i) + monitors.get(i).getWidth()).append(',').append(monitors.get(i).getHeight());
                sendText(text.toString());
                sendFrame();
                break;
            case 9100:
                int monitor = body.getInt();
                System.out.println("region monitor " + monitor + " left " + body.getInt() + " top " + body.getInt()
                        + " size " + body.getInt() + "x" + body.getInt() + " total " + body.getInt() + "x" + body.getInt());
                if (monitor >= 1 && monitor <= monitors.size())
                    shown = monitor - 1;
                sendFrame();
                break;
            default:
                System.out.println("unknown packet " + code);
        }
    }

    private void handleInput(ByteBuffer body) throws IOException {
        int mode = body.getInt();
        if (mode == 0) {
            int x = body.getInt();
            int y = body.getInt();
            int action = body.getInt();
            System.out.println("mouse " + x + " " + y + " " + action);
            if (action == 1)
                mark(x - lefts.get(shown), y);
        } else if (mode == 1) {
            short key = body.getShort();
            body.getShort();
            System.out.println("key " + key + (body.getInt() == 0 ? " press" : " release"));
        } else {
            System.out.println("touch " + body.getInt() + " " + body.getInt() + " " + body.getInt() + " " + body.getInt());
        }
    }

    /** Paints a red square at the point on the last frame and sends that square as a patch. */
    private void mark(int x, int y) throws IOException {
        if (lastFrame == null)
            return;
        int size = 16;
        int originX = Math.max(0, Math.min(x - size / 2, lastFrame.getWidth() - size));
        int originY = Math.max(0, Math.min(y - size / 2, lastFrame.getHeight() - size));
        Graphics2D g = lastFrame.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(originX, originY, size, size);
        g.dispose();
        byte[] image = encode(lastFrame.getSubimage(originX, originY, size, size));
        send(10003, ints(originX, originY, size * 4, image.length, size, size), image);
    }

    private void sendFrame() throws IOException {
        lastFrame = new BufferedImage(frameWidth, frameHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = lastFrame.createGraphics();
        g.drawImage(monitors.get(shown), 0, 0, frameWidth, frameHeight, null);
        g.dispose();
        byte[] image = encode(lastFrame);
        send(10002, ints(0, 0, frameWidth * 4, image.length), image);
    }

    private byte[] encode(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (png) {
            ImageIO.write(image, "png", bytes);
        } else {
            ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(Math.max(0.01f, quality / 100f));
            writer.setOutput(ImageIO.createImageOutputStream(bytes));
            writer.write(null, new IIOImage(image, null, null), param);
            writer.dispose();
        }
        return bytes.toByteArray();
    }

    private void sendText(String text) throws IOException {
        send(10000, text.getBytes(StandardCharsets.UTF_16LE), new byte[0]);
    }

    private static byte[] ints(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int value : values)
            buffer.putInt(value);
        return buffer.array();
    }

    /** Writes one packet whole, then pauses so that the phone reads it alone. */
    private void send(int code, byte[] preamble, byte[] image) throws IOException {
        ByteBuffer packet = ByteBuffer.allocate(8 + preamble.length + image.length).order(ByteOrder.LITTLE_ENDIAN);
        packet.putInt(code).putInt(preamble.length + image.length).put(preamble).put(image);
        out.write(packet.array());
        out.flush();
        try {
            Thread.sleep(50);
        } catch (InterruptedException ignored) {
        }
    }
}
