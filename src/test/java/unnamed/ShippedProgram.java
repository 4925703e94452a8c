/*
 * Writes the program and support files shipped in the resources directory named by args[0].
 * program assembles main, draw and key as methods 0, 1 and 2 of one class, so main can register
 * draw and key by those numbers. config writes a short byte record holding the loading text. main
 * writes both files and a plain 64x48 logo.
 */
package unnamed;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

// Makes the shipped /x.bin, /cfg and /logo.png: java unnamed.ShippedProgram src/main/resources
// The program: main makes a layer, registers a draw handler that writes a line of text and
// a key handler that ends the event loop, requests a repaint and runs the loop.
final class ShippedProgram {
    static byte[] program() {
        XBin x = new XBin();
        int mainLayout = x.layout(new int[]{1, 1, 1, 1, 48, 48, 48, 48, 1});
        int drawLayout = x.layout(new int[]{48, 48, 48, 48, 1, 1, 1, 48});
        int keyLayout = x.layout(new int[]{48, 1, 1, 2});
        int hello = x.string("Hello from x.bin");
        XBin.Cls app = x.cls(null);
        XBin.Code main = app.method(mainLayout, new int[0]);
        // Draw handler; register 2 is the canvas and register 4 the font it passes to drawText.
        XBin.Code draw = app.method(drawLayout, new int[]{1, 2, 3});
        XBin.Code key = app.method(keyLayout, new int[]{1, 2, 3, 4});
        // Registers 1 to 4 hold the Rect's 0, 0, 128, 160, and register 9 holds the 1 written to
        // shown.
        main.konst(1, 0).konst(2, 0).konst(3, 128).konst(4, 160).konst(9, 1)
                .op(new int[]{80, 5, 5, 2, 1, 2, 3, 4})        // r5 = new Rect(0, 0, 128, 160)
                .op(new int[]{86, 10, 5, 5, 6})                // r6 = GameEngine.createLayer(r5)
                .op(new int[]{82, 6, 1, 9})                    // r6.shown = true
                .op(new int[]{81, 7, 6, 7})                    // r7 = r6.listener
                .op(new int[]{85, 9, 7, app.id, 1})            // r7 += App.draw
                .op(new int[]{81, 8, 6, 8})                    // r8 = r6.handler
                .op(new int[]{85, 9, 8, app.id, 2})            // r8 += App.key
                .op(new int[]{82, 7, 1, 5})                    // r7.rect = r5
                .op(new int[]{85, 1, 7})                       // r7.start(): repaint
                .op(new int[]{86, 10, 4})                      // GameEngine.run()
                .op(new int[]{10});
        draw.konst(5, 0).op(new int[]{85, 3, 2, 5})            // canvas.setColor(0)
                .konst(5, 64).konst(6, 70).konst(7, 17).load(8, hello)
                .op(new int[]{85, 10, 2, 8, 4, 5, 6, 7})       // canvas.drawText(text, system font, 64, 70, HCENTER | TOP)
                .op(new int[]{10});
        key.op(new int[]{86, 10, 1})                           // GameEngine.requestStop()
                .op(new int[]{10});
        x.main(app, 0, x.layout(new int[0]), new int[0]);
        return x.build();
    }

    /**
     * ByteArrayOutputStream.write(int) keeps only the low 8 bits, so each value here, the text
     * length included (10), is one byte.
     */
    static byte[] config() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] text = "Loading...".getBytes();
        out.write(3);
        out.write(6);
        out.write(3);
        out.write(text.length);
        out.write(0);
        out.write(text, 0, text.length);
        out.write(7);
        out.write(1);
        out.write(40);
        out.write(0);
        out.write(8);
        out.write(1);
        out.write(80);
        out.write(0);
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]);
        write(new File(dir, "x.bin"), program());
        write(new File(dir, "cfg"), config());
        // Light grey fill with a darker border; drawRect to 63 by 47 covers width+1 by height+1
        // pixels, so the outline lands on the image's last row and column.
        BufferedImage logo = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = logo.createGraphics();
        g.setColor(new Color(0xDDDDDD));
        g.fillRect(0, 0, 64, 48);
        g.setColor(new Color(0x888888));
        g.drawRect(0, 0, 63, 47);
        g.dispose();
        ImageIO.write(logo, "png", new File(dir, "logo.png"));
    }

    private static void write(File file, byte[] data) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }
}
