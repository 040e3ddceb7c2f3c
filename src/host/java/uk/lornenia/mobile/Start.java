/*
 * The start: opens LorneNia as a user would, on a phone that Robolectric plays, against the
 * stand-in server. `-Dlink=lornenia://activate?...` gives the launch intent an activation link and
 * `-Doffline=true` opens it with no network. It lets the app settle and prints the screen.
 */
package uk.lornenia.mobile;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Host.fresh();
        Host.online(!Boolean.getBoolean("offline"));
        Intent intent = new Intent(Host.context(), MainActivity.class);
        String link = System.getProperty("link", "");
        if (!link.isEmpty()) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        String screen = "";
        long settledSince = System.currentTimeMillis();
        long end = settledSince + 20000;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - settledSince < 2000) {
            Host.idleUntil(() -> true);
            Thread.sleep(100);
            String now = Host.screen(controller.get());
            if (!now.equals(screen)) {
                screen = now;
                settledSince = System.currentTimeMillis();
            }
        }
        System.out.println("\n==== LorneNia screen ====\n" + screen + "=========================");
    }
}
