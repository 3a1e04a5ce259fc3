/*
 * Persists app state in three private SharedPreferences namespaces whose names come from string
 * resources. The settings namespace holds server addresses, sound and rating-prompt values. The
 * user namespace holds identity, launch counts, avatar, recent categories, skill ranks and sign-in
 * cancellations. The stats namespace holds per-category answer counts, game results and records.
 * Every accessor opens its namespace again from the given Context, so callers need no setup or
 * call order, and per-category keys append the category id to a fixed prefix. Most writes use
 * apply, which returns before the disk write; the device id and token use commit, which writes
 * synchronously.
 */
package com.melredex.melredex.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.melredex.melredex.R;
import com.melredex.melredex.model.Category;
import com.melredex.melredex.model.Constants;
import com.melredex.melredex.model.GameType;

public class PrefUtils {
    private static final String TAG = LogHelper.makeLogTag(PrefUtils.class);
    /**
     * Each namespace helper looks up its name in the resources on every call and opens the file in
     * private mode, so the file belongs to this app rather than being world-readable.
     */
    private static SharedPreferences getPreferencesSettings(Context context) {
        return context.getSharedPreferences(context.getString(R.string.pref_namespace_settings), Context.MODE_PRIVATE);
    }
    private static SharedPreferences getPreferencesUser(Context context) {
        return context.getSharedPreferences(context.getString(R.string.pref_namespace_user), Context.MODE_PRIVATE);
    }
    private static SharedPreferences getPreferencesStats(Context context) {
        return context.getSharedPreferences(context.getString(R.string.pref_namespace_stats), Context.MODE_PRIVATE);
    }

    public static void setApiUrl(Context context, String apiUrl) {
        getPreferencesSettings(context)
                .edit()
                .putString("apiUrl", apiUrl)
                .apply();
    }
    /**
     * Release builds return the stored address, or a built-in default if none was saved. Other
     * builds ignore any stored value and always return a fixed development address, so setApiUrl
     * has no visible effect there.
     */
    public static String getApiUrl(Context context) {
        if (Constants.IS_RELEASE)
            return getPreferencesSettings(context).getString("apiUrl", "https://quiz-backend.example/api");
        else
            return "https://quiz-backend.example/api-dev";
    }
    public static void setMultiplayerUrl(Context context, String multiplayerUrl) {
        getPreferencesSettings(context)
                .edit()
                .putString("multiplayerUrl", multiplayerUrl)
                .apply();
    }
    /**
     * Follows the same rule as getApiUrl: only release builds read the stored multiplayer address.
     */
    public static String getMultiplayerUrl(Context context) {
        if (Constants.IS_RELEASE)
            return getPreferencesSettings(context)
                    .getString("multiplayerUrl", "https://quiz-backend.example:8080");
        else
            return "https://quiz-backend.example:3000";
    }

    public static void setSoundEnabled(Boolean soundEnabled, Context context) {
        getPreferencesSettings(context).edit().putBoolean("soundEnabled", soundEnabled).apply();
    }
    /**
     * Sound counts as enabled until a false value is stored.
     */
    public static Boolean getSoundEnabled(Context context) {
        return getPreferencesSettings(context).getBoolean("soundEnabled", true);
    }

    public static void setShowRater(Boolean showRater, Context context) {
        getPreferencesSettings(context).edit().putBoolean("showRater", showRater).apply();
    }
    /**
     * Defaults to true, so the rating prompt stays eligible until something stores false.
     */
    public static Boolean getShowRater(Context context) {
        return getPreferencesSettings(context).getBoolean("showRater", true);
    }
    public static void setRaterLastLaunchDate(long lastLaunchDate, Context context) {
        getPreferencesSettings(context).edit().putLong("lastLaunchDate", lastLaunchDate).apply();
    }
    /**
     * Returns 0 when no launch date has ever been stored.
     */
    public static long getRaterLastLaunchDate(Context context) {
        return getPreferencesSettings(context).getLong("lastLaunchDate", 0);
    }

