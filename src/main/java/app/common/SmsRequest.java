/*
 * Collects the recipients of one SMS send in three parallel lists that always stay equal in
 * length, since add is the only writer and appends to all three.
 */
package app.common;

import java.util.ArrayList;

/**
 * The texts of one SMS send: one name, number and text per recipient, at the same index in the
 * three lists. The lists are handed as they are to the SMS service (extras cn, tn, ts).
 */
public class SmsRequest {
    private final ArrayList<String> names = new ArrayList<>();
    private final ArrayList<String> numbers = new ArrayList<>();
    private final ArrayList<String> texts = new ArrayList<>();

    public void add(String name, String number, String text) {
        names.add(name);
        numbers.add(number);
        texts.add(text);
    }

    /**
     * The getters return the lists themselves, not copies, so a change made through any of them
     * shows in this request.
     */
    public ArrayList<String> getNames() {
        return names;
    }

    public ArrayList<String> getNumbers() {
        return numbers;
    }

    public ArrayList<String> getTexts() {
        return texts;
    }
}
