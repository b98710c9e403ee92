// Stand-in for the VAP player (not served by any registry; it decodes and draws video with OpenGL):
// the view that plays a file. Nothing is decoded or drawn: a run reports its callbacks off the UI
// thread, as the player does, one render per pass.
package com.tencent.qgame.animplayer;

import android.content.Context;
import android.widget.FrameLayout;

import com.tencent.qgame.animplayer.inter.IAnimListener;

import java.io.File;

public class AnimView extends FrameLayout {
    private static final int ERROR_FILE = 10001;
    /** How long one pass takes, in place of the video's length. */
    private static final long PASS_MS = 100;

    private IAnimListener listener;
    private int loop = 1;
    private Thread run;

    public AnimView(Context context) {
        super(context);
    }

    public void setAnimListener(IAnimListener listener) {
        this.listener = listener;
    }

    public void setLoop(int loop) {
        this.loop = loop;
    }

    public void startPlay(File file) {
        stopRun();
        run = new Thread(() -> play(file), "AnimView");
        run.start();
    }

    public void stopPlay() {
        stopRun();
        listener.onVideoDestroy();
    }

    private void stopRun() {
        if (run != null) {
            run.interrupt();
            run = null;
        }
    }

    private void play(File file) {
        if (!file.canRead()) {
            listener.onFailed(ERROR_FILE, "cannot read " + file);
            return;
        }
        AnimConfig config = new AnimConfig();
        if (!listener.onVideoConfigReady(config)) {
            return;
        }
        listener.onVideoStart();
        try {
            for (int pass = 0; pass < loop; pass++) {
                Thread.sleep(PASS_MS);
                listener.onVideoRender(pass, config);
            }
        } catch (InterruptedException stopped) {
            return;
        }
        if (!Thread.currentThread().isInterrupted()) {
            listener.onVideoComplete();
        }
    }
}
