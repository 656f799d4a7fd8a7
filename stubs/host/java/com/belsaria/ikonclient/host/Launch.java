/*
 * The start command's host side (not a test): starts the app under Robolectric as Android would,
 * from the manifest's launcher activity, with the device side from stubs/ (the user CA store with
 * the home server's CA installed, the home server on the tutorial's port, the Wi-Fi address
 * 127.0.0.1). Prints the texts of the first screen and its dialogs, and writes
 * target/launch.png (the screen), target/launch-drawer.png (the screen with its drawer open) and
 * target/launch-dialog.png (the topmost dialog).
 * Run: mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.belsaria.ikonclient.host;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.belsaria.ikonclient.R;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/**
 * Native graphics mode makes view.draw() in save() paint real pixels into the bitmap;
 * Robolectric's legacy mode gives blank images.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    /** The device side that the start command and the tests share. */
    public static void prepareDevice(Context context) throws Exception {
        // The user CA store is registered and emptied first, so the certificate read from
        // R.raw.rootca_v2 below is installed into it.
        AndroidCAStore.register();
        AndroidCAStore.clear();
        // The try-with-resources closes the raw resource stream once generateCertificate has
        // parsed one X.509 certificate from it.
        try (InputStream in = context.getResources().openRawResource(R.raw.rootca_v2)) {
            AndroidCAStore.install(CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        shadowOf(wifiInfo).setInetAddress(java.net.InetAddress.getByName("127.0.0.1"));
        shadowOf(wifiManager).setConnectionInfo(wifiInfo);
    }

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        prepareDevice(context);
        // The server takes the port the app reads from R.integer.tutorial_remote_port, and the
        // try-with-resources stops it once the screens are captured, even if a step throws.
        try (HomeServer server = new HomeServer("127.0.0.1", context.getResources().getInteger(R.integer.tutorial_remote_port))) {
            // Android's launch query: ACTION_MAIN with CATEGORY_LAUNCHER, limited to this package;
            // get(0) throws if the manifest declares no launcher activity.
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
            List<ResolveInfo> launchers = context.getPackageManager().queryIntentActivities(intent, 0);
            intent.setClassName(context, launchers.get(0).activityInfo.name);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launchers.get(0).activityInfo.name);
            // setup() runs create, start, post-create, resume and makes the window visible.
            Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
            // Tasks posted to the main looper during startup, such as showing dialogs, run here
            // before anything is printed.
            idleMainLooper();

            System.out.println("== " + launcher.getSimpleName());
            print(activity.getWindow().getDecorView(), "  ");
            save(activity.getWindow().getDecorView(), "target/launch.png");
            ((DrawerLayout) activity.findViewById(com.delitestudio.drawer.R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
            idleMainLooper();
            save(activity.getWindow().getDecorView(), "target/launch-drawer.png");
            // getShownDialogs also returns dialogs that were dismissed, hence the isShowing check;
            // each showing dialog overwrites the same PNG, so the last in the list is the one
            // kept.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) {
                    System.out.println("== dialog");
                    print(dialog.getWindow().getDecorView(), "  ");
                    save(dialog.getWindow().getDecorView(), "target/launch-dialog.png");
                }
            }
        }
    }

    private static void print(View view, String indent) {
        // A GONE view is skipped with all its children, while INVISIBLE ones are still printed.
        if (view.getVisibility() == View.GONE) {
            return;
        }
        // Empty texts are left out, and every line gets the same indent, so the output is a flat
        // list of texts in tree order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    private static void save(View view, String path) throws Exception {
        // createBitmap throws on a width or height of zero, e.g. for a view never laid out, so
        // such a view gives a blank 1x1 image instead.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // FileOutputStream needs the target folder to exist; PNG is lossless, so the quality of
        // 100 has no effect.
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   (" + path + ")");
    }
}
