import com.nokia.mid.ui.DirectGraphics;

/**
 * Ordered list of drawables painted in insertion order, so items added later are drawn on top.
 * There is no remove, so the order is fixed once built.
 */
public class SpriteLayer {
    private int capacity; // Current allocated array capacity
    private Drawable[] items; // Ordered list of drawable elements
    private int count; // Number of active elements in the list

    public SpriteLayer() {
        this.capacity = 32;
        this.items = new Drawable[this.capacity];
    }

    // Add a drawable element to the layer. Grows the backing array if needed
    // by doubling capacity and triggering GC to reclaim the old array.
    void add(Drawable drawable) {
        if (this.count >= this.capacity) {
            // Doubling keeps the cost of additions low: 32 slots grow to 64, then 128.
            Drawable[] newArray = new Drawable[this.capacity + this.capacity];
            System.arraycopy(this.items, 0, newArray, 0, this.capacity);
            this.items = newArray;
            System.gc();
            this.capacity += this.capacity;
        }
        this.items[this.count++] = drawable;
    }

    // Iterate through all elements and paint each visible one onto the screen.
    // Elements are painted in insertion order,
    // with later-added items drawn on top of earlier ones.
    void paintAll(DirectGraphics canvas) {
        for (int i = 0; i < this.count; i++) {
            Drawable drawable;
            // Hidden items keep their slot and order; visible only skips drawing them.
            if ((drawable = this.items[i]).visible) {
                drawable.draw(canvas);
            }
        }
    }
}
