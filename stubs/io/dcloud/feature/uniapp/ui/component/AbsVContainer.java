// Stand-in for the uni-app runtime (not served by any registry): only what the components, the example and the tests call.
package io.dcloud.feature.uniapp.ui.component;

/** The parent container type; the components only hand it on. */
public class AbsVContainer {
}
