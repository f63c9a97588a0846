package com.rensalia.straykidsmypace;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user track info could not be fetched.
 */
final class Audio372659$19 implements Runnable {
    final /* synthetic */ Audio372659 this$0;

    Audio372659$19(Audio372659 audio372659) {
        this.this$0 = audio372659;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
