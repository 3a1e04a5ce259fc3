/*
 * Stateless helpers for UI and game code: reading a colour from the app theme, converting dp to
 * pixels, drawing a drawable into a bitmap, making lighter or darker versions of a colour, random
 * integers, debug-only toasts and a null check for leaderboard results. Each method uses only its
 * arguments, so they can be called in any order.
 */
package com.melredex.melredex.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.melredex.melredex.model.Constants;

import java.util.Random;

public class Utils {
    /**
     * Builds a context for this app's own package, applies the theme declared for the application,
     * and reads attribute id from it, so the result reflects the app theme rather than the
     * caller's current one. The attribute array is recycled after reading. If the package lookup
     * fails, the method returns 0, not defaultColor.
     */
    public static int getThemeColor(Context context, int id, int defaultColor) {
        int color = 0;
        String packageName = context.getPackageName();
        try {
            Context packageContext = context.createPackageContext(packageName, 0);
            ApplicationInfo applicationInfo =
                    context.getPackageManager().getApplicationInfo(packageName, 0);
            packageContext.setTheme(applicationInfo.theme);
            Resources.Theme theme = packageContext.getTheme();
            TypedArray ta = theme.obtainStyledAttributes(new int[] {id});
            color = ta.getColor(0, defaultColor);
            ta.recycle();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return color;
    }

    /**
     * Scales by density against the 160 dpi baseline: 24 dp at 480 dpi gives 24 * 3 = 72 px.
     */
    public static float convertDpToPixel(float dp, Context context){
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }

    /**
     * Both bounds are inclusive: randInt(0, 4) calls nextInt(5) and can return any value from 0 to
     * 4.
     */
    public static int randInt(int min, int max) {
        Random rand = new Random();
        return rand.nextInt((max - min) + 1) + min;
    }

    /**
     * Does nothing in release builds.
     */
    public static void debugToast(Context context, String message) {
        if (Constants.IS_RELEASE)
            return;
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * True only when both the wrapper and the score it holds are present.
     */
    public static boolean isScoreResultValid(AnnotatedData<LeaderboardScore> scoreData) {
        return scoreData != null && scoreData.get() != null;
    }

    /**
     * Moves each channel toward 255 by the given fraction while keeping alpha. For example, red
     * 100 with 0.5 gives 100*0.5/255 + 0.5 ≈ 0.696, and 0.696 times 255 truncates to 177. A
     * fraction of 0 leaves the colour unchanged and 1 gives white.
     */
    public static int lightenColor(int colorToLighten, float percentToLighten) {
        float lightenedRed = Color.red(colorToLighten) * (1 - percentToLighten) / 255 + percentToLighten;
        float lightenedGreen = Color.green(colorToLighten) * (1 - percentToLighten) / 255 + percentToLighten;
        float lightenedBlue = Color.blue(colorToLighten) * (1 - percentToLighten) / 255 + percentToLighten;

        int alpha = Color.alpha(colorToLighten);
        int red = (int) (lightenedRed * 255);
        int green = (int) (lightenedGreen * 255);
        int blue = (int) (lightenedBlue * 255);

        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Multiplies each channel by the factor instead of subtracting: 0.8 turns red 200 into 160.
     * Factors above 1 brighten instead, capped at 255 per channel, and alpha is kept.
     */
    public static int darkenColor(int colorToDarken, float percentToDarken) {
        int alpha = Color.alpha(colorToDarken);
        int red = Math.round(Color.red(colorToDarken) * percentToDarken);
        int green = Math.round(Color.green(colorToDarken) * percentToDarken);
        int blue = Math.round(Color.blue(colorToDarken) * percentToDarken);

        return Color.argb(alpha, Math.min(red, 255), Math.min(green, 255), Math.min(blue, 255));
    }

    /**
     * Stretches the drawable over the whole new ARGB_8888 bitmap. After the call, the drawable's
     * bounds stay set to width by height.
     */
    public static Bitmap getBitmapFromDrawable(Drawable drawable, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }
}
