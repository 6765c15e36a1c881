/*
 * Cuts a sheet image into equal frames and animates them through a sequence of frame indices.
 * initFrames lays frames out row by row, starting at (x0, y0) in the first row and at x 0 in later
 * rows, and builds a default sequence 0..n-1. nextFrame advances through the active sequence, and
 * paint draws the current frame at the sprite's position. A hit box relative to the position, the
 * whole frame by default, drives collidesWith.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

    private short[] frameX;
    private short[] frameY;
    public Image image;
    private short frameCount;
    private short[] defaultSequence;
    private short[] sequence;
    private short sequenceIndex;
    private short sequenceLength;
    public short frameWidth;
    public short frameHeight;
    public short x;
    public short y;
    private short offsetX;
    private short offsetY;
    public short hitX;
    public short hitY;
    public short hitWidth;
    public short hitHeight;

    public Sprite(Image image, int frameWidth, int frameHeight) {
        initFrames(image, 0, 0, frameWidth, frameHeight, 0);
    }

    public Sprite() {
        reset();
    }

    public void setImage(Image image, int frameWidth, int frameHeight) {
        initFrames(image, 0, 0, frameWidth, frameHeight, 0);
    }

    public void initFrames(Image image, int x0, int y0, int w, int h, int frameCount) {
        // Invalid arguments leave the sprite untouched. A frameCount of 0 asks for every whole
        // frame that fits: a 64 by 32 image with 16 by 16 frames gives 8.
        if (x0 < 0 || y0 < 0 || frameCount < 0 || w <= 0 || h <= 0 || image == null) {
            return;
        }
        reset();
        this.image = image;
        this.frameWidth = (short) w;
        this.frameHeight = (short) h;
        if (frameCount == 0) {
            for (int y = y0; y < image.getHeight(); y += h) {
                int x = y == y0 ? x0 : 0;
                while (x + w <= image.getWidth()) {
                    ++frameCount;
                    x += w;
                }
            }
        }
        this.frameCount = (short) frameCount;
        // Arrays are reused when big enough and may be longer than frameCount, so sequenceLength,
        // not the array length, bounds the active frames.
        if (frameX == null || frameX.length < this.frameCount) {
            frameX = new short[this.frameCount];
            frameY = new short[this.frameCount];
            defaultSequence = new short[this.frameCount];
        }
        sequence = defaultSequence;
        sequenceLength = this.frameCount;
        int frameIndex = 0;
        for (int y = y0; y < image.getHeight() && frameIndex < frameCount; y += h) {
            int x = y == y0 ? x0 : 0;
            while (x + w <= image.getWidth() && frameIndex < frameCount) {
                frameX[frameIndex] = (short) x;
                frameY[frameIndex] = (short) y;
                defaultSequence[frameIndex] = (short) frameIndex++;
                x += w;
            }
        }
        hitWidth = frameWidth;
        hitHeight = frameHeight;
    }

    public void reset() {
        image = null;
        sequence = null;
        frameCount = 0;
        sequenceIndex = 0;
        sequenceLength = 0;
        offsetX = 0;
        offsetY = 0;
        x = 0;
        y = 0;
        hitX = 0;
        hitY = 0;
    }

    public void nextFrame() {
        // Wraps to the start, so a sequence of length 3 plays positions 0, 1, 2, 0.
        if (sequence != null && ++sequenceIndex >= sequenceLength) {
            sequenceIndex = (short) 0;
        }
    }

    public void setSequence(int[] sequenceArray) {
        // null restores the default order. A given array is copied, so the caller's later changes
        // do not affect the sprite.
        if (sequenceArray == null) {
            sequence = defaultSequence;
            sequenceLength = frameCount;
        } else {
            sequence = new short[sequenceArray.length];
            for (int i = 0; i < sequence.length; i++) {
                sequence[i] = (short) sequenceArray[i];
            }
            sequenceLength = (short) sequence.length;
        }
        sequenceIndex = 0;
    }

    public void setSequenceData(short[] sequenceData) {
        if (sequenceData == null) {
            sequence = defaultSequence;
            sequenceLength = frameCount;
        } else {
            // Unlike setSequence, the array is kept by reference, so the caller's later edits
            // change the animation.
            sequence = sequenceData;
            sequenceLength = (short) sequenceData.length;
        }
        sequenceIndex = 0;
    }

    public short[] getSequence() {
        return sequence;
    }

    public void setSequenceIndex(int index) {
        if (index >= sequenceLength) {
            return;
        }
        sequenceIndex = (short) index;
    }

    public void setPosition(int x, int y) {
        this.x = (short) x;
        this.y = (short) y;
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    public void setHitBox(int x, int y, int w, int h) {
        hitX = (short) x;
        hitY = (short) y;
        hitWidth = (short) w;
        hitHeight = (short) h;
    }

    public boolean collidesWith(Sprite other) {
        // The boxes are half-open and in absolute coordinates. On each axis they overlap when the
        // other box starts inside this one, ends inside it, or spans it. A box over x 0 to 10 and
        // one over 10 to 20 only touch, so they do not collide.
        int x1 = this.x + this.hitX;
        int y1 = this.y + this.hitY;
        int x2 = x1 + this.hitWidth;
        int y2 = y1 + this.hitHeight;
        int sx1 = other.x + other.hitX;
        int sy1 = other.y + other.hitY;
        int sx2 = sx1 + other.hitWidth;
        int sy2 = sy1 + other.hitHeight;
        boolean xOverlap = (sx1 >= x1 && sx1 < x2) || (sx2 > x1 && sx2 <= x2) || (sx1 < x1 && sx2 >= x2);
        boolean yOverlap = (sy1 >= y1 && sy1 < y2) || (sy2 > y1 && sy2 <= y2) || (sy1 < y1 && sy2 >= y2);
        return xOverlap && yOverlap;
    }

    public void paint(Graphics g) {
        if (image == null) {
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        short frame = sequence[sequenceIndex];
        // A sequence entry naming a frame beyond those cut draws nothing instead of reading past
        // the frame tables.
        if (frame >= frameCount) {
            return;
        }
        int drawX = x - offsetX;
        int drawY = y - offsetY;
        g.drawRegion(image, frameX[frame], frameY[frame], frameWidth, frameHeight, 0, drawX, drawY, 0);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
