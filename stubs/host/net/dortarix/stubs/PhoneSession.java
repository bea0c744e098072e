// Stand-in for a phone's session (run by Phone, not a test): the API server, the device, the app, and the
// user's commands from standard input; prints the screen after each.
package net.dortarix.stubs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w360dp-h640dp")
public class PhoneSession {

    @Test
    public void run() throws Exception {
        ApiServer server = ApiServer.start(18089, Integer.getInteger("cap", 500));
        try {
            Device d = new Device();
            d.launchMain();
            quiet(d);
            System.out.println(d.screen());
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
                String[] w = (line.trim() + " ").split(" ", 2);
                String arg = w[1].trim();
                System.out.println("> " + line.trim());
                try {
                    switch (w[0]) {
                        case "tap": d.tap(arg); break;
                        case "type": d.type(arg.split(" ")[0], arg.substring(arg.split(" ")[0].length()).trim()); break;
                        case "back": d.back(); break;
                        case "rotate": d.rotate(); break;
                        case "notification": d.tapNotificationAction(arg); break;
                        case "boot": d.boot(); break;
                        case "network": d.setNetwork(arg.equals("on")); break;
                        case "wait": d.sleep((long) (Double.parseDouble(arg) * 1000)); break;
                        case "shot": shot(d, arg); break;
                        case "": break;
                        default: System.out.println("commands: tap, type, back, rotate, notification, boot, network, wait, shot, quit");
                    }
                    quiet(d);
                } catch (Exception e) {
                    System.out.println("! " + e);
                }
                System.out.println(d.screen());
            }
        } finally {
            server.stop();
        }
    }

    // settles until the device has had nothing to do for half a second, at most 2 s
    private static void quiet(Device d) {
        for (int idle = 0, t = 0; idle < 5 && t < 20; t++) {
            idle = d.settle() ? 0 : idle + 1;
            Device.poll(100);
        }
    }

    // the activities (a translucent one shows those below), then the dialogs over a dimmed screen
    private static void shot(Device d, String file) throws Exception {
        if (!"NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            System.out.println("shot is unavailable: Robolectric's native graphics run on x86_64 only");
            return;
        }
        View top = d.top().getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(top.getWidth(), top.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        for (Activity a : d.activities())
            a.getWindow().getDecorView().draw(c);
        for (Dialog g : d.dialogs()) {
            View v = g.getWindow().getDecorView();
            c.drawColor(0x99000000);
            c.save();
            c.translate((b.getWidth() - v.getWidth()) / 2f, (b.getHeight() - v.getHeight()) / 2f);
            v.draw(c);
            c.restore();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("shot: " + file);
    }
}
