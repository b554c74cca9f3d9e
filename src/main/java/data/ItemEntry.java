/*
 * Pairs a service id with a price, both set once in the constructor and read through the getters.
 */
package data;

/**
 * One entry of a service code: the service id and its price, -1 when the stored price applies.
 */
public class ItemEntry {
    private final long id;
    private final double price;

    public ItemEntry(long id, double price) {
        this.id = id;
        this.price = price;
    }

    public long getId() {
        return id;
    }

    public double getPrice() {
        return price;
    }
}
