/*
 * Wraps a Lottie animation view as a uni-app component whose attributes, properties and JS methods
 * drive loading and playback, and reports results to the page as "load" and "finish" events. The
 * initial attributes are read in the constructor before the host view is built, so
 * initComponentHostView can apply imageFolder and fileName when it creates the view. Playback
 * state lives in the isPlaying and isPause flags, which play, pause, reset, setSrc and the end
 * callback all update. Once a composition loads, onCompositionLoaded fires "load" and starts
 * playback if autoPlay is set. Images the animation needs come from fetchBitmap, either as inline
 * base64 data or as files beside the source or image folder.
 */
package com.jallavel.snplugin.lottie;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.core.view.ViewCompat;

import com.airbnb.lottie.ImageAssetDelegate;
import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieImageAsset;
import com.airbnb.lottie.LottieOnCompositionLoadedListener;
import com.airbnb.lottie.LottieTask;
import com.airbnb.lottie.TextDelegate;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipInputStream;

/**
 * Implementing the animator, update, composition-loaded and image-asset callbacks on the component
 * itself lets every callback read and update the same flags and src.
 */
public class LottieComponent extends UniComponent<LottieAnimationView> implements
        Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener, LottieOnCompositionLoadedListener, ImageAssetDelegate {
    private static final String TAG = "LottieComponent";
    public static final String ATTR_FILE_NAME = "fileName";


    //图片文件夹、动画文件地址
    private String imageFolder;
    private String fileName;
    /**
     * Holds the URI as returned by rewriteUri, so fetchBitmap and the reset check in setSrc see
     * the rewritten form.
     */
    private String src;
    /**
     * Read in onCompositionLoaded, so a true value set before a composition is ready makes
     * playback start once the load finishes.
     */
    private boolean autoPlay = false;
    /**
     * isPause and isPlaying never both become true: each place that sets one of them true sets the
     * other false.
     */
    private boolean isPause = false;
    private boolean isPlaying = false;

    public static final String ATTR_IMAGE_FOLDER = "imageFolder";

    public LottieComponent(UniSDKInstance uniSDKInstance, AbsVContainer parent, int componentType, AbsComponentData basicComponentData) {
        super(uniSDKInstance, parent, componentType, basicComponentData);
        init(basicComponentData);
    }

    public LottieComponent(UniSDKInstance uniSDKInstance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(uniSDKInstance, parent, basicComponentData);
        init(basicComponentData);
    }

    /**
     * Reads only the initial attribute map; a missing key keeps the field's default, and values go
     * through toString, so non-string attribute values are accepted.
     */
    private void init(AbsComponentData basicComponentData) {
        Map<String, Object> attrs = basicComponentData.getAttrs().getAttr();
        if (attrs.containsKey(ATTR_IMAGE_FOLDER)) {
            imageFolder = attrs.get(ATTR_IMAGE_FOLDER).toString();
        }
        if (attrs.containsKey(ATTR_FILE_NAME)) {
            fileName = attrs.get(ATTR_FILE_NAME).toString();
        }
        if (attrs.containsKey("autoPlay")) {
            // parseBoolean gives true only for "true" in any letter case, so any other value turns
            // autoPlay off.
            autoPlay = Boolean.parseBoolean(attrs.get("autoPlay").toString());
        }
    }

    @Override
    protected LottieAnimationView initComponentHostView(Context context) {
        LottieAnimationView view = new LottieAnimationView(context);
        // imageFolder and fileName are applied only when non-empty, and setImageAssetDelegate
        // sends the view's image requests to fetchBitmap.
        if (!TextUtils.isEmpty(imageFolder)) {
            view.setImageAssetsFolder(imageFolder);
        }
        view.setImageAssetDelegate(this);
        if (!TextUtils.isEmpty(fileName)) {
            view.setAnimation(fileName);
        }
        view.addAnimatorListener(this);
        view.addAnimatorUpdateListener(this);
        // This listener turns a finished load into the "load" success event and the autoPlay
        // start.
        view.addLottieOnCompositionLoadedListener(this);
        // updateText depends on this delegate, which exists only after the host view is created
        // and draws its text once the view holds it.
        textDelegate = new TextDelegate(view);
        view.setTextDelegate(textDelegate);
        return view;
    }

    @Override
    public void destroy() {
        // Listeners are detached before the cancel (which Lottie also reports as an end) and before
        // super.destroy, so that later callbacks no longer reach this component.
        getHostView().removeAnimatorListener(this);
        getHostView().removeUpdateListener(this);
        getHostView().removeLottieOnCompositionLoadedListener(this);
        getHostView().cancelAnimation();
        super.destroy();
    }

    @UniComponentProp(name = "autoPlay")
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        // Playback starts at once only when both imageFolder and fileName came as attributes;
        // otherwise it waits for onCompositionLoaded, and play still does nothing while the view
        // is detached.
        if (!TextUtils.isEmpty(imageFolder) && !TextUtils.isEmpty(fileName)) {
            play();
        }
    }

    @UniComponentProp(name = "loopCount")
    public void setLoopCount(int loop) {
        // The value goes straight to Lottie, which follows ValueAnimator repeat rules: 0 plays
        // once, 2 plays three times, and -1 repeats forever.
        getHostView().setRepeatCount(loop);
    }

    @UniComponentProp(name = "speed")
    public void setSpeed(float speed) {
        getHostView().setSpeed(speed);
    }

    @UniComponentProp(name = "frame")
    public void setFrame(int frame) {
        getHostView().setFrame(frame);
    }

    @UniComponentProp(name = "progress")
    public void setProgress(float progress) {
        // Progress is a fraction from 0 to 1 of the animation; a value above 0 also makes the next
        // play resume from there instead of starting over.
        getHostView().setProgress(progress);
    }

    @UniComponentProp(name = "src")
    public void setSrc(String src) throws Exception {
        // An empty source is logged and ignored, so any current animation stays in place.
        if (TextUtils.isEmpty(src)) {
            Log.e(TAG, "src is empty");
            return;
        }
        // A previous src means an animation may be running, so reset cancels it and rewinds to
        // progress 0 before the new one loads.
        if (!TextUtils.isEmpty(this.src)) {
            reset();
        }
        isPlaying = false;
        // The source goes through the instance's rewriteUri with the "file" scheme, and the result
        // is matched below first by scheme and then by file extension.
        this.src = getInstance().rewriteUri(Uri.parse(src), "file").toString();
        FileInputStream fis;
        if (this.src.startsWith("file://")) {
            String filepath = this.src.substring("file://".length());
            fis = new FileInputStream(filepath);
            // The JSON is parsed from the opened stream with filepath as Lottie's cache key;
            // "loading: true" goes out first, and the success "load" follows from
            // onCompositionLoaded.
            if (this.src.endsWith(".json")) {
                fireEvent("load", newParams(new HashMap<String, Object>(){{
                    put("loading", true);
                }}));
                getHostView().setAnimation(fis, filepath);
            } else if (this.src.endsWith(".zip")) {
                // The zip task is handed to the view's declared setCompositionTask by reflection,
                // looked up by the task's runtime class; setAccessible(true) permits the call
                // whatever the method's access is, and any reflection exception leaves setSrc
                // through its throws clause.
                Class<? extends LottieAnimationView> clz = getHostView().getClass();
                LottieTask<LottieComposition> task = LottieCompositionFactory.fromZipStream(new ZipInputStream(fis), filepath);
                Method setCompositionTaskMethod = clz.getDeclaredMethod("setCompositionTask", task.getClass());
                setCompositionTaskMethod.setAccessible(true);
                setCompositionTaskMethod.invoke(getHostView(), task);
            } else {
                // Other file extensions are not loaded: the stream is closed and "loading: false" is
                // reported with a message.
                fis.close();
                Map<String, Object> detail = new HashMap<>();
                detail.put("loading", false);
                detail.put("msg", "[" + filepath + "] not support.");
                fireEvent("load", newParams(detail));
            }
        } else if (this.src.startsWith("http://") || this.src.startsWith("https://")) {
            // Remote URLs are fetched by Lottie itself; sources with any other scheme load nothing
            // and fire no event.
            fireEvent("load", newParams(new HashMap<String, Object>(){{
                put("loading", true);
            }}));
            getHostView().setAnimationFromUrl(this.src);
        }
    }

    @UniJSMethod()
    public void play() {
        // A call made while already playing is ignored, and a missing or detached view returns
        // without touching the flags.
        if (isPlaying) {
            return;
        }
        if (null == getHostView()) {
            return;
        }
        if (!ViewCompat.isAttachedToWindow(getHostView())) {
            return;
        }
        // A progress above 0, left by pause, setProgress or setFrame, resumes from that point, so
        // after setProgress(0.5) play continues from the middle; at 0 the animation starts from
        // the beginning.
        if (getHostView().getProgress() > 0f) {
            getHostView().resumeAnimation();
        } else {
            getHostView().playAnimation();
        }
        isPause = false;
        isPlaying = true;
    }

    @UniJSMethod
    public void playWithFrame(int fromFrame, int toFrame) {
        // The bounds stay on the view, so later play calls are clipped to them too; if already
        // playing, play returns early and the new bounds only clip the running animation.
        getHostView().setMinFrame(fromFrame);
        getHostView().setMaxFrame(toFrame);
        play();
    }

    @UniJSMethod
    public void playWithProgress(float fromProgress, float toProgress) {
        getHostView().setMinProgress(fromProgress);
        getHostView().setMaxProgress(toProgress);
        play();
    }

    @UniJSMethod
    public void pause() {
        if (isPause) {
            return;
        }
        if (null == getHostView()) {
            return;
        }
        // The pause, and its "finish" event, happen only when the view is attached and actually
        // animating; otherwise the flags stay as they are, so a later pause can still act.
        if (ViewCompat.isAttachedToWindow(getHostView()) && getHostView().isAnimating()) {
            getHostView().pauseAnimation();
            Map<String, Object> detail = new HashMap<>();
            // success false tells the page this finish was an interruption, unlike the natural
            // end, which onAnimationEnd reports with success true.
            detail.put("success", false);
            fireEvent("finish", newParams(detail));
            isPause = true;
            isPlaying = false;
        }
    }

    @UniJSMethod
    public void reset() {
        if (null == getHostView()) {
            return;
        }
        if (!ViewCompat.isAttachedToWindow(getHostView())) {
            return;
        }
        // Lottie reports the cancel as an end, so onAnimationEnd fires "finish" with success true;
        // setProgress(0f) then makes the next play take the playAnimation path from the start.
        getHostView().cancelAnimation();
        getHostView().setProgress(0f);
        isPause = false;
        isPlaying = false;
    }

    @UniJSMethod
    public void updateText(String layerName, String text) {
        if (null == getHostView()) {
            return;
        }
        // The replacement is stored in the delegate set up in initComponentHostView, keyed by the
        // first argument.
        textDelegate.setText(layerName, text);
    }

    @Override
    public Bitmap fetchBitmap(LottieImageAsset asset) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Decoded images are marked with the default density (DisplayMetrics.DENSITY_DEFAULT),
        // with scaling allowed.
        opts.inScaled = true;
        opts.inDensity = DisplayMetrics.DENSITY_DEFAULT;
        // A bitmap already on the asset is returned as is; failing that, an embedded data URI in
        // the file name is decoded.
        if (asset.hasBitmap()) {
            Bitmap asset_bmp = asset.getBitmap();
            if (asset_bmp != null) {
                return asset_bmp;
            }
            String assetName = asset.getFileName();
            // The indexOf > 0 check requires "base64," after some prefix; the payload is
            // everything after the first comma, so "data:image/png;base64,AAAA" yields "AAAA", and
            // malformed base64 returns null instead of throwing.
            if (assetName.startsWith("data:") && assetName.indexOf("base64,") > 0) {
                // 处理base64格式
                int pos = assetName.indexOf(',') + 1;
                String assetData = assetName.substring(pos);
                byte[] data;
                try {
                    data = Base64.decode(assetData, Base64.DEFAULT);
                } catch (IllegalArgumentException e) {
                    return null;
                }
                return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
            }
        }

        // Images are looked up beside the source, with imageFolder taking precedence over src.
        String inputSrc = this.src;
        if (!TextUtils.isEmpty(imageFolder)) {
            inputSrc = imageFolder;
        }
        // An asset loaded by fileName with no imageFolder has no folder to read images from.
        if (TextUtils.isEmpty(inputSrc)) {
            return null;
        }
        String path = this.getInstance().rewriteUri(Uri.parse(inputSrc), "file").toString().substring("file://".length());
        File file = new File(path);
        String dirPath = file.getParentFile().getAbsolutePath() + File.separator;
        path = dirPath + asset.getDirName() + asset.getFileName();
        return BitmapFactory.decodeFile(path, opts);
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Reached after a natural end and after the cancel in reset, including the reset in
        // setSrc, so both cases clear the flags and fire "finish" with success true.
        Log.d(TAG, "onAnimationEnd");
        isPause = false;
        isPlaying = false;
        Map<String, Object> detail = new HashMap<>();
        detail.put("success", true);
        fireEvent("finish", newParams(detail));
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        Log.d(TAG, "onAnimationCancel");
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
        Log.d(TAG, "onAnimationRepeat");
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        animation.getAnimatedValue();
    }

    @Override
    public void onCompositionLoaded(LottieComposition composition) {
        // Runs for each composition the view loads, whether from fileName, a JSON or zip file, or
        // a URL; for JSON and URL sources it follows setSrc's "loading: true" event.
        fireEvent("load", newParams(new HashMap<String, Object>(){{put("success", true);}}));
        // The isPlaying check keeps an animation that is already running from being restarted.
        if (autoPlay && !isPlaying) {
            play();
        }
    }

    private TextDelegate textDelegate;

    /**
     * Events carry their payload under a "detail" key, for example {"detail": {"success": true}}.
     */
    private Map newParams(Map<String, Object> data) {
        Map<String, Object> detail = new HashMap<>();
        detail.put("detail", data);
        return detail;
    }
}