    public static void setAppLaunchCount(int count, Context context) {
        getPreferencesUser(context).edit().putInt("launchCount", count).apply();
    }
    /**
     * Kept in the user namespace, so deleteAllStats leaves it untouched; it reads as 0 before the
     * first write.
     */
    public static int getAppLaunchCount(Context context) {
        return getPreferencesUser(context).getInt("launchCount", 0);
    }
    public static void setVersionCode(int versionCode, Context context) {
        getPreferencesUser(context).edit().putInt("versionCode", versionCode).apply();
    }
    public static int getVersionCode(Context context) {
        return getPreferencesUser(context).getInt("versionCode", 0);
    }
    /**
     * Uses commit rather than apply, so the value is on disk before the method returns; setToken
     * does the same.
     */
    public static void setDeviceId(int deviceId, Context context) {
        getPreferencesUser(context).edit().putInt("deviceId", deviceId).commit();
    }
    /**
     * -1 marks a device id that has never been stored.
     */
    public static int getDeviceId(Context context) {
        return getPreferencesUser(context).getInt("deviceId", -1);
    }
    public static void setToken(String token, Context context) {
        getPreferencesUser(context).edit().putString("token", token).commit();
    }
    public static String getToken(Context context) {
        return getPreferencesUser(context).getString("token", null);
    }
    public static void setAvatar(Context context, String avatar) {
        getPreferencesUser(context).edit().putString("avatar", avatar).apply();
    }
    /**
     * The stored avatar is a drawable resource name that is resolved to an id at read time. The
     * method returns -1 when no name is stored. It returns 0 when a name is stored but no drawable
     * of that name exists in this package, because getIdentifier returns 0 for unknown names.
     */
    public static int getAvatarResourceId(Context context) {
        String avatar = getPreferencesUser(context).getString("avatar", null);
        int avatarResourceId = -1;
        if (avatar != null) {
            avatarResourceId = context.getResources().getIdentifier(avatar, "drawable", context.getPackageName());
        }
        return avatarResourceId;
    }
    /**
     * Each position is its own slot keyed "recentCategoryId-<position>", and only the category id
     * is stored, so category must not be null. For example, position 2 with a category of id 7
     * writes 7 under "recentCategoryId-2".
     */
    public static void setRecentCategory(Context context, int position, Category category) {
        getPreferencesUser(context).edit().putInt("recentCategoryId-" + position, category.getId())
                .apply();
    }
    public static Category getRecentCategory(Context context, int position) {
        Category category = null;
        int recentCategoryId = getPreferencesUser(context).getInt("recentCategoryId-" + position, -1);
        // Ids of 0 or less, including the -1 default for an empty slot, give null without a
        // lookup.
        if (recentCategoryId > 0)
            category = Category.getCategory(recentCategoryId);
        return category;
    }
    /**
     * Reads, adjusts and writes back: the rank rises by one but never above MAX_SKILL_RANK, and at
     * the cap the unchanged value is written again.
     */
    public static void incrementSkillRank(Context context, Category category) {
        int skillRank = getSkillRank(context, category);
        if (skillRank < Constants.MAX_SKILL_RANK)
            ++skillRank;
        getPreferencesUser(context).edit().putInt("skillRank" + category.getId(), skillRank).apply();
    }
    /**
     * Mirrors incrementSkillRank: the rank falls by one but never below MIN_SKILL_RANK.
     */
    public static void decrementSkillRank(Context context, Category category) {
        int skillRank = getSkillRank(context, category);
        if (skillRank > Constants.MIN_SKILL_RANK)
            --skillRank;
        getPreferencesUser(context).edit().putInt("skillRank" + category.getId(), skillRank).apply();
    }
    /**
     * Unlike the stats keys, this key has no hyphen before the id; a category with no stored rank
     * reads as DEFAULT_SKILL_RANK.
     */
    public static int getSkillRank(Context context, Category category) {
        return getPreferencesUser(context).getInt("skillRank" + category.getId(), Constants.DEFAULT_SKILL_RANK);
    }
    public static void setLastGameType(Context context, String gameType) {
        getPreferencesUser(context).edit().putString("lastGameType", gameType).apply();
    }
    public static String getLastGameType(Context context) {
        // Stores the enum constant's name; when nothing is saved it defaults to MULTI's name.
        return getPreferencesUser(context).getString("lastGameType", GameType.MULTI.name());
    }
    public static void setLastNameUsed(Context context, String lastNameUsed) {
        getPreferencesUser(context).edit().putString("lastNameUsed", lastNameUsed).apply();
    }
    public static String getLastNameUsed(Context context) {
        return getPreferencesUser(context).getString("lastNameUsed", null);
    }

