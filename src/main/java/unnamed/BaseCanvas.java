package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Common base of the game's canvases.
 */
public abstract class BaseCanvas extends Canvas {
}
