package org.renvolix.railcal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;

/**
 * The app's start (README): launches the app under Robolectric as a device would (a link or another screen is opened
 * after that first start), then writes a screenshot to
 * target/screen.png and prints the texts the screen shows. -Dlink=URL (or a path on the app's site) opens a VIEW
 * link instead;
 * -Dactivity=TrainActivity -Dextras='{"trainID":501}' starts that activity with those extras.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Host.boot();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent;
        if (System.getProperty("link", "").length() > 0) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link(System.getProperty("link"))))
                    .addCategory(Intent.CATEGORY_BROWSABLE);
        } else {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        }
        if (System.getProperty("activity", "").length() > 0) {
            intent = new Intent().setClassName(pkg, pkg + ".ui." + System.getProperty("activity"));
            JSONObject extras = new JSONObject(System.getProperty("extras", "{}"));
            Bundle b = new Bundle();
            for (Iterator<String> it = extras.keys(); it.hasNext(); ) {
                String k = it.next();
                Object v = extras.get(k);
                if (v instanceof Integer) b.putInt(k, (Integer) v);
                else if (v instanceof Long) b.putLong(k, (Long) v);
                else b.putString(k, String.valueOf(v));
            }
            intent.putExtras(b);
        }
        Activity act = Host.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg));
        if (!intent.hasCategory(Intent.CATEGORY_LAUNCHER)) act = Host.start(intent);
        View root;
        Bitmap bmp;
        long end = System.currentTimeMillis() + Long.getLong("wait", 2000);
        do { // each frame asks for what it shows (the map's tiles), as a device's frames do
            act = Host.top();
            root = act.getWindow().getDecorView();
            bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bmp));
            Thread.sleep(250);
            Host.settle();
        } while (System.currentTimeMillis() < end);
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + act.getClass().getSimpleName() + ", screenshot " + png.getAbsolutePath());
        print(root);
        Dialog dlg = ShadowDialog.getLatestDialog();
        if (dlg != null && dlg.isShowing()) {
            System.out.println("Dialog:");
            print(dlg.getWindow().getDecorView());
        }
    }

    /** A path alone is a link on the app's own site, the one MainActivity's link patterns name. */
    static String link(String link) throws Exception {
        if (!link.startsWith("/")) return link;
        java.lang.reflect.Field f = org.renvolix.railcal.ui.MainActivity.class.getDeclaredField("sPtnAvCalUri");
        f.setAccessible(true);
        String site = ((java.util.regex.Pattern) f.get(null)).pattern();
        return site.substring(0, site.indexOf("/avblcal/")) + link;
    }

    static void print(View v) {
        System.out.print(("|" + Host.texts(v)).replace("\n", " / ").replace("|", "\n  ").replaceAll("  $", ""));
    }
}
