// Stand-in for the uni-app runtime (not served by any registry): only what the components, the example and the tests call.
package io.dcloud.feature.uniapp.bridge;

/** Carries a method's result back to the page's script. */
public interface UniJSCallback {
    /**
     * Only invoke here; uni-app's callback also offers invokeAndKeepAlive.
     */
    void invoke(Object data);
}
