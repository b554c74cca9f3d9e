/*
 * A HashMap from id to name, plus a recency list in which each id appears at most once.
 */
package app.settings;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Client or servant ids and their names, with the ids used lately and the selected one.
 */
public class ClientHistoryMap extends HashMap<Long, String> {
    private final ArrayList<Long> userIds = new ArrayList<>();
    private long selectedId = -1;

    public void addUserId(long id) {
        // The long boxes to Long, so this removes the id by value, not by index; adding it again
        // then moves it to the end.
        userIds.remove(id);
        userIds.add(id);
    }

    public void setSelectedId(long id) {
        selectedId = id;
    }
}
