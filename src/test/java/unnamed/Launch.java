/*
 * Starts the media, report and promo-code servers, builds MainActivity under Robolectric with
 * native graphics and lets its main looper settle. It then lays the window out at 1080×1920 and
 * draws it into a bitmap that is written as a PNG. The finally block stops the servers in reverse
 * order of start, so they close even when rendering throws.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import com.funeasylearn.base.MainActivity;
import com.sun.net.httpserver.HttpServer;

import example.promo_check.PromoCodeServer;
import example.reports.ReportServer;
import server.MediaServer;

/**
 * The start: launches MainActivity under Robolectric with every stand-in server that the app calls running
 * (media, word reports, promo codes), lets it settle, saves its screen as target/screen.png and stops them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch
{
    @Test
    public void start() throws Exception
    {
        // Media and reports are served on port 80; the promo server loads its key store from the
        // given .p12 path under target.
        HttpServer mediaServer = MediaServer.start(new File(MediaServer.DEFAULT_DIR), 80);
        ReportServer reportServer = new ReportServer(80);
        reportServer.start();
        PromoCodeServer promoServer = PromoCodeServer.start("target/promo-server/server.p12", "changeit".toCharArray());
        try
        {
            show();
        }
        finally
        {
            promoServer.stop();
            reportServer.stop();
            mediaServer.stop(0);
        }
    }

    private void show() throws Exception
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the tasks posted to the main looper within five seconds of simulated time, so
        // startup work is done before the window is measured.
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs force the decor view to the bitmap's size, so every view has a size and
        // place before draw().
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        // ARGB_8888 uses four bytes per pixel: 1080 × 1920 × 4 = 8,294,400 bytes.
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screen.png");
        try (FileOutputStream stream = new FileOutputStream(out))
        {
            // PNG is lossless, so the quality of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        // The path is relative to the working directory, so the absolute one is printed.
        System.out.println("Screen saved to " + out.getAbsolutePath());
    }
}
