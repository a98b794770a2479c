/*
 * Holds the shared fonts and two helpers: setFullScreen switches a canvas to full-screen mode, and
 * setMessage writes the two message lines and the timer that GameCanvas.paint draws.
 */
package unnamed;

import blade.Blade;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

final public class Ui {

    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font regularFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static Font captionFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font subheadingFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    public static final void setFullScreen(Canvas canvas) {
        canvas.setFullScreenMode(true);
    }

    /**
     * Needs Blade.gameCanvas to exist. A timer of -1 keeps the message in place, 1 to 3 slides it
     * out, and larger values hold it first.
     */
    public static final void setMessage(String line1, String line2, int timer) {
        Blade.gameCanvas.line1 = line1;
        Blade.gameCanvas.line2 = line2;
        Blade.gameCanvas.messageTimer = timer;
    }
}
