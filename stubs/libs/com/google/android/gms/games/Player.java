// Stand-in for Play Games' Player (play-services-games): id, display name and icon image;
// there is never a banner image.
package com.google.android.gms.games;

import android.net.Uri;

public class Player {
    private final String mPlayerId;
    private final String mDisplayName;

    Player(String playerId, String displayName) {
        mPlayerId = playerId;
        mDisplayName = displayName;
    }

    public String getPlayerId() {
        return mPlayerId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public boolean hasIconImage() {
        return true;
    }

    public Uri getIconImageUri() {
        return Games.iconImageUri(mPlayerId);
    }

    public Uri getBannerImageLandscapeUri() {
        return null;
    }
}
