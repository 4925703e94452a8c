package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// An image: decoded from the pool, or offscreen (drawn through its Canvas2, rendered by flush)
public final class Frame extends Handle {
    public static Rect clipRect;
    public Sprite sprite;
    int id = -1;
    private Image source;
    private Image image;
    private Canvas2 canvas;
    private boolean transparent;

    public Frame(Image image) {
        super((byte) 3);
        this.source = image;
        this.image = image;
    }

    // An offscreen image; when transparent, what stays 0xFF00FF is left out
    public Frame(int width, int height, boolean transparent) {
        super((byte) 3);
        this.source = Image.createImage(width, height);
        this.image = source;
        this.canvas = new Canvas2(width, height);
        this.transparent = transparent;
        flush();
    }

    public final Image getImage() {
        return image;
    }

    public final Image getSource() {
        return source;
    }

    // The index of the image in the resource pool, -1 when it is not from the pool
    public final int getId() {
        return id;
    }

    public final int getFlags() {
        return transparent ? 1 : 0;
    }

    public final Canvas2 getCanvas() {
        return canvas;
    }

    public final void flush() {
        if (canvas == null) return;
        int w = source.getWidth();
        int h = source.getHeight();
        if (clipRect == null) clipRect = new Rect(0, 0, w, h);
        clipRect.setBounds(0, 0, w, h);
        Graphics g = source.getGraphics();
        g.setClip(0, 0, w, h);
        g.setColor(transparent ? 0xFF00FF : 0xFFFFFF);
        g.fillRect(0, 0, w, h);
        canvas.draw(g, clipRect);
        if (transparent) {
            int[] pixels = new int[w * h];
            source.getRGB(pixels, 0, w, 0, 0, w, h);
            for (int i = pixels.length - 1; i >= 0; i--) {
                if ((pixels[i] & 0xFFFFFF) == 0xFF00FF) pixels[i] = 0;
            }
            image = Image.createRGBImage(pixels, w, h, true);
        }
        sprite = null;
    }
}
