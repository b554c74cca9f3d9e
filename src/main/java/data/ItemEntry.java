package data;

/**
 * One entry of a service code: the service id and its price, -1 when the stored price applies.
 */
public class ItemEntry {
    private final long id;
    private final double stake;

    public ItemEntry(long id, double stake) {
        this.id = id;
        this.stake = stake;
    }

    public long getId() {
        return id;
    }

    public double getStake() {
        return stake;
    }
}