    /**
     * Reads the current count (0 if absent) and writes count plus one under "correctCount-<id>".
     * apply updates the in-memory copy at once, so a following read in the same process already
     * sees the new value.
     */
    public static void incrementCorrectAnswerCount(Context context, Category category) {
        getPreferencesStats(context).edit().putInt("correctCount-" + category.getId(), getPreferencesStats(context).getInt("correctCount-" + category.getId(), 0) + 1).apply();
    }
    public static int getCorrectAnswerCount(Context context, Category category) {
        return getPreferencesStats(context).getInt("correctCount-" + category.getId(), 0);
    }
    public static void incrementWrongAnswerCount(Context context, Category category) {
        getPreferencesStats(context).edit().putInt("wrongCount-" + category.getId(), getPreferencesStats(context).getInt("wrongCount-" + category.getId(), 0) + 1).apply();
    }
    public static int getWrongAnswerCount(Context context, Category category) {
        return getPreferencesStats(context).getInt("wrongCount-" + category.getId(), 0);
    }
    /**
     * The win, loss and tie counters follow the same read, add one and write pattern, each under
     * its own key prefix.
     */
    public static void incrementWinCount(Context context, Category category) {
        getPreferencesStats(context).edit().putInt("winCount-" + category.getId(), getPreferencesStats(context).getInt("winCount-" + category.getId(), 0) + 1).apply();
    }
    public static int getWinCount(Context context, Category category) {
        return getPreferencesStats(context).getInt("winCount-" + category.getId(), 0);
    }
    public static void incrementLossCount(Context context, Category category) {
        getPreferencesStats(context).edit().putInt("lossCount-" + category.getId(), getPreferencesStats(context).getInt("lossCount-" + category.getId(), 0) + 1).apply();
    }
    public static int getLossCount(Context context, Category category) {
        return getPreferencesStats(context).getInt("lossCount-" + category.getId(), 0);
    }
    public static void incrementTieCount(Context context, Category category) {
        getPreferencesStats(context).edit().putInt("tieCount-" + category.getId(), getPreferencesStats(context).getInt("tieCount-" + category.getId(), 0) + 1).apply();
    }
    public static int getTieCount(Context context, Category category) {
        return getPreferencesStats(context).getInt("tieCount-" + category.getId(), 0);
    }
    /**
     * Overwrites the value without comparing, so keeping only a higher score is up to the caller.
     */
    public static void setHighScore(Context context, int score, Category category) {
        getPreferencesStats(context).edit().putInt("highScore-" + category.getId(), score).apply();
    }
    public static int getHighScore(Context context, Category category) {
        return getPreferencesStats(context).getInt("highScore-" + category.getId(), 0);
    }
    /**
     * Also overwrites without comparing against the stored streak.
     */
    public static void setSurvivalStreak(Context context, int streak, Category category) {
        getPreferencesStats(context).edit().putInt("survivalStreak-" + category.getId(), streak).apply();
    }
    public static int getSurvivalStreak(Context context, Category category) {
        return getPreferencesStats(context).getInt("survivalStreak-" + category.getId(), 0);
    }

    /**
     * Starts at 1 rather than 0 when nothing is stored, so the first increment stores 2.
     */
    public static int getSignInCancelledCount(Context context){
        return getPreferencesUser(context).getInt("signInCancelledCount", 1);
    }
    private static void setSignInCancelledCount(Context context, int signInCancelledCount) {
        getPreferencesUser(context)
                .edit()
                .putInt("signInCancelledCount", signInCancelledCount)
                .apply();
    }
    /**
     * This is the only public way to change the count, because the setter is private.
     */
    public static void incrementSignInCancelledCount(Context context) {
        setSignInCancelledCount(context, getSignInCancelledCount(context) + 1);
    }

    /**
     * Clears only the stats namespace; settings and user values such as skill ranks and the token
     * remain.
     */
    public static void deleteAllStats(Context context) {
        getPreferencesStats(context).edit().clear().apply();
    }
    /**
     * Overwrites every stat of every category with random values from fixed inclusive ranges, for
     * example correct counts from 200 to 1000 and tie counts from 0 to 4. Each value goes through
     * its own editor and apply.
     */
    public static void setRandomStats(Context context) {
        for (Category category : Category.values()) {
            getPreferencesStats(context).edit().putInt("correctCount-" + category.getId(), Utils.randInt(200, 1000)).apply();
            getPreferencesStats(context).edit().putInt("wrongCount-" + category.getId(), Utils.randInt(100, 500)).apply();
            getPreferencesStats(context).edit().putInt("winCount-" + category.getId(), Utils.randInt(10, 100)).apply();
            getPreferencesStats(context).edit().putInt("lossCount-" + category.getId(), Utils.randInt(1, 50)).apply();
            getPreferencesStats(context).edit().putInt("tieCount-" + category.getId(), Utils.randInt(0, 4)).apply();
            setHighScore(context, Utils.randInt(75, 150), category);
            setSurvivalStreak(context, Utils.randInt(10, 100), category);
        }
    }

}
