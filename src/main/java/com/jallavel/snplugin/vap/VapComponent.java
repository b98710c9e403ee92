/*
 * Wraps a VAP AnimView as a uni-app component that plays a local animation file, started either
 * automatically when src, autoPlay or loop changes or explicitly through the play JS method with a
 * callback. The isPlaying flag is set when playback starts and cleared on stop, completion or
 * failure, and it keeps automatic starts from restarting a running animation. Player callbacks
 * report completion and errors to the page as "finish" and "error" events, posted to the host
 * view's thread.
 */
package com.jallavel.snplugin.vap;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.tencent.qgame.animplayer.AnimConfig;
import com.tencent.qgame.animplayer.AnimView;
import com.tencent.qgame.animplayer.inter.IAnimListener;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class VapComponent extends UniComponent<AnimView> implements IAnimListener {
    private static final String TAG = "VapComponent";

    private String src;
    /**
     * Holds the last frame index from onVideoRender; onVideoComplete resets it to 0.
     */
    private int mFrame = 0;
    private boolean autoPlay = false;
    private boolean isPlaying = false;

    public VapComponent(UniSDKInstance uniSDKInstance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(uniSDKInstance, parent, basicComponentData);
    }

    @Override
    protected AnimView initComponentHostView(Context context) {
        AnimView view = new AnimView(context);
        view.setAnimListener(this);
        return view;
    }

    @Override
    public void destroy() {
        // stopPlay is called only while the flag says an animation is running.
        if (isPlaying) {
            getHostView().stopPlay();
        }
        super.destroy();
    }

    @UniComponentProp(name = "autoPlay")
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        // Each of the three properties tries to auto-start, so whichever of autoPlay, loop or src
        // arrives last starts playback once src is set and autoPlay is true.
        doAutoPlay();
    }

    @UniComponentProp(name = "loop")
    public void setPlayLoop(int loop) {
        getHostView().setLoop(loop);
        doAutoPlay();
    }

    @UniComponentProp(name = "src")
    public void setSrc(String src) {
        if (TextUtils.isEmpty(src)) {
            Log.e(TAG, "src is empty");
            return;
        }
        // Only the stored src changes: a running animation keeps playing, and the new file starts
        // on the next play call, or right away if autoPlay is on and nothing is playing.
        this.src = getInstance().rewriteUri(Uri.parse(src), "file").toString();
        doAutoPlay();
    }

    @UniJSMethod()
    public void play(UniJSCallback callback) {
        if (TextUtils.isEmpty(src)) {
            callback.invoke(new JSONObject(){{
                put("success", false);
                put("error", "src is empty");
            }});
            return;
        }
        if (src.startsWith("file://")) {
            doPlay();
            callback.invoke(new JSONObject(){{
                put("success", true);
            }});
        } else if (src.startsWith("http://") || src.startsWith("https://")) {
            callback.invoke(new JSONObject(){{
                put("success", false);
                put("error", "not suport http(s),please retry after downloaded");
            }});
        }
    }

    @UniJSMethod
    public void stop() {
        // Stopping after completion or failure does nothing, because those callbacks have already
        // cleared the flag.
        if (isPlaying) {
            isPlaying = false;
            getHostView().stopPlay();
        }
    }

    private void doPlay() {
        // The flag is set before startPlay so a property change during startup cannot start a
        // second auto-play; onVideoStart sets it again once the player begins.
        isPlaying = true;
        getHostView().startPlay(new File(src.substring("file://".length())));
    }

    private void doAutoPlay() {
        if (!isPlaying && autoPlay) {
            if (TextUtils.isEmpty(src)) {
                return;
            }
            if (src.startsWith("file://")) {
                doPlay();
            }
        }
    }

    @Override
    public boolean onVideoConfigReady(AnimConfig config) {
        // Returning true lets playback continue with the configuration as the player read it.
        return true;
    }

    @Override
    public void onVideoStart() {
        isPlaying = true;
    }

    @Override
    public void onVideoRender(int frameIndex, AnimConfig config) {
        mFrame = frameIndex;
    }

    @Override
    public void onVideoComplete() {
        mFrame = 0;
        isPlaying = false;
        // post queues the event on the view's UI thread instead of firing it from the thread that
        // ran the callback.
        getHostView().post( new Runnable() {
            @Override
            public void run() {
                fireEvent("finish", newParams(new HashMap<String, Object>(){{put("success", true);}}));
            }
        });
    }

    @Override
    public void onVideoDestroy() {
    }

    @Override
    public void onFailed(int errorType, String errorMsg) {
        isPlaying = false;
        // The failure is posted the same way, with the player's error type and message as "code"
        // and "msg".
        getHostView().post( new Runnable() {
            @Override
            public void run() {
                fireEvent("error", newParams(new HashMap<String, Object>(){{
                    put("code", errorType);
                    put("msg", errorMsg);
                }}));
            }
        });
    }

    private Map newParams(Map<String, Object> data) {
        Map<String, Object> detail = new HashMap<>();
        detail.put("detail", data);
        return detail;
    }
}
