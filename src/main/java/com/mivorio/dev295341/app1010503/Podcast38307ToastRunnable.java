/*
 * Reports a failed track-info lookup: removes the owner's dialog 3 and shows a long toast saying
 * the info could not be fetched.
 */
package com.mivorio.dev295341.app1010503;

import android.widget.Toast;

final class Podcast38307ToastRunnable implements Runnable {
    final Podcast38307 owner;

    Podcast38307ToastRunnable(Podcast38307 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
