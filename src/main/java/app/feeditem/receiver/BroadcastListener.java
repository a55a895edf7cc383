/*
 * Callback that receives a broadcast's Intent without its Context; ItemUpdateReceiver calls it.
 */
package app.feeditem.receiver;

import android.content.Intent;

public interface BroadcastListener {
    void onReceive(Intent intent);
}
