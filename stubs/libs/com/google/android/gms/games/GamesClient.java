// Stand-in for Play Games' GamesClient (play-services-games): the stand-in shows no popups.
package com.google.android.gms.games;

import android.view.View;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GamesClient {
    GamesClient() {
    }

    public Task<Void> setViewForPopups(View popupView) {
        return Tasks.forResult(null);
    }
}
