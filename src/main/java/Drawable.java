/*
 * Base for paintable items: a public visibility flag plus an abstract draw onto DirectGraphics.
 */
import com.nokia.mid.ui.DirectGraphics;

public abstract class Drawable {

    public boolean visible = true;

    protected Drawable() {
    }

    public abstract void draw(DirectGraphics directgraphics);
}
