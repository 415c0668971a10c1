// Stand-in for com.google.firebase.DataCollectionDefaultChange (firebase-common), which no
// reachable registry serves: the payload of the event sent when the data collection default changes.
package com.google.firebase;

/**
 * Event payload carrying the new data collection default.
 */
public final class DataCollectionDefaultChange {
    public final boolean enabled;

    public DataCollectionDefaultChange(boolean enabled) {
        this.enabled = enabled;
    }
}
