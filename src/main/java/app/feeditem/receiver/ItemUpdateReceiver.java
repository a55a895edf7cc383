/*
 * Forwards every broadcast it gets, whatever the action, to the listener given at construction;
 * which actions arrive depends on how the receiver is registered.
 */
package app.feeditem.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the item update broadcast on to its listener.
 */
public class ItemUpdateReceiver extends BroadcastReceiver {

    private final BroadcastListener listener;

    public ItemUpdateReceiver(BroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onReceive(intent);
    }
}
