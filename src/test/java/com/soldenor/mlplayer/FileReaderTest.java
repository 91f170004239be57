/*
 * Drives each file-reader screen of the EMM library under Robolectric with the intent it receives,
 * then checks what the screen shows, which screen it starts next and what it leaves on disk. Files
 * come from three sources: the sandbox FileContainer (putFile to a virtual path), plain files in
 * the app's files dir, and attachments fetched over HTTP from a local ELearningServer after a
 * login. setUp clears FileProvider's static root cache and fetches the sandbox, and tearDown stops
 * any server that download() started and removes the empty download folders. The helpers at the
 * bottom wrap the archive viewer's list screen (unpack, rows, tap) and collect MediaPlayer shadows
 * (players).
 */
package com.soldenor.mlplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.seldarex.emm.filereader.EMMAttachmentPhotoActivity;
import com.seldarex.emm.filereader.EMMMusicPlayerActivity;
import com.seldarex.emm.filereader.EMMOnlineFileActivity;
import com.seldarex.emm.filereader.EMMTBSFileActivity;
import com.seldarex.emm.filereader.EMMTxtReaderActivity;
import com.seldarex.emm.filereader.EMMVideoPlayerActivity;
import com.seldarex.emm.filereader.FileOpenHelper;
import com.seldarex.emm.filereader.IjkPlayerActivity;
import com.seldarex.emm.filereader.R;
import com.seldarex.emm.filereader.receiver.CloseReceiver;
import com.seldarex.emm.filereader.setting.FileReaderSettings;
import com.seldarex.emm.filereader.ui.EMMUncompresResultActivity;
import com.seldarex.emm.sandbox.EMMInternalUtil;
import com.seldarex.emm.sandbox.container.FileContainer;
import com.seldarex.emm.sandbox.util.SMXRC4Utils;

import elearning.stub.ELearningServer;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The EMM file reader: each screen started by the intent that the SDK or FileOpenHelper gives it, unlicensed. */
@RunWith(RobolectricTestRunner.class)
public class FileReaderTest {

    /**
     * Folder the local server serves attachments from; some tests also copy the handbook and the
     * image straight from here.
     */
    private static final File SERVED = new File("stubs/elearning/stub/files");
    /**
     * Read once, when the class loads. read(File) turns an IO failure into an AssertionError, so a
     * missing image fails loading of the whole class rather than a single test. Downloaded and
     * unpacked images are compared against these bytes.
     */
    private static final byte[] PNG = read(new File(SERVED, "ad1.png"));

