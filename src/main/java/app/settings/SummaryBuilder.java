package app.settings;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;

import data.ItemEntry;

import java.util.ArrayList;

/**
 * Bygger en oppsummeringsliste av SummaryItem-objekter, med totalsummen sist.
 */


public class SummaryBuilder {

    /**
     * Used as the label of the total row, which is always the last item in the list.
     */
    public final String itemCode;

    public SummaryBuilder() {
        this.itemCode = "S00R00U00" + "N";
    }

    private void validateItems(ArrayList items){
        // Every element is cast, so anything that is not a SummaryItem throws ClassCastException
        // here.
        for (Object o : items) {
            SummaryItem item = (SummaryItem) o;
        }
    }

    public ArrayList buildSummary(Context context, DatabaseHelper db, String serviceCode, double reduction) {
        boolean hasEntries=false;
        double totalPrice = 0;
        int totalMinutes = 0;

        ArrayList summaryList = new ArrayList();

        //total enhet
        String currencyCode = SettingsStore.getSettingValue(context, context.getString(R.string.OPTION_CURRENCY_UNIT))
                .trim().split("[,\\ ]")[0];
        Resources res = context.getResources();
        // The currency is the first token of the setting split at commas or spaces, so "NOK, kr"
        // gives "NOK". It gets a leading space for the texts below.
        currencyCode = " " + currencyCode;

        ArrayList<ItemEntry> listOfEntries = ItemRepository.getEntries(serviceCode);
        for (ItemEntry entry : listOfEntries) {

            ContentValues values = ValueCalculator.getValues(entry.getId(), context, db);
            // Entries with no values are skipped and add nothing to either total.
            if (values != null && values.size() > 0) {

                // A price of -1 on the entry means none is set, and the stored price is used
                // instead.
                double price = (entry.getPrice() != -1) ? entry.getPrice() : values.getAsDouble(res.getString(R.string.LABEL_STAKE)).doubleValue();
                totalPrice += price;
                totalMinutes += values.getAsInteger(res.getString(R.string.LABEL_STATUS)).intValue();
                String duration = DateFormatter.formatDuration(context,values.getAsInteger(res.getString(R.string.LABEL_STATUS))
                        );
                String resultItem = duration + " / " + price + " " + currencyCode;
                summaryList.add(new SummaryItem(values.getAsString(res.getString(R.string.LABEL_SELECTION)), resultItem, 0, entry.getId(), 1));
                hasEntries=true;
            }
        }
        // If no entry was counted, the list stays empty with no total row.
        if(hasEntries == true) {  // Legg til totalsummen sist i listen

            String totalDuration = DateFormatter.formatDuration(context,totalMinutes );

            if (reduction > 0) {
                // reduction is a percentage taken off the total. A total of 200 with reduction 10
                // gives 180.
                totalPrice = totalPrice - (totalPrice * reduction / 100); // Trekk fra prosentsatsen
            }
            // Whole totals print without decimals and others with two. For example, 180.0 gives
            // "180" and 182.5 gives "182.50".
            String resultItem = (totalPrice % 1 != 0) ? String.format("%s / %.2f%s", totalDuration, totalPrice, currencyCode) : String.format("%s / %.0f%s", totalDuration, totalPrice, currencyCode);

            // The total row has id -1 and carries the total price as its amount.
            summaryList.add(new SummaryItem(itemCode, resultItem, totalPrice, -1, 1));
        }

        validateItems(summaryList); // Kontrollerer at alle elementer er SummaryItem

        return summaryList;
    }
}
