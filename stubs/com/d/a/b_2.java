/*
 * Stand-in for the app icon loader com.d.a.b_2 (a small icon-loading library): b_2.a(context)
 * gives the loader, a(packageName) that package's launcher icon as a Bitmap, throwing
 * NameNotFoundException for a package that is not installed.
 */
package com.d.a;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public final class b_2 {

    private final PackageManager packageManager;

    private b_2(Context context) {
        packageManager = context.getPackageManager();
    }

    public static b_2 a(Context context) {
        return new b_2(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    public Bitmap a(String packageName) throws PackageManager.NameNotFoundException {
        Drawable icon = packageManager.getApplicationIcon(packageName);
        if (icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap() != null) {
            return ((BitmapDrawable) icon).getBitmap();
        }
        int width = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : 48;
        int height = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : 48;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, width, height);
        icon.draw(canvas);
        return bitmap;
    }
}
