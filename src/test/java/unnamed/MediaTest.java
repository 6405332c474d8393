/*
 * Tests the media layer: raw resource packs read by entry id, level downloads from an HTTP server
 * on port 80 serving MediaServer.DEFAULT_DIR, checksum and stray-file handling in the scan, and
 * the results the download dialogs report. Host records each dialog result in order, so a test can
 * check both which results came and that no others did. startApp can start the server and waits
 * for the scan run at launch; scan() and fetch() drive MediaDownloader and FileDownload directly,
 * and the @After method stops any server a test started.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Wait.waitFor;

import android.content.Context;
import android.widget.TextView;

import com.funeasylearn.base.MainActivity;
import com.funeasylearn.base.global.FileDownload;
import com.funeasylearn.croatian.R;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import server.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class MediaTest
{
    /** The main activity, noting the results the dialogs report to it. */
    public static class Host extends MainActivity
    {
        /**
         * Entries in arrival order: "download <result> <tag>" for download results, and the enum
         * name for media-check results.
         */
        final List<String> results = new ArrayList<>();

        @Override
        public void onDownloadDialogResult(int result, int tag, Exception e)
        {
            // Recorded before MainActivity handles the result.
            results.add("download " + result + " " + tag);
            super.onDownloadDialogResult(result, tag, e);
        }

        @Override
        public void onCheckMediafilesDialogResult(CheckMediaFilesDialog.CheckMediaFilesResult result)
        {
            results.add(result.name());
            super.onCheckMediafilesDialogResult(result);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @After
    public void stopServer()
    {
        if (server != null)
        {
            server.stop(0);
        }
    }

    private Host startApp(boolean withServer) throws Exception
    {
        if (withServer)
        {
            server = MediaServer.start(new File(MediaServer.DEFAULT_DIR), 80);
        }
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // Waits until the scan started at launch has produced a plan.
        waitFor(() -> AppComponents.getInstance().getMediaDownloader().getResult() != null);
        return host;
    }

    private static MediaDownloader.DownloadPlan scan() throws Exception
    {
        MediaDownloader downloader = AppComponents.getInstance().getMediaDownloader();
        // Starts a scan with 3 and null as arguments and waits for its plan.
        downloader.startDownload(3, null);
        waitFor(() -> downloader.getResult() != null);
        return downloader.getResult();
    }

    private static void fetch(MediaDownloader.DownloadPlan plan, int level) throws Exception
    {
        FileDownload download = AppComponents.getInstance().getFileDownload();
        for (int i = 0; i < plan.size(); i++)
        {
            // Fetches each entry whose version is at most the level, checksum file first and then
            // the file itself; with level 2, versions 1 and 2 are fetched and 3 is skipped.
            if (plan.getVersion(i) <= level)
            {
                download.download(plan.getUrlWithChecksum(i), plan.getName(i) + ".MD5");
                download.download(plan.getUrl(i), plan.getName(i));
            }
        }
        waitFor(download::isComplete);
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads until read() returns no bytes, then closes the stream.
        for (int n; (n = in.read(buffer)) > 0; )
        {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private File mediaFile(String folder, String name)
    {
        // A file in the app's external directory for the media folder.
        return new File(AppUtils.getExternalDir(folder, context), name);
    }

    @Test
    public void rawPacksGiveEachEntryAndNullForUnknownIds() throws Exception
    {
        for (int res : new int[] {R.raw.sounds, R.raw.images})
        {
            String folder = res == R.raw.sounds ? Constants.soundsFolder : Constants.imagesFolder;
            MediaSource source = new RawResourceSource.RawResourceFactory(1).create(context, folder);
            ByteBuffer pack = ByteBuffer.wrap(readAll(context.getResources().openRawResource(res)));
            // The pack is read big-endian, as ByteBuffer defaults: the int at byte 4 is the entry
            // count, then 8-byte entries from byte 8, each an id followed by a start offset.
            int count = pack.getInt(4);
            for (int i = 0; i < count; i++)
            {
                int start = pack.getInt(12 + 8 * i);
                // An entry ends where the next one starts, at 12 + 8(i + 1) = 20 + 8i, and the
                // last ends at the end of the pack; entry 0's bytes run from the offset at byte 12
                // to the offset at byte 20.
                int end = i < count - 1 ? pack.getInt(20 + 8 * i) : pack.capacity();
                assertArrayEquals(Arrays.copyOfRange(pack.array(), start, end), readAll(source.openStream(pack.getInt(8 + 8 * i))));
            }
            // 1095 is in neither raw pack, so hasEntry is false and openStream returns null; it is
            // served later from the level-2 file pack.
            assertFalse(source.hasEntry(1095));
            assertNull(source.openStream(1095));
            assertNull(source.openDescriptor(99999));
        }

        MediaSource images = new RawResourceSource.RawResourceFactory(1).create(context, Constants.imagesFolder);
        assertTrue(images.hasEntry(1) && images.hasEntry(8) && images.hasEntry(1091));
        MediaSource sounds = new RawResourceSource.RawResourceFactory(1).create(context, Constants.soundsFolder);
        assertTrue(sounds.hasEntry(16001));
        byte[] sound = readAll(sounds.openStream(1091));
        // The segment gives a file descriptor, an offset and a length; reading length bytes from
        // that offset must match the stream for the same id.
        FileSegment segment = sounds.openDescriptor(1091);
        FileInputStream in = new FileInputStream(segment.getFileDescriptor());
        in.getChannel().position(segment.getOffset());
        byte[] fromDescriptor = new byte[segment.getLength()];
        assertEquals(sound.length, in.read(fromDescriptor));
        assertArrayEquals(sound, fromDescriptor);
        segment.close();
    }

    @Test
    public void downloadingLevel2FillsTheFolderAndASecondScanFindsNothing() throws Exception
    {
        Host host = startApp(true);
        assertEquals(1, AppUtils.countAvailableLevels(3, false));

        host.selectLevel(2);
        ShadowLooper.idleMainLooper();
        DownloadDialogFragment dialog = (DownloadDialogFragment) host.getSupportFragmentManager().findFragmentByTag("DownloadDialogFragment");
        dialog.getDialog().findViewById(R.id.b_dialog_ok).performClick();
        // 1 is the result a finished level-2 fetch reports here.
        waitFor(() -> host.results.contains("download 1 2"));

        // The stored sound has the served file's length; level-3 files are not fetched.
        assertEquals(new File(MediaServer.DEFAULT_DIR, "data2.mp3").length(), mediaFile(Constants.soundsFolder, "data2.mp3").length());
        assertTrue(mediaFile(Constants.imagesFolder, "data2_1.jpg").isFile());
        assertFalse(mediaFile(Constants.soundsFolder, "data3.mp3").exists());
        // After the fetch, what the scan still plans lies above level 2.
        assertTrue(scan().allVersionsAbove(2));
        assertEquals(2, AppUtils.countAvailableLevels(3, false));
        assertEquals(2, AppComponents.getInstance().getSettings().getLevel());

        MediaSource images = new FilePackSource.FilePackFactory(2, 1).create(context, Constants.imagesFolder);
        byte[] picture = readAll(images.openStream(1095));
        // The first four bytes are the PNG signature, 0x89 'P' 'N' 'G'.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(picture, 4));
        // 1091 comes from the raw pack, not from this level-2 file pack.
        assertNull(images.openStream(1091));
    }

    @Test
    public void aFileWithAWrongMd5IsFetchedAgainWhenItsLevelInForceIsChosen() throws Exception
    {
        Host host = startApp(true);
        fetch(scan(), 2);
        AppComponents.getInstance().getSettings().setLevel(2);
        // Appends one zero byte, so the file no longer matches its checksum.
        try (FileOutputStream out = new FileOutputStream(mediaFile(Constants.soundsFolder, "data2.mp3"), true))
        {
            out.write(0);
        }

        MediaDownloader.DownloadPlan plan = scan();
        assertEquals(3, plan.size());
        assertTrue(plan.getName(0).endsWith("data2.mp3"));
        assertEquals(3, plan.getVersion(1));
        // The scan deletes the file that fails its checksum and plans it again first, so only
        // level 1 counts as available.
        assertFalse(mediaFile(Constants.soundsFolder, "data2.mp3").exists());
        assertEquals(1, AppUtils.countAvailableLevels(3, false));

        host.switchLevel(2);
        ShadowLooper.idleMainLooper();
        DownloadDialogFragment dialog = (DownloadDialogFragment) host.getSupportFragmentManager().findFragmentByTag("DownloadDialogFragment");
        dialog.getDialog().findViewById(R.id.b_dialog_ok).performClick();
        waitFor(() -> host.results.contains("download 1 2"));
        assertTrue(scan().allVersionsAbove(2));
    }

    @Test
    public void strayFilesOfALevelAreAllLeftOutOfThePlan() throws Exception
    {
        startApp(false);
        for (String name : new String[] {"data2_1.mp3", "data2_2.mp3", "patch2_1.mp3", "patch2_2.mp3"})
        {
            // Empty files that the plan must not list.
            new FileOutputStream(mediaFile(Constants.soundsFolder, name)).close();
        }

        MediaDownloader.DownloadPlan plan = scan();
        // The level-2 sound list names only data2.mp3, and the scan removes patch2_2.mp3 from
        // disk.
        assertEquals(Arrays.asList(mediaFile(Constants.soundsFolder, "data2.mp3").getPath()), plan.findNames(Constants.soundsFolder, 2));
        assertFalse(mediaFile(Constants.soundsFolder, "patch2_2.mp3").exists());
    }

    @Test
    public void cancellingInThePauseAfterOkStartsNoDownload() throws Exception
    {
        Host host = startApp(true);
        host.selectLevel(2);
        ShadowLooper.idleMainLooper();
        DownloadDialogFragment dialog = (DownloadDialogFragment) host.getSupportFragmentManager().findFragmentByTag("DownloadDialogFragment");
        dialog.getDialog().findViewById(R.id.b_dialog_ok).performClick();
        // Cancelled right after OK; a second of looper time then shows that no download began.
        dialog.getDialog().cancel();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // Only the cancel result, 2, for tag 2 is reported.
        assertEquals(Arrays.asList("download 2 2"), host.results);
        assertFalse(AppComponents.getInstance().getFileDownload().isBusy());
    }

    @Test
    public void cancellingReportsCancel() throws Exception
    {
        Host host = startApp(true);
        host.selectLevel(3);
        ShadowLooper.idleMainLooper();
        DownloadDialogFragment dialog = (DownloadDialogFragment) host.getSupportFragmentManager().findFragmentByTag("DownloadDialogFragment");
        dialog.getDialog().findViewById(R.id.b_dialog_cancel).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(Arrays.asList("download 2 3"), host.results);
        assertFalse(AppComponents.getInstance().getFileDownload().isBusy());
        // Cancelling keeps the level at 1.
        assertEquals(1, AppComponents.getInstance().getSettings().getLevel());
    }

    @Test
    public void withTheServerDownADownloadGivesOneCheckAndANoConnectionMessage() throws Exception
    {
        Host host = startApp(false);
        host.selectLevel(3);
        ShadowLooper.idleMainLooper();
        DownloadDialogFragment dialog = (DownloadDialogFragment) host.getSupportFragmentManager().findFragmentByTag("DownloadDialogFragment");
        dialog.getDialog().findViewById(R.id.b_dialog_ok).performClick();
        waitFor(() -> host.results.contains("CMF_NO_INTERNET"));
        // The pause and idle let any later result arrive, so the exact list proves only one media
        // check ran.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();

        assertEquals(Arrays.asList("download 3 3", "CMF_NO_INTERNET"), host.results);
        MessageDialogFragment message = (MessageDialogFragment) host.getSupportFragmentManager().findFragmentByTag("MDFragment");
        TextView text = (TextView) message.getDialog().findViewById(R.id.textViewMessage);
        // The message dialog shows the no-internet text.
        assertEquals(context.getString(R.string.check_media_no_internet), text.getText().toString());
    }
}
