package com.jallavel.snplugin.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.airbnb.lottie.LottieAnimationView;
import com.jallavel.snplugin.lottie.LottieComponent;
import com.jallavel.snplugin.vap.VapComponent;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The start: does the uni-app host's part for one component on a Robolectric page, for example
 * mvn -q test -Dtest=HostExample -Dcomponent=lottie -Dattrs="src=anim.json;autoPlay=true" -Dcalls="wait:300;pause;play"
 * Prints each event and callback, and saves the window as target/host-example.png.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /** What the page received, one line each: "event <type> <params>" or "callback <data>". */
    public final List<String> output = new ArrayList<>();
    public Activity activity;
    public UniComponent<?> component;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out; // what the components log, such as an empty src
        open(System.getProperty("component", "lottie"), System.getProperty("attrs", ""), new File(System.getProperty("base", ".")));
        // Entries are "name" or "name:arg,arg"; empty entries are skipped, so "" runs no calls.
        // "wait:300" becomes call("wait", "300").
        for (String call : System.getProperty("calls", "").split(";")) {
            if (!call.isEmpty()) {
                String[] nameArgs = call.split(":", 2);
                call(nameArgs[0], nameArgs.length > 1 ? nameArgs[1].split(",") : new String[0]);
            }
        }
        // Lets loads and animations run out before the picture is taken, so the PNG shows the end
        // state.
        settle();
        try (FileOutputStream out = new FileOutputStream("target/host-example.png")) {
            draw().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        component.destroy();
    }

    /** What the window shows now. */
    public Bitmap draw() {
        View window = activity.getWindow().getDecorView();
        // The decor view must already be laid out; a zero width or height makes createBitmap
        // throw.
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        return shot;
    }

    /** Opens a page holding the component ("name=value;..." attributes), then sets each attribute that has a prop setter through it. */
    public UniComponent<?> open(String name, String page, File base) throws Exception {
        Map<String, Object> attrs = new LinkedHashMap<>();
        // Entries without "=" are dropped. A value may itself hold "=" because only the first one
        // splits. LinkedHashMap keeps page order, and the setters below run in that order.
        for (String attr : page.split(";")) {
            if (attr.contains("=")) {
                attrs.put(attr.substring(0, attr.indexOf('=')), attr.substring(attr.indexOf('=') + 1));
            }
        }
        ShadowChoreographer.setPaused(true); // frames come with the clock, not at once
        ActivityController<Activity> window = Robolectric.buildActivity(Activity.class).create();
        activity = window.get();
        UniSDKInstance instance = new UniSDKInstance(activity, base, (type, params) -> print("event " + type + " " + params));
        // The component also gets the raw string attributes through this same map, before any
        // setter runs.
        AbsComponentData data = new AbsComponentData(attrs);
        component = name.equals("vap") ? new VapComponent(instance, null, data) : new LottieComponent(instance, null, data);
        activity.setContentView(component.createView());
        window.start().resume().visible();
        step(40); // the first frame lays out and attaches the view
        // Every public method with a matching @UniComponentProp name is called. Its first
        // parameter type picks the conversion. Attributes with no setter reach the component only
        // through its data.
        for (Map.Entry<String, Object> attr : attrs.entrySet()) {
            for (Method setter : component.getClass().getMethods()) {
                UniComponentProp prop = setter.getAnnotation(UniComponentProp.class);
                if (prop != null && prop.name().equals(attr.getKey())) {
                    setter.invoke(component, convert(attr.getValue().toString(), setter.getParameterTypes()[0]));
                }
            }
        }
        return component;
    }

    /** Calls the page script's method of that name; "wait" lets the page run that many ms. */
    public void call(String name, String... args) throws Exception {
        if (name.equals("wait")) {
            // Runs in 20 ms steps and rounds up: "30" runs two steps, so 40 ms.
            for (long ms = 0; ms < Long.parseLong(args[0]); ms += 20) {
                step(20);
            }
            return;
        }
        // An unknown name calls nothing and reports nothing.
        for (Method method : component.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(UniJSMethod.class)) {
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[types.length];
                // Callback parameters use no argument, and the others take args in order. Too few
                // args throws ArrayIndexOutOfBoundsException.
                for (int i = 0, arg = 0; i < types.length; i++) {
                    values[i] = types[i] == UniJSCallback.class ? (UniJSCallback) data -> print("callback " + data) : convert(args[arg++], types[i]);
                }
                method.invoke(component, values);
            }
        }
    }

    /** Lets the page run until nothing has happened for a while (bounded): loads, animations, posted events. */
    public void settle() throws InterruptedException {
        // At most 300 steps of 40 ms, so 12 s of page time. It stops earlier after 60 quiet steps
        // in a row (2.4 s) with no new output and no running Lottie animation.
        for (int step = 0, quiet = 0; step < 300 && quiet < 60; step++) {
            int seen = output.size();
            step(40);
            boolean animating = component.getHostView() instanceof LottieAnimationView && ((LottieAnimationView) component.getHostView()).isAnimating();
            quiet = animating || output.size() != seen ? 0 : quiet + 1;
        }
    }

    private void step(long ms) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        // Idling runs only the main looper. The real sleep gives other threads (loaders, players,
        // servers) time to post back.
        Thread.sleep(10);
    }

    private void print(String line) {
        output.add(line);
        System.out.println(line);
    }

    /**
     * Only int, float and boolean are converted; any other type gets the string. parseBoolean
     * gives false for anything but "true" in any case, and a bad number throws
     * NumberFormatException.
     */
    private static Object convert(String value, Class<?> type) {
        if (type == int.class) {
            return Integer.parseInt(value);
        }
        if (type == float.class) {
            return Float.parseFloat(value);
        }
        if (type == boolean.class) {
            return Boolean.parseBoolean(value);
        }
        return value;
    }
}
