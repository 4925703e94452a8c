/*
 * Wraps an image, or regions of one image composed into a single picture, as something drawable
 * with a chosen alpha and transform. setAlphaAndFlip keeps an ARGB pixel buffer in step with the
 * requested alpha and transform. It builds that buffer from the image when first needed, then
 * rotates or mirrors it relative to the transform already applied rather than starting again from
 * the image. render calls it on every draw, then draws either straight from the image when no
 * buffer is kept or from the buffer as an RGB image with alpha. width and height follow the
 * buffer's current orientation, so they swap on quarter turns.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite extends Token{
	

    private Image image;
    /**
     * ARGB copy in the current alpha and transform; null means render draws the image directly,
     * which happens only while the applied transform is 0.
     */
    private int[] pixels = null;
    public int width;
    public int height;
    /**
     * Alpha and transform last applied to pixels; the 0x10 bit of transform acts as a mirror and
     * its low 2 bits as a quarter-turn count.
     */
    private int alpha = 255;
    private int transform = 0;
    protected boolean visible = true;
    protected int offset = 0;

    private boolean keepImage = false;
    
    /**
     * Per frame: source x, y, width and height in image, then destination x, y and a drawRegion
     * transform.
     */
    private short[][] frames = null;

    /**
     * With a block, image is a sheet and block lists the regions to cut from it and where to place
     * them; without one, the whole image is the sprite. keepImage is set true here in both cases.
     */
    public Sprite(Image image, byte[] block) {
        super((byte) 4);
        if (block != null) {
            int nbFrames = PngDecoder.readFrameCount(block);
            frames = new short[nbFrames][];
            
            // Frame records start after the first 32 bits and take 64 bits each.
            int offset = 32;
            for (int i = 0; i < nbFrames; i++) {
                frames[i] = new short[7];
                frames[i][0] = (short) PngDecoder.readBitField(10, block, offset, false);
                offset += 10;
                frames[i][1] = (short) PngDecoder.readBitField(10, block, offset, false);
                offset += 10;
                // The field is an end coordinate; width is end - start + 1, so x 4 to 13 gives 10.
                frames[i][2] = (short) (PngDecoder.readBitField(10, block, offset, false) - frames[i][0] + 1);
                offset += 10;
                frames[i][3] = (short) (PngDecoder.readBitField(10, block, offset, false) - frames[i][1] + 1);
                offset += 10;

                // Destination offsets are read as signed fields.
                frames[i][4] = (short) PngDecoder.readBitField(10, block, offset, true);
                offset += 10;
                frames[i][5] = (short) PngDecoder.readBitField(10, block, offset, true);
                offset += 10;

                frames[i][6] = (short) PngDecoder.mapTransform(PngDecoder.readBitField(4, block, offset, false));
                offset += 4;
            }

            width = PngDecoder.readWidth(block);
            height = PngDecoder.readHeight(block);
        } else {
            width = image.getWidth();
            height = image.getHeight();
        }

        this.image = image;
        keepImage = true;
    }

    /**
     * Brings pixels to the given alpha and transform. Alpha is clamped to 0-255; 0 only hides the
     * sprite and leaves alpha, transform and pixels as they were, and an unchanged pair returns at
     * once.
     */
    public final void setAlphaAndFlip(int newAlpha, int newTransform) {
        if (newAlpha < 0) newAlpha = 0;
        if (newAlpha > 255) newAlpha = 255;

        if (newAlpha == 0) {
            visible = false;
            return;
        }
        visible = true;

        if (alpha == newAlpha && transform == newTransform) {
            return;
        }

        alpha = newAlpha;
        int alphaMask = (newAlpha & 0xFF) << 24;
        int flip = 0;
        // flip is the turn still needed from the current transform to the new one: the mirror bit
        // when the two differ in 0x10, plus the low 2 bits of their difference, or of their sum
        // when the mirror bits differ. Example: 0 to 0x12 gives 0x10 | 2 = 0x12; 1 to 3 gives 2.
        if (transform != newTransform) {
            int mirrorBit = (newTransform ^ transform) & 0x10;
            int rotation = mirrorBit != 0 ? newTransform + transform : newTransform - transform;
            flip = mirrorBit | rotation & 0x3;
            transform = newTransform;
        }

        // pixels is null only while the applied transform is 0, so the buffer built here is
        // unrotated and flip applies to it correctly.
        if (pixels == null) {
            if (frames != null) {
                // Frames are composed onto a 0xFF00FF background, and every pixel whose RGB is
                // that color is then set fully transparent, whatever its alpha.
                Image workingImg = Image.createImage(width, height);
                Graphics g = workingImg.getGraphics();
                g.setClip(0, 0, width, height);
                g.setColor(0xFF00FF);
                g.fillRect(0, 0, width, height);

                for (int i = 0; i < frames.length; i++) {
                    g.drawRegion(image,
                            frames[i][0],
                            frames[i][1],
                            frames[i][2],
                            frames[i][3],
                            frames[i][6],
                            frames[i][4],
                            frames[i][5],
                            Graphics.TOP | Graphics.LEFT);
                }
                if (!keepImage) {
                    image = null;
                }

                pixels = new int[width * height];
                workingImg.getRGB(pixels, 0, width, 0, 0, width, height);
                for (int j = 0; j < pixels.length; j++) {
                    if ((pixels[j] & 0xFFFFFF) == 0xFF00FF) {
                        pixels[j] = 0;
                    }
                }
            } else {
                // Without frames, the image's own pixels and transparency are read as they are.
                pixels = new int[width * height];
                image.getRGB(pixels, 0, width, 0, 0, width, height);
                if (!keepImage) {
                    image = null;
                }
            }
        }

        if (flip == 0) {
            // Opaque and untransformed: the buffer is dropped and render draws the image itself.
            if (newAlpha == 255 && keepImage && transform == 0) {
                pixels = null;
                return;
            }
            // Pixels with alpha 0 stay transparent; every other pixel gets the new alpha in place
            // of its old one.
            for (int i = 0; i < pixels.length; i++) {
                if ((pixels[i] & 0xFF000000) != 0) {
                    pixels[i] = (pixels[i] & 0xFFFFFF) | alphaMask;
                }
            }
            return;
        }

        // Each case copies the source row by row into a new buffer while applying alpha. For
        // source (x, y) the destination index is: 1 → x*height + height-1-y, 2 →
        // (height-1-y)*width + width-1-x, 3 → (width-1-x)*height + y, 0x10 → y*width + width-1-x,
        // 0x11 → (width-1-x)*height + height-1-y, 0x12 → (height-1-y)*width + x, 0x13 → x*height +
        // y.
        int[] oldPixels = pixels;
        pixels = new int[width * height];
        int dstIndex;
        int srcIndex;

        switch (flip) {
            // Quarter turn: rows of the new buffer are height long, and (x, y) lands at row x,
            // column height-1-y.
            case 0x01:
                srcIndex = 0;
                for (int y = 0; y < height; y++) {
                    dstIndex = (height - y) - 1;
                    for (int x = 0; x < width; x++) {
                        pixels[dstIndex] = oldPixels[srcIndex + x];
                        if ((pixels[dstIndex] & 0xFF000000) != 0) {
                            pixels[dstIndex] = (pixels[dstIndex] & 0xFFFFFF) | alphaMask;
                        }
                        dstIndex += height;
                    }
                    srcIndex += width;
                }
                break;

            case 0x02:
                srcIndex = 0;
                for (int y = 0; y < height; y++) {
                    dstIndex = ((height - y) * width) - 1;
                    for (int x = 0; x < width; x++) {
                        pixels[dstIndex] = oldPixels[srcIndex + x];
                        if ((pixels[dstIndex] & 0xFF000000) != 0) {
                            pixels[dstIndex] = (pixels[dstIndex] & 0xFFFFFF) | alphaMask;
                        }
                        dstIndex--;
                    }
                    srcIndex += width;
                }
                break;

            case 0x03:
                srcIndex = 0;
                for (int y = 0; y < height; y++) {
                    dstIndex = ((width - 1) * height) + y;
                    for (int x = 0; x < width; x++) {
                        pixels[dstIndex] = oldPixels[srcIndex + x];
                        if ((pixels[dstIndex] & 0xFF000000) != 0) {
                            pixels[dstIndex] = (pixels[dstIndex] & 0xFFFFFF) | alphaMask;
                        }
                        dstIndex -= height;
                    }
                    srcIndex += width;
                }
                break;

            case 0x10:
                srcIndex = 0;
                for (int y = 0; y < height; y++) {
                    dstIndex = ((y + 1) * width) - 1;
                    for (int x = 0; x < width; x++) {
                        pixels[dstIndex] = oldPixels[srcIndex + x];
                        if ((pixels[dstIndex] & 0xFF000000) != 0) {
                            pixels[dstIndex] = (pixels[dstIndex] & 0xFFFFFF) | alphaMask;
                        }
                        dstIndex--;
                    }
                    srcIndex += width;
                }
                break;

            case 0x11:
                srcIndex = 0;
                for (int y = 0; y < height; y++) {
                    dstIndex = (height * width) - y - 1;
                    for (int x = 0; x < width; x++) {
                        pixels[dstIndex] = oldPixels[srcIndex + x];
                        if ((pixels[dstIndex] & 0xFF000000) != 0) {
                            pixels[dstIndex] = (pixels[dstIndex] & 0xFFFFFF) | alphaMask;
                        }
                        dstIndex -= height;
                    }
                    srcIndex += width;
                }
                break;

            case 0x12:
                srcIndex = 0;
                for (int y = 0; y < height; y++) {
                    dstIndex = (height - y - 1) * width;
                    for (int x = 0; x < width; x++) {
                        pixels[dstIndex] = oldPixels[srcIndex + x];
                        if ((pixels[dstIndex] & 0xFF000000) != 0) {
                            pixels[dstIndex] = (pixels[dstIndex] & 0xFFFFFF) | alphaMask;
                        }
                        dstIndex++;
                    }
                    srcIndex += width;
                }
                break;

            case 0x13:
                srcIndex = 0;
                for (int y = 0; y < height; y++) {
                    dstIndex = y;
                    for (int x = 0; x < width; x++) {
                        pixels[dstIndex] = oldPixels[srcIndex + x];
                        if ((pixels[dstIndex] & 0xFF000000) != 0) {
                            pixels[dstIndex] = (pixels[dstIndex] & 0xFFFFFF) | alphaMask;
                        }
                        dstIndex += height;
                    }
                    srcIndex += width;
                }
                break;
        }

        // Quarter-turn results are height by width, so the sizes are swapped without a temporary:
        // 3 by 5 gives width -2, height 3, then width 5.
        if (flip == 1 || flip == 3 || flip == 17 || flip == 19) {
            width -= height;
            height += width;
            width = height - width;
        }
    }

    /**
     * Applies alpha and transform first, then draws at left, top unless the sprite is hidden.
     */
    protected final void render(Graphics g, int left, int top, int alphaValue, int transformValue) {
        setAlphaAndFlip(alphaValue, transformValue);
        if (!visible) {
            return;
        }

        if (pixels == null) {
            if (frames != null) {
                // Each frame's destination offset is added to the draw position.
                for (int i = 0; i < frames.length; i++) {
                    g.drawRegion(image,
                            frames[i][0],
                            frames[i][1],
                            frames[i][2],
                            frames[i][3],
                            frames[i][6],
                            left + frames[i][4],
                            top + frames[i][5],
                            Graphics.TOP | Graphics.LEFT);
                }
            } else {
                g.drawImage(image, left, top, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            int offsetPixels = 0;
            int drawWidth = width;
            int drawHeight = height;

            // Only negative left and top are trimmed here, and nothing is drawn if the sprite lies
            // wholly outside. The region's start inside the buffer becomes offsetPixels, split
            // back into column and row below. Example: width 10, left -3, top -2 gives drawWidth 7
            // and offsetPixels 23, so the region starts at column 3, row 2.
            if (left < 0) {
                drawWidth += left;
                if (drawWidth <= 0) return;
                offsetPixels = -left;
                left = 0;
            }

            if (top < 0) {
                drawHeight += top;
                if (drawHeight <= 0) return;
                offsetPixels += (-top * width);
                top = 0;
            }

            // A new RGB image with alpha is built from pixels on every call.
            g.drawRegion(Image.createRGBImage(pixels, width, height, true), offsetPixels % width, offsetPixels / width, drawWidth, drawHeight, 0, left, top, Graphics.TOP | Graphics.LEFT);
        }
    }
}
