/*
 * Immutable value holder for one appointment in the week grid: the constructor sets all six fields
 * once and they are final. The getters only read them, so an item can be handed to several readers
 * without copying.
 */
package app.event;

/**
 * One appointment placed in the report's week grid: its day, label, sub-column, first slot,
 * colour index and number of slots.
 */
public class EventItem {
    private final long dayMillis;
    private final String label;
    private final int column;
    private final int startSlot;
    private final int colorIndex;
    private final int slotCount;

    public EventItem(long dayMillis, String label, int column, int startSlot, int colorIndex, int slotCount) {
        this.dayMillis = dayMillis;
        this.label = label;
        this.column = column;
        this.startSlot = startSlot;
        this.colorIndex = colorIndex;
        this.slotCount = slotCount;
    }

    public String getLabel() { return label; }
    public int getColumn() { return column; }
    public int getStartSlot() { return startSlot; }
    public int getColorIndex() { return colorIndex; }
    public int getSlotCount() { return slotCount; }
}
