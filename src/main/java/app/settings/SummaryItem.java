/*
 * Holds one summary row; the amount, id and count are fixed at construction, while the two texts
 * stay as given until prepare() normalises them.
 */
package app.settings;

/**
 * One line of the service summary: a code or name, its text, an amount and the service id (-1 for
 * the total row).
 */
public class SummaryItem {
    private String code;
    private String text;
    private final double amount;
    private final long id;
    private final int count;

    public SummaryItem(String code, String text, double amount, long id, int count) {
        this.code = code;
        this.text = text;
        this.amount = amount;
        this.id = id;
        this.count = count;
    }

    public String getCode() {
        return code;
    }

    public String getText() {
        return text;
    }

    /** Readies the texts for display: a missing text becomes empty, the rest is trimmed. */
    public void prepare() {
        // After prepare() neither getter returns null; for example "  Cut " becomes "Cut".
        code = code == null ? "" : code.trim();
        text = text == null ? "" : text.trim();
    }
}