    private Application app;
    /**
     * The application's sandbox container, fetched again in each setUp after the FileProvider
     * cache is cleared.
     */
    private FileContainer sandbox;
    /**
     * Started lazily by download(), so tests that never download run no server; it stays null
     * until then.
     */
    private ELearningServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // FileProvider keeps its roots per authority in a static map: drop the previous test's data folder
        java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        // sCache is private, so setAccessible is needed before cache.get(null) can read the static
        // field.
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        sandbox = EMMInternalUtil.getFileContainer(app);
    }

    @After
    public void tearDown() {
        // Only tests that called download() have a server to stop.
        if (server != null) {
            server.stop();
        }
        // EMMOnlineFileActivity downloads to the relative "data/data/<package>/files/cache/": drop its empty folders
        for (File d = new File("data/data/" + app.getPackageName() + "/files/cache"); d != null && d.delete(); d = d.getParentFile()) {
        }
    }

    @Test
    public void onlineFileDownloadsWithItsHeaderParametersAndOpensByItsType() throws Exception {
        // download() returns the intent the online screen started. Its component picks the viewer,
        // and its filePath extra points at the saved copy.
        Intent doc = download("a1");
        assertEquals(EMMTBSFileActivity.class.getName(), doc.getComponent().getClassName());
        assertEquals("员工手册.doc", doc.getStringExtra("fileName"));
        // The saved bytes match the served handbook byte for byte, so the request carrying the
        // session header got the real file.
        assertArrayEquals(read(new File(SERVED, "handbook.doc")), read(new File(doc.getStringExtra("filePath"))));

        // The image attachment goes to the photo viewer, not the document viewer.
        Intent image = download("a2");
        assertEquals(EMMAttachmentPhotoActivity.class.getName(), image.getComponent().getClassName());
        assertArrayEquals(PNG, read(new File(image.getStringExtra("filePath"))));

        Intent pdf = download("a3");
        assertEquals(EMMTBSFileActivity.class.getName(), pdf.getComponent().getClassName());
        assertEquals("培训笔记.pdf", pdf.getStringExtra("fileName"));
        // The downloads are deleted here so that tearDown finds the cache folders empty and can
        // remove them.
        new File(doc.getStringExtra("filePath")).delete();
        new File(image.getStringExtra("filePath")).delete();
        new File(pdf.getStringExtra("filePath")).delete();
    }

    @Test
    public void onlineFileWithoutUrlSaysSo() {
        // With no fileUrl extra, the screen reports the missing url by toast during setup and
        // starts no viewer.
        Activity a = Robolectric.buildActivity(EMMOnlineFileActivity.class, new Intent()).setup().get();
        assertEquals("获取文件url出错了", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void onlineFileThatFailsToDownloadSaysSoAndCloses() throws Exception {
        // The server has no attachment with this id, so the screen finishes without starting a
        // viewer and download() returns null.
        assertNull(download("none"));
        assertEquals("文件加载失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void documentShowsTheWatermarkAndFallsBackToTheSystemViewer() throws Exception {
        // the extras of the online file screen's hand-over, for a file in the app's files dir
        File doc = new File(app.getFilesDir(), "cache/员工手册.doc");
        doc.getParentFile().mkdirs();
        Files.copy(new File(SERVED, "handbook.doc").toPath(), doc.toPath());
        // The watermark user travels with the file. watermark(reader) finds the view tagged for it
        // under the content root, and the title bar shows the fileName extra.
        EMMTBSFileActivity reader = Robolectric.buildActivity(EMMTBSFileActivity.class, new Intent()
                .putExtra("filePath", doc.getPath()).putExtra("fileName", doc.getName()).putExtra("watermarkUser", "张三")).setup().get();
        assertNotNull(watermark(reader));
        assertEquals("员工手册.doc", title(reader));

        // the TBS core is not there, so the reader hands the file to the system's viewer and closes
        Intent view = shadowOf(reader).getNextStartedActivity();
        // The fallback is an ACTION_VIEW intent typed from the extension, with .doc giving
        // application/msword. Its data path still ends at the copy's place under cache.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/msword", view.getType());
        assertTrue(view.getData().getPath().endsWith("/cache/员工手册.doc"));
        // After handing the file over, the reader finishes itself.
        assertTrue(reader.isFinishing());
    }

    @Test
    public void encryptedDocumentIsDecryptedForTheUnlicensedViewer() throws Exception {
        File plain = new File(app.getFilesDir(), "plain.doc");
        Files.write(plain.toPath(), "季度报告".getBytes(StandardCharsets.UTF_8));
        File encrypted = new File(app.getFilesDir(), "report.doc.lvenc1");
        // The encrypted copy is made by running the plain file through decryFileSync. The later
        // check that the opened copy reads back the plain text holds only because the opener
        // undoes that pass.
        SMXRC4Utils.decryFileSync(plain.getPath(), encrypted.getPath());

        // openFileWithInfo returns 0 here. It gets the encrypted path, a display name without the
        // .lvenc1 suffix, and the watermark user.
        assertEquals(0, new FileOpenHelper(app, new FileReaderSettings()).openFileWithInfo(encrypted.getPath(), "report.doc", "张三"));
        // The decrypted copy lands in files/cache under the display name, not under the encrypted
        // file's name.
        File decrypted = new File(app.getFilesDir(), "cache/report.doc");
        assertEquals("季度报告", new String(read(decrypted), StandardCharsets.UTF_8));
        // FileOpenHelper was built on the application, so the started activity is recorded on the
        // application's shadow rather than on an activity.
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/msword", view.getType());
        assertTrue(view.getData().getPath().endsWith("/cache/report.doc"));
    }

    @Test
    public void sandboxImageShowsZoomable() throws Exception {
        // putFile stores the image under a virtual sandbox path, and the helper below is given
        // that path rather than a disk path.
        sandbox.putFile(new File(SERVED, "ad1.png"), "/pics/poster.png");
        assertEquals(0, new FileOpenHelper(app, new FileReaderSettings()).openFileWithInfo("/pics/poster.png", "poster.png", "张三"));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(EMMAttachmentPhotoActivity.class.getName(), intent.getComponent().getClassName());

        // The photo screen is built with the exact intent the helper started, so it reads the
        // image through the same extras.
        EMMAttachmentPhotoActivity photo = Robolectric.buildActivity(EMMAttachmentPhotoActivity.class, intent).setup().get();
        ImageView image = (ImageView) photo.findViewById(R.id.attachment_iv);
        // The decoded bitmap is 240 px wide, the same width the archive test asserts for the
        // unpacked PNG.
        assertEquals(240, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // MATRIX lets the view draw the image through its own transform, which the zoom relies on.
        assertEquals(ImageView.ScaleType.MATRIX, image.getScaleType());
        assertEquals("poster.png", title(photo));
        assertNotNull(watermark(photo));
    }

    @Test
    public void textFileReadsInUtf8() throws Exception {
        // The text is written into the sandbox as UTF-8 bytes.
        putText("/docs/readme.txt", "第一章 安全须知");
        EMMTxtReaderActivity reader = Robolectric.buildActivity(EMMTxtReaderActivity.class,
                new Intent().putExtra("filePath", "/docs/readme.txt").putExtra("fileName", "readme.txt")).setup().get();
        WebView web = (WebView) reader.findViewById(R.id.webview);
        // The sandboxed text reaches the WebView through loadDataWithBaseURL, and the data equals
        // the file content exactly, with no line break added.
        assertEquals("第一章 安全须知", shadowOf(web).getLastLoadDataWithBaseURL().data);
        assertEquals("readme.txt", title(reader));
    }

    @Test
    public void textFileOnDiskKeepsItsLineBreaks() throws Exception {
        File txt = new File(app.getFilesDir(), "notes.txt");
        Files.write(txt.toPath(), "Chapter 1\nSafety first".getBytes(StandardCharsets.UTF_8));
        // With isDisableSandbox set, filePath names a real file in the files dir rather than a
        // sandbox path.
        EMMTxtReaderActivity reader = Robolectric.buildActivity(EMMTxtReaderActivity.class, new Intent()
                .putExtra("filePath", txt.getPath()).putExtra("fileName", "notes.txt").putExtra("isDisableSandbox", true)).setup().get();
        WebView web = (WebView) reader.findViewById(R.id.webview);
        // The text comes back line by line, each of the two lines followed by a newline, so it
        // gains a trailing break that the sandbox case does not have.
        assertEquals("Chapter 1\nSafety first\n", shadowOf(web).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void audioPlaysThroughMediaPlayer() throws Exception {
        // Registered before the screen is built, so the player the screen creates becomes
        // players.get(0) and reports 60000 ms.
        List<ShadowMediaPlayer> players = players();
        // The bytes only need to exist, because the shadowed player never decodes them.
        putText("/music/song.mp3", "ID3");
        EMMMusicPlayerActivity music = Robolectric.buildActivity(EMMMusicPlayerActivity.class,
                new Intent().putExtra("path", "/music/song.mp3").putExtra("name", "song.mp3")).setup().get();
        // The seek bar's max reaches 60000 once the copy is done and the player reports the
        // one-minute duration set in players().
        AppFlow.waitUntil("the copied song", () -> ((android.widget.SeekBar) music.findViewById(R.id.seekbar)).getMax() == 60000);
        // The sandbox path /music/song.mp3 is copied under files/emmtemp with the same relative
        // path.
        assertTrue(new File(app.getFilesDir(), "emmtemp/music/song.mp3").isFile());

        // The first click starts the player and switches the label to the pause text; the second
        // click pauses it.
        TextView play = (TextView) music.findViewById(R.id.play_btn);
        play.performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals(music.getString(R.string.emm_filereader_pause), play.getText().toString());
        play.performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, players.get(0).getState());
    }

    @Test
    public void videoPlaysThroughThePlayerStandIns() throws Exception {
        List<ShadowMediaPlayer> players = players();
        putText("/video/talk.mp4", "ftyp");
        ActivityController<EMMVideoPlayerActivity> controller = Robolectric.buildActivity(EMMVideoPlayerActivity.class,
                new Intent().putExtra("path", "/video/talk.mp4").putExtra("name", "talk.mp4")).setup();
        EMMVideoPlayerActivity video = controller.get();
        SurfaceView surface = (SurfaceView) video.findViewById(R.id.emm_video_player);
        // The shadow's fake holder creates no surface by itself, so the test calls surfaceCreated
        // on every callback the screen registered. Idling the main looper afterwards runs the work
        // those callbacks posted.
        for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(surface.getHolder());
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // The player's source is the file uri of the emmtemp copy, not the sandbox path.
        assertEquals(DataSource.toDataSource(Uri.fromFile(new File(app.getFilesDir(), "emmtemp/video/talk.mp4")).toString()),
                players.get(0).getDataSource());
        // Destroying the screen takes the player to END and deletes the emmtemp copy.
        controller.destroy();
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertFalse(new File(app.getFilesDir(), "emmtemp/video/talk.mp4").exists());

        IjkPlayerActivity ijk = Robolectric.buildActivity(IjkPlayerActivity.class,
                new Intent().putExtra("path", "/video/talk.mp4").putExtra("name", "talk.mp4")).setup().get();
        // The VideoView sits somewhere inside player_view, so the first one in AppFlow.allViews
        // order is taken.
        VideoView videoView = (VideoView) AppFlow.allViews(ijk.findViewById(R.id.player_view)).stream()
                .filter(v -> v instanceof VideoView).findFirst().get();
        // The video path is set only after the copy finishes, so the test waits for it.
        AppFlow.waitUntil("the copied video's source", () -> shadowOf(videoView).getVideoPath() != null);
        // The suffix is matched exactly as the screen builds the path, with two separators after
        // emmtemp.
        assertTrue(shadowOf(videoView).getVideoPath().endsWith("/emmtemp//video/talk.mp4"));
    }

    @Test
    public void archivesUnpackListAndOpenAnEntry() throws Exception {
        File dir = new File(app.getFilesDir(), "downloads");
        dir.mkdirs();
        File zip = new File(dir, "资料.zip");
        // Two entries: a text file at the root and an image inside a folder.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("说明.txt"));
            out.write("压缩包说明".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("图片/poster.png"));
            out.write(PNG);
        }
        // unpack() opens the list screen on the file uri and waits until the listing's adapter is
        // set.
        EMMUncompresResultActivity list = unpack(zip);
        // The title is the archive's name without its .zip extension.
        assertEquals("资料", ((TextView) list.findViewById(R.id.title_content)).getText().toString());
        // The root shows two rows: the text file and the folder row, which ends in a slash.
        assertEquals(2, rows(list).size());
        assertTrue(rows(list).contains("说明.txt"));
        // Tapping the folder row lists that folder, and the title shows the folder name without
        // its slash.
        tap(list, "图片/");
        assertEquals("图片", ((TextView) list.findViewById(R.id.title_content)).getText().toString());
        tap(list, "poster.png");
        // Tapping the image row starts a preview, which is run through the ui package's photo
        // activity.
        Intent preview = shadowOf(list).getNextStartedActivity();
        Activity photo = Robolectric.buildActivity(com.seldarex.emm.filereader.ui.EMMAttachmentPhotoActivity.class, preview).setup().get();
        assertEquals(240, ((BitmapDrawable) ((ImageView) photo.findViewById(R.id.attachment_iv)).getDrawable()).getBitmap().getWidth());

        File rar = new File(dir, "notes.rar");
        // The rar from the test resources is copied into downloads, next to the zip.
        Files.write(rar.toPath(), read(new File(getClass().getResource("/filereader/notes.rar").toURI())));
        assertEquals(java.util.Arrays.asList("notes.txt"), rows(unpack(rar)));

        File sevenZ = new File(dir, "slides.7z");
        try (SevenZOutputFile out = new SevenZOutputFile(sevenZ)) {
            // createArchiveEntry takes only the entry's attributes from the zip file. The entry's
            // content is the bytes written next.
            SevenZArchiveEntry entry = out.createArchiveEntry(zip, "slides.txt");
            out.putArchiveEntry(entry);
            out.write("第一页".getBytes(StandardCharsets.UTF_8));
            out.closeArchiveEntry();
        }
        assertEquals(java.util.Arrays.asList("slides.txt"), rows(unpack(sevenZ)));
    }

    @Test
    public void backFromAFolderOfTheSameNameShowsItsParent() throws Exception {
        File zip = new File(app.getFilesDir(), "资料.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("图片/图片/poster.png"));
            out.write(PNG);
        }
        EMMUncompresResultActivity list = unpack(zip);
        // The first tap enters the outer folder and the second enters the inner one; both show the
        // same row text.
        tap(list, "图片/");
        tap(list, "图片/");
        list.onBackPressed();
        // Back from the inner folder shows a listing whose single row is the folder row.
        assertEquals(java.util.Arrays.asList("图片/"), rows(list));
    }

    @Test
    public void anotherArchiveOfTheSameNameShowsItsOwnEntries() throws Exception {
        for (String entry : new String[] {"first.txt", "second.txt"}) {
            // Each archive sits in a folder named after its entry, so both are called slides.7z
            // but live at different paths.
            File sevenZ = new File(app.getFilesDir(), entry + "/slides.7z");
            sevenZ.getParentFile().mkdirs();
            try (SevenZOutputFile out = new SevenZOutputFile(sevenZ)) {
                // ad1.png only supplies the entry's attributes; the content is the text written
                // below.
                out.putArchiveEntry(out.createArchiveEntry(new File(SERVED, "ad1.png"), entry));
                out.write("第一页".getBytes(StandardCharsets.UTF_8));
                out.closeArchiveEntry();
            }
            // The second pass must list second.txt, so nothing unpacked from the first archive of
            // the same name is shown.
            assertEquals(java.util.Arrays.asList(entry), rows(unpack(sevenZ)));
        }
    }

    @Test
    public void brokenArchiveSaysSo() throws Exception {
        File broken = new File(app.getCacheDir(), "broken.7z");
        Files.write(broken.toPath(), "not an archive".getBytes(StandardCharsets.UTF_8));
        // Built directly rather than through unpack(), which waits for an adapter, because this
        // failure is reported by toast instead.
        Robolectric.buildActivity(EMMUncompresResultActivity.class, new Intent().setData(Uri.fromFile(broken))).setup();
        AppFlow.waitUntil("the failure", () -> ShadowToast.getTextOfLatestToast() != null);
        // The toast begins with "code : " followed by whatever the unpacker reports.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("code : "));
    }

    @Test
    public void closeBroadcastDeletesTheDecryptedCopyOnlyInsideTheAppData() throws Exception {
        File copy = new File(app.getFilesDir(), "emm/docs/a.doc");
        copy.getParentFile().mkdirs();
        Files.write(copy.toPath(), new byte[] {1});
        // A file outside the app's data; deleteOnExit removes it after the run, since the receiver
        // must leave it.
        File outside = File.createTempFile("outside", ".doc");
        outside.deleteOnExit();

        // Both broadcasts name CloseReceiver explicitly and pass the path in the CurrentPath
        // extra.
        app.sendBroadcast(new Intent(app, CloseReceiver.class).putExtra("CurrentPath", copy.getPath()));
        app.sendBroadcast(new Intent(app, CloseReceiver.class).putExtra("CurrentPath", outside.getPath()));
        // Idling the main looper delivers the two broadcasts before the files are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(copy.exists());
        assertTrue(outside.exists());
    }

    // ------------------------------------------------------------------ helpers

    /** Downloads the server's attachment through EMMOnlineFileActivity with the session header; the viewer it starts. */
    private Intent download(String id) throws Exception {
        // The server starts on the first download of a test and is reused for later ones.
        if (server == null) {
            server = ELearningServer.start(0);
        }
        // server.url() includes the /api segment, but attachments sit at the root. So attachment
        // a1 is fetched from the url with /api removed, followed by /attachments/a1.
        String base = server.url().replace("/api", "");
        Intent intent = new Intent().putExtra("fileUrl", base + "/attachments/" + id)
                .putExtra("headerParamStr", "sid=" + login(server)).putExtra("watermarkUser", "张三")
                .putExtra("isDisableSandbox", true);
        EMMOnlineFileActivity online = Robolectric.buildActivity(EMMOnlineFileActivity.class, intent).setup().get();
        // The screen finishes after a successful or a failed download, so isFinishing marks the
        // end of both.
        AppFlow.waitUntil("the download", online::isFinishing);
        // Null when the screen started nothing, as in the failed download.
        return shadowOf(online).getNextStartedActivity();
    }

    private static String login(ELearningServer server) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/login").openConnection();
        // setDoOutput makes HttpURLConnection send a POST carrying the JSON body.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write("{\"username\":\"zhangsan\",\"password\":\"123456\"}".getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws on an error status, which fails the test before any parsing.
        String body = new String(read(c.getInputStream()), StandardCharsets.UTF_8);
        // The session id is the sid field of the JSON answer; download() sends it in
        // headerParamStr.
        return new org.json.JSONObject(body).getString("sid");
    }

    private static View watermark(Activity a) {
        // Null when the screen added no view with the watermark tag.
        return ((ViewGroup) a.findViewById(android.R.id.content)).findViewWithTag("emm_watermark");
    }

    private static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.emm_toolbar_title_content_tv)).getText().toString();
    }

    private void putText(String path, String text) throws Exception {
        // A temporary file is filled with the UTF-8 text and deleted after putFile returns.
        File f = File.createTempFile("put", ".tmp");
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        sandbox.putFile(f, path);
        f.delete();
    }

    /** Every MediaPlayer made from now on, each knowing a one-minute medium. */
    private static List<ShadowMediaPlayer> players() {
        List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // Every source reports a duration of 60000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Shadows are appended in creation order, so index 0 is the first player a screen makes.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        return players;
    }

    private static EMMUncompresResultActivity unpack(File archive) {
        EMMUncompresResultActivity list = Robolectric.buildActivity(EMMUncompresResultActivity.class,
                new Intent().setData(Uri.fromFile(archive))).setup().get();
        // The adapter is set only once unpacking has finished.
        AppFlow.waitUntil("the unpacked list", () -> list(list).getAdapter() != null);
        return list;
    }

    private static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.emm_file_reader_uncompres_lv);
    }

    private static List<String> rows(Activity a) {
        List<String> names = new ArrayList<String>();
        ListView lv = list(a);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Each row is built fresh through getView with a null convertView, so rows off screen
            // are read too.
            TextView row = (TextView) lv.getAdapter().getView(i, null, lv).findViewById(android.R.id.text1);
            names.add(row.getText().toString());
        }
        return names;
    }

    private static void tap(Activity a, String row) {
        ListView lv = list(a);
        // The position is the row's index in rows(), and no item view is passed.
        lv.performItemClick(null, rows(a).indexOf(row), 0);
        // Idling runs the click handling before the caller checks the listing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] read(File f) {
        try {
            return Files.readAllBytes(f.toPath());
        } catch (java.io.IOException e) {
            // An IO failure becomes an AssertionError, so callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    private static byte[] read(java.io.InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Reads in 8 KB chunks until read reports no more bytes.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
