/*
 * Translates raw key codes into game actions and keeps a bit mask of the keys currently held. The
 * constructor must run first: it stores the canvas and assigns the negative codes for the
 * direction, fire, soft and confirm keys. Each direction and fire test accepts either that code or
 * the matching digit key. addKeyState and removeKeyState set and clear bits in the shared public
 * keyState, so callers can read held keys from that field or from the returned value.
 */
import javax.microedition.lcdui.Canvas;

public final class KeyCodes {

    private static Canvas canvas = null;
    private static int keyUp = 0;
    private static int keyDown = 0;
    private static int keyLeft = 0;
    public static int keyRight = 0;
    public static int keyFire = 0;
    private static int keyCancel = 0;
    private static int keyConfirm = 0;
    public static int keySoftLeft = 0;
    public static int keySoftRight = 0;
    private static int keyPause = 0;
    public static int keyState = 0;

    public KeyCodes(Canvas canvas) throws IllegalArgumentException {
        if (canvas == null) {
            throw new IllegalArgumentException("n");
        }
        KeyCodes.canvas = canvas;
        keySoftLeft = -6;
        keySoftRight = -7;
        keyUp = -1;
        keyDown = -2;
        keyLeft = -3;
        keyRight = -4;
        keyCancel = -10;
        keyFire = -5;
        keyConfirm = -8;
    }

    public static final boolean isUp(int keyCode) {
        // Before the constructor runs every key field is 0, so this check keeps a zero code from
        // matching an unassigned key.
        if (keyCode == 0) {
            return false;
        }
        return keyCode == keyUp || keyCode == Canvas.KEY_NUM2;
    }

    public static final boolean isDown(int keyCode) {
        if (keyCode == 0) {
            return false;
        }
        return keyCode == keyDown || keyCode == Canvas.KEY_NUM8;
    }

    public static final boolean isLeft(int keyCode) {
        if (keyCode == 0) {
            return false;
        }
        return keyCode == keyLeft || keyCode == Canvas.KEY_NUM4;
    }

    public static final boolean isRight(int keyCode) {
        if (keyCode == 0) {
            return false;
        }
        return keyCode == keyRight || keyCode == Canvas.KEY_NUM6;
    }

    public static final boolean isFire(int keyCode) {
        if (keyCode == 0) {
            return false;
        }
        return keyCode == keyFire || keyCode == Canvas.KEY_NUM5;
    }

    public static final boolean isSoftLeft(int keyCode) {
        if (keyCode == 0) {
            return false;
        }
        // Soft keys have no digit alias, so only the code set by the constructor matches.
        return keyCode == keySoftLeft;
    }

    public static final boolean isSoftRight(int keyCode) {
        if (keyCode == 0) {
            return false;
        }
        return keyCode == keySoftRight;
    }

    public static final boolean isSelect(int keyCode) {
        if (keyCode == 0) {
            return false;
        }
        return keyCode == keyConfirm;
    }

    public static final boolean isFirePressed() {
        return keyFire != 0;
    }

    public static final int getFireCode() {
        return keyFire;
    }

    // Digit keys map to one bit each; '*', '#' and the soft keys have their own bits.
    public static int addKeyState(int keyCode) {
        // Digits set bits 6 to 15 because + binds tighter than <<, so KEY_NUM0 gives 2 << 5 = 64
        // and KEY_NUM9 gives 2 << 14 = 32768. Star, pound and the two soft keys take bits 16 to
        // 19.
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            keyState |= 2 << (keyCode - Canvas.KEY_NUM0) + 5;
        } else if (keyCode == Canvas.KEY_STAR) {
            keyState |= 65536;
        } else if (keyCode == Canvas.KEY_POUND) {
            keyState |= 131072;
        } else if (keyCode == keySoftLeft) {
            keyState |= 262144;
        } else if (keyCode == keySoftRight) {
            keyState |= 524288;
        }
        // This second chain runs independently of the first, so one key can set two bits. For
        // example, KEY_NUM5 sets its digit bit 2 << 10 = 2048 and also the fire bit 32. The
        // direction bits are 1 up, 2 down, 8 left and 16 right.
        if (isFire(keyCode)) {
            keyState |= 32;
        } else if (isLeft(keyCode)) {
            keyState |= 8;
        } else if (isRight(keyCode)) {
            keyState |= 16;
        } else if (isUp(keyCode)) {
            keyState |= 1;
        } else if (isDown(keyCode)) {
            keyState |= 2;
        }
        return keyState;
    }

    public static int removeKeyState(int keyCode) {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            // Clears exactly the bits addKeyState sets for the same code, so a release leaves the
            // other held keys unchanged.
            keyState &= ~(2 << (keyCode - Canvas.KEY_NUM0) + 5);
        } else if (keyCode == Canvas.KEY_STAR) {
            keyState &= ~65536;
        } else if (keyCode == Canvas.KEY_POUND) {
            keyState &= ~131072;
        } else if (keyCode == keySoftLeft) {
            keyState &= ~262144;
        } else if (keyCode == keySoftRight) {
            keyState &= ~524288;
        }
        if (isFire(keyCode)) {
            keyState &= ~32;
        } else if (isLeft(keyCode)) {
            keyState &= ~8;
        } else if (isRight(keyCode)) {
            keyState &= ~16;
        } else if (isUp(keyCode)) {
            keyState &= ~1;
        } else if (isDown(keyCode)) {
            keyState &= ~2;
        }
        return keyState;
    }
}
