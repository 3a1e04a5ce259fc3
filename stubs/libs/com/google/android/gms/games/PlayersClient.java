// Stand-in for Play Games' PlayersClient (play-services-games): the current player is the
// signed-in account; any player id is answered with a player of the same shape.
package com.google.android.gms.games;

import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {
    private final SharedPreferences mPrefs;
    private final GoogleSignInAccount mAccount;

    PlayersClient(SharedPreferences prefs, GoogleSignInAccount account) {
        mPrefs = prefs;
        mAccount = account;
    }

    public Task<Player> getCurrentPlayer() {
        if (mAccount == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        String id = Games.playerId(mAccount);
        String name = mAccount.getEmail();
        if (name.indexOf('@') > 0) {
            name = name.substring(0, name.indexOf('@'));
        }
        // Remember the name so that loadPlayer() can answer for this id later.
        mPrefs.edit().putString("name_" + id, name).apply();
        return Tasks.forResult(new Player(id, name));
    }

    public Task<AnnotatedData<Player>> loadPlayer(String playerId) {
        String name = mPrefs.getString("name_" + playerId, playerId);
        return Tasks.forResult(new AnnotatedData<>(new Player(playerId, name)));
    }
}
