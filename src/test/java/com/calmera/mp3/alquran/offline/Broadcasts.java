/*
 * Records local broadcasts for the tests. The constructor registers the receiver for the given
 * actions, onReceive appends each intent it gets, and actions and await read that list. Both
 * readers first let the main looper deliver what is queued, and await keeps polling while work on
 * other threads goes on.
 */
package com.calmera.mp3.alquran.offline;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Records the local broadcasts of the given actions. */
final class Broadcasts extends BroadcastReceiver {

    private final List<Intent> received = new ArrayList<>();

    Broadcasts(String... actions) {
        final IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent with no categories still matches, because a filter only has to hold every
        // category that the intent names.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** The actions received so far, in order, once the main looper has delivered them. */
    List<String> actions() {
        // Local broadcasts are posted to the main thread, so idling its looper hands over every
        // queued intent before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        final List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /** Waits up to ten seconds for a broadcast of the action, as work on other threads ends. */
    Intent await(String action) throws InterruptedException {
        // 200 tries at 50 ms each make the ten seconds.
        for (int i = 0; i < 200; i++) {
            // The last match wins, so after two downloads the later download's intent is returned.
            final int index = actions().lastIndexOf(action);
            if (index >= 0) {
                return received.get(index);
            }
            Thread.sleep(50);
        }
        // fail throws, so the return below is never reached.
        fail("no broadcast " + action + " in " + actions());
        return null;
    }
}
