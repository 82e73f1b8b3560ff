// Stand-in for com.google.firebase.dynamiclinks.FirebaseDynamicLinks: the link service is gone, so
// the link is the Intent's own data Uri.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Reads the deep link of an Intent. */
public class FirebaseDynamicLinks {
    private static FirebaseDynamicLinks instance;

    public static synchronized FirebaseDynamicLinks getInstance() {
        if (instance == null) {
            instance = new FirebaseDynamicLinks();
        }
        return instance;
    }

    /** Succeeds with the Intent's data Uri as the link, or with null when it has no data. */
    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        return Tasks.call(command -> new Handler(Looper.getMainLooper()).post(command),
                () -> intent.getData() != null ? new PendingDynamicLinkData(intent.getData()) : null);
    }
}
