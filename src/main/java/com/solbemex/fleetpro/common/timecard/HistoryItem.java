/*
 * A stored time-card entry that serves as a date header row instead when curDate is set.
 */
package com.solbemex.fleetpro.common.timecard;

public class HistoryItem extends BaseItem {

    String curDate;
    
    public HistoryItem(String v) {
        super(v);
    }

    boolean isDateItem() {
        return curDate != null;
    }

    @Override
    String getTitle() {
        return curDate!=null?curDate: super.getTitle();
    }
}
