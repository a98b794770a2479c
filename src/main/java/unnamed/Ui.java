package unnamed;

import blade.Blade;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

final public class Ui {

    /**
     * getFont arguments are face, style, size: system face, style 0 plain or 1 bold, size 8 small
     * or 0 medium.
     */
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font regularFont = Font.getFont(0, 0, 8);
    public static Font boldFont = Font.getFont(0, 1, 8);
    public static Font captionFont = Font.getFont(0, 0, 8);
    public static Font subheadingFont = Font.getFont(0, 1, 8);
    public static Font largeFont = Font.getFont(0, 1, 0);

    static {
        Font.getFont(0, 0, 0);
    }

    public static final void setFullScreen(Canvas canvas) {
        canvas.setFullScreenMode(true);
    }

    public static final void enableFullScreen(Canvas canvas) {
        canvas.setFullScreenMode(true);
    }

    /**
     * timer follows GameCanvas.paint: -1 keeps the text, 0 hides it, and positive values count
     * down once per paint.
     */
    public static final void setMessage(String line1, String line2, int timer) {
        Blade.gameCanvas.line1 = line1;
        Blade.gameCanvas.line2 = line2;
        Blade.gameCanvas.messageTimer = timer;
    }
}
