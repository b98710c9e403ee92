/*
 * Drives LottieComponent through HostExample as a uni-app page would, with a small two-image
 * animation and its PNG written into a temporary folder that serves as the page's base folder.
 * Each test opens the component from attribute text and runs the clock until events stop. It then
 * compares the full event list in host.output or inspects the LottieAnimationView. Relative src
 * values resolve against that folder, so a.json finds images/dot.png beside it.
 */
package com.jallavel.snplugin.lottie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.util.Base64;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieImageAsset;
import com.jallavel.snplugin.example.HostExample;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LottieComponentTest {
    /** One second at 30 fps: an image from a file beside it, one inline as base64. */
    private static final String ANIMATION = "{\"v\":\"5.7.4\",\"fr\":30,\"ip\":0,\"op\":30,\"w\":8,\"h\":4,"
            + "\"assets\":[{\"id\":\"file\",\"w\":4,\"h\":4,\"u\":\"images/\",\"p\":\"dot.png\"},{\"id\":\"inline\",\"w\":4,\"h\":4,\"u\":\"\",\"p\":\"data:image/png;base64,%s\",\"e\":1}],"
            + "\"layers\":[{\"ty\":2,\"refId\":\"file\",\"ind\":1,\"ip\":0,\"op\":30,\"st\":0,\"ks\":{}},{\"ty\":2,\"refId\":\"inline\",\"ind\":2,\"ip\":0,\"op\":30,\"st\":0,\"ks\":{\"p\":{\"a\":0,\"k\":[4,0]}}}]}";
    private static final String LOADING = "event load {detail={loading=true}}";
    private static final String LOADED = "event load {detail={success=true}}";
    private static final String FINISHED = "event finish {detail={success=true}}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final HostExample host = new HostExample();
    private byte[] png;
    private String json;

    @Before
    public void setUp() throws Exception {
        // Lottie keeps loaded compositions in an application-wide cache; clearing it keeps an
        // animation loaded by an earlier test from being reused, which could change the load
        // events seen here.
        LottieCompositionFactory.clearCache(RuntimeEnvironment.getApplication());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // One blank 4x4 PNG serves as images/dot.png on disk and, base64-encoded without line
        // breaks, as the inline data URI that fills the %s of ANIMATION.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        png = out.toByteArray();
        json = String.format(ANIMATION, Base64.encodeToString(png, Base64.NO_WRAP));
        write("a.json", json.getBytes(StandardCharsets.UTF_8));
        write("images/dot.png", png);
    }

    private void write(String name, byte[] data) throws Exception {
        File file = new File(folder.getRoot(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    private LottieComponent open(String attrs) throws Exception {
        // The host records every event and callback into host.output. Settle then runs the looper
        // until output has stayed unchanged and nothing animates for 60 steps, with at most 300
        // steps.
        LottieComponent lottie = (LottieComponent) host.open("lottie", attrs, folder.getRoot());
        host.settle();
        return lottie;
    }

    private void assertOutput(String... lines) {
        // Compares the whole list, so a missing, extra or reordered event fails the test.
        assertEquals(Arrays.asList(lines), host.output);
    }

    @Test
    public void appAssetLoadsAndAutoPlays() throws Exception {
        open("fileName=title.json;imageFolder=images/;autoPlay=true");
        // Unlike src, fileName expects no loading event before the load.
        assertOutput(LOADED, FINISHED);
    }

    @Test
    public void jsonFileLoadsThenAutoPlaysToFinish() throws Exception {
        open("src=a.json;autoPlay=true");
        assertOutput(LOADING, LOADED, FINISHED);
    }

    @Test
    public void zipLoadsThroughCompositionTask() throws Exception {
        // The zip holds the same JSON and image under the same relative names as the folder.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder.getRoot(), "a.zip")))) {
            zip.putNextEntry(new ZipEntry("a.json"));
            zip.write(json.getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("images/dot.png"));
            zip.write(png);
        }
        LottieComponent lottie = open("src=a.zip");
        assertOutput(LOADED);
        // The bitmap of the "file" asset shows that images/dot.png was read from the zip.
        assertNotNull(lottie.getHostView().getComposition().getImages().get("file").getBitmap());
    }

    @Test
    public void urlLoads() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress. The
        // finally block stops the server even when an assertion fails.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.json", exchange -> {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            LottieComponent lottie = open("src=http://127.0.0.1:" + server.getAddress().getPort() + "/a.json");
            assertOutput(LOADING, LOADED);
            assertNotNull(lottie.getHostView().getComposition());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void otherExtensionIsReportedAndEmptySrcChangesNothing() throws Exception {
        write("a.txt", new byte[] {1});
        LottieComponent lottie = open("src=a.txt");
        // The message carries the absolute path because the host's rewriteUri resolves the
        // relative src against the temp folder.
        String notSupported = "event load {detail={msg=[" + new File(folder.getRoot(), "a.txt") + "] not support., loading=false}}";
        assertOutput(notSupported);
        // An empty src must add no event, so the same one-line list is asserted again.
        lottie.setSrc("");
        host.settle();
        assertOutput(notSupported);
    }

    @Test
    public void pauseReportsAndPlayResumesAndResetRewinds() throws Exception {
        LottieComponent lottie = open("src=a.json");
        LottieAnimationView view = lottie.getHostView();
        lottie.play();
        host.call("wait", "400");
        lottie.pause();
        float paused = view.getProgress();
        // The animation is 30 frames at 30 fps, one second long, so after about 400 ms progress is
        // near 0.4; the wide bounds allow for clock slack.
        assertTrue(paused > 0.2f && paused < 0.8f);
        // Index 2 follows LOADING and LOADED: pausing reports finish with success=false.
        assertEquals("event finish {detail={success=false}}", host.output.get(2));
        lottie.play();
        host.call("wait", "100");
        assertTrue(view.isAnimating() && view.getProgress() > paused);
        lottie.reset();
        assertFalse(view.isAnimating());
        // Reset both stops playback and rewinds to progress 0.
        assertEquals(0f, view.getProgress(), 0f);
    }

    @Test
    public void rangesAndPropsShapePlayback() throws Exception {
        LottieComponent lottie = open("src=a.json;speed=2;loopCount=1;progress=0.5");
        LottieAnimationView view = lottie.getHostView();
        assertEquals(0.5f, view.getProgress(), 0.01f);
        lottie.setFrame(10);
        assertEquals(10, view.getFrame());
        lottie.playWithFrame(5, 20);
        host.call("wait", "400");
        assertTrue(view.isAnimating()); // 15 frames twice at double speed take half a second
        host.settle();
        // Playback stops on frame 20, the end frame given to playWithFrame.
        assertEquals(20, view.getFrame());
        lottie.playWithProgress(0f, 0.5f);
        host.settle();
        assertEquals(0.5f, view.getProgress(), 0.01f);
        // Each ranged play adds one FINISHED; setFrame and the props add none.
        assertOutput(LOADING, LOADED, FINISHED, FINISHED);
    }

    @Test
    public void updateTextChangesWhatIsDrawn() throws Exception {
        LottieComponent lottie = open("fileName=title.json");
        Bitmap before = host.draw();
        lottie.updateText("Title", "Hi");
        // sameAs compares pixels, so the new text must change at least one pixel of the window.
        assertFalse(before.sameAs(host.draw()));
    }

    @Test
    public void imagesComeFromFilesBesideSrcAndFromBase64() throws Exception {
        LottieComponent lottie = open("src=a.json");
        // A draw comes before the checks, so the bitmaps are read after the view has rendered
        // once.
        host.draw();
        for (LottieImageAsset asset : lottie.getHostView().getComposition().getImages().values()) {
            // The asset id tells which image has no bitmap.
            assertNotNull(asset.getId(), asset.getBitmap());
        }
    }

    @Test
    public void appAssetImagesWithoutFolderOrSrcAreSkipped() throws Exception {
        LottieComponent lottie = open("fileName=title.json");
        host.draw();
        assertNull(lottie.getHostView().getComposition().getImages().get("dot").getBitmap());
    }

    @Test
    public void destroyStopsAndDetaches() throws Exception {
        LottieComponent lottie = open("src=a.json");
        LottieAnimationView view = lottie.getHostView();
        lottie.play();
        lottie.destroy();
        assertFalse(view.isAnimating());
        // After destroy, playing the view directly must not reach the page, so no finish event is
        // expected.
        view.playAnimation();
        host.settle();
        assertOutput(LOADING, LOADED);
    }
}
