/*
 * Draws one frame of an image that holds its frames stacked vertically. The constructor divides
 * the image height into equal frames, setFrame wraps the index, and paint clips to one frame and
 * shifts the image so that frame lands at (x, y).
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite {
    public int x;
    public int y;
    public boolean visible = true;
    private int frameCount;
    public int frameIndex;
    public int frameHeight;
    public int frameWidth;
    public Image image;

    public AnimatedSprite(Image image, int frameCount) {
        this.frameCount = frameCount;
        // Integer division drops leftover rows: a 100-pixel-high image with 3 frames gives
        // 33-pixel frames.
        this.frameHeight = (image.getHeight() / frameCount);
        this.frameWidth = image.getWidth();
        this.image = image;
    }

    public void setFrame(int frameIndex) {
        // Wraps by frameCount, so index 5 with 4 frames selects frame 1.
        this.frameIndex = (frameIndex % this.frameCount);
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void paint(Graphics g) {
        if (this.visible) {
            g.setClip(this.x, this.y, this.frameWidth, this.frameHeight);
            // The image moves up by one frame height per index, so the clip shows only that frame.
            g.drawImage(this.image, this.x, this.y - this.frameIndex * this.frameHeight, Graphics.TOP | Graphics.LEFT);

            // Resets the clip to a fixed 240 by 260 area, not to the clip that was set before
            // paint.
            g.setClip(0, 0, 240, 260);
        }
    }
}
