// Stand-in for the uni-app runtime (not served by any registry): only what the components, the example and the tests call.
package io.dcloud.feature.uniapp.ui.component;

import android.content.Context;
import android.view.View;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

import java.util.Map;

public abstract class UniComponent<T extends View> {
    private final UniSDKInstance instance;
    private T hostView;

    public UniComponent(UniSDKInstance instance, AbsVContainer parent, int componentType, AbsComponentData componentData) {
        this(instance, parent, componentData);
    }

    /**
     * parent and componentData are dropped here; uni-app keeps them for the component.
     */
    public UniComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData componentData) {
        this.instance = instance;
    }

    protected abstract T initComponentHostView(Context context);

    /** Called by the host once the component is constructed; the view is the host's to place. */
    public T createView() {
        hostView = initComponentHostView(instance.getContext());
        return hostView;
    }

    public T getHostView() {
        return hostView;
    }

    public UniSDKInstance getInstance() {
        return instance;
    }

    public void fireEvent(String type, Map<String, Object> params) {
        instance.fireEvent(type, params);
    }

    public void destroy() {
    }
}
