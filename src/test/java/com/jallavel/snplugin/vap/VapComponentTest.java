package com.jallavel.snplugin.vap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jallavel.snplugin.example.HostExample;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VapComponentTest {
    private static final String FINISHED = "event finish {detail={success=true}}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final HostExample host = new HostExample();

    private VapComponent open(String attrs) throws Exception {
        folder.newFile("a.mp4");
        return (VapComponent) host.open("vap", attrs, folder.getRoot());
    }

    private void assertOutput(String... lines) throws Exception {
        // Settling first lets callbacks from the player thread arrive before the list is compared.
        host.settle();
        assertEquals(Arrays.asList(lines), host.output);
    }

    @Test
    public void autoPlayStartsOnceSrcAndAutoPlayAreSet() throws Exception {
        open("autoPlay=true;loop=2;src=a.mp4");
        assertOutput(FINISHED);
    }

    @Test
    public void playAnswersThroughCallback() throws Exception {
        VapComponent vap = open("");
        host.call("play");
        vap.setSrc("http://127.0.0.1/a.mp4");
        host.call("play");
        vap.setSrc("a.mp4");
        host.call("play");
        // Each play answers through the callback: first for an empty src, then for an http src,
        // then for the local file, which also runs to finish.
        assertOutput("callback {\"success\":false,\"error\":\"src is empty\"}",
                "callback {\"success\":false,\"error\":\"not suport http(s),please retry after downloaded\"}",
                "callback {\"success\":true}", FINISHED);
    }

    @Test
    public void stopAndDestroyStopThePlayer() throws Exception {
        VapComponent vap = open("src=a.mp4;autoPlay=true");
        vap.stop();
        vap.play(data -> { });
        vap.destroy();
        // The play's callback discards its data, so only events could appear, and none may.
        assertOutput();
    }

    @Test
    public void playerFailureFiresError() throws Exception {
        open("src=missing.mp4;autoPlay=true");
        host.settle();
        assertTrue(host.output.get(0), host.output.get(0).matches("event error \\{detail=\\{msg=.*missing.mp4.*, code=-?\\d+}}"));
    }
}
