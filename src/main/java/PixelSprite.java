import com.nokia.mid.ui.DirectGraphics;

/**
 * Draws one frame of a pixel array holding all frames back to back, each width*height shorts, via
 * DirectGraphics.drawPixels.
 */
class PixelSprite extends Drawable {

    public int frameIndex;
    public int posX;
    public int posY;
    public int width;
    public int height;
    public int frameCount;
    private int stride;
    private int frameSize;
    private int transparentColor;
    private int dataOffset;
    private short[] pixels;
    // Margins for collision detection. Only valid if explicitly set by setMargins() first.
    private int marginLeft;
    private int marginTop;
    private int marginRight;
    private int marginBottom;

    public PixelSprite(short[] pixels, int w, int h, int frames) {
        this.pixels = pixels;
        width = w;
        height = h;
        // Pixels equal to this value are not drawn; the same value is passed as transparent colour
        // in the options background draw.
        transparentColor = 4444;
        frameCount = frames;

        // Rows are stored without padding, so the stride equals the width.
        stride = width;
        frameSize = width * height;
    }

    /** Sets current frame, from which all drawing is then done*/
    public void setFrame(int frame) {
        // Frames are laid out consecutively, so frame 2 of a 16x16 sprite starts at offset 2*256 =
        // 512.
        frameIndex = frame;
        dataOffset = frameIndex * frameSize;
    }

    public void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    /**
     * The right and bottom edges are left+right margin and top+bottom margin, so the right and
     * bottom margins act as width and height of the box. Boxes overlap when each starts before the
     * other ends on both axes, so boxes that only share an edge do not overlap.
     */
    public boolean overlaps(PixelSprite obj) {
        // Object 1
        int x1_left = obj.posX + obj.marginLeft;
        int x1_top = obj.posY + obj.marginTop;
        int x1_right = obj.posX + obj.marginLeft + obj.marginRight;
        int x1_bottom = obj.posY + obj.marginTop + obj.marginBottom;

        // This object
        int x2_left = posX + marginLeft;
        int x2_top = posY + marginTop;
        int x2_right = posX + marginLeft + marginRight;
        int x2_bottom = posY + marginTop + marginBottom;

        // Horizontal collision
        if (x1_left < x2_right && x1_right > x2_left) {
            // Vertical collision
            if (x1_top < x2_bottom && x1_bottom > x2_top) {
                return true;
            }
        }
        return false;
    }

    /** Set margins not necessarily inside actual image dimensions */
    public void setMargins(int left, int top, int right, int bottom) {
        marginLeft = left;
        marginTop = top;
        marginRight = right;
        marginBottom = bottom;
    }

    public void draw(DirectGraphics g) {
        // Draw only if the frame index is inside range
        if((frameIndex < 0) || frameIndex >= frameCount) {
            return;
        }
        g.drawPixels(pixels, true, dataOffset, width, posX, posY, width, height, 0, transparentColor);
    }
}
