// Stand-in for io.fabric.sdk.android.Fabric (crash-reporting SDK): with() accepts the kits and does nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Kit... kits) {
    }
}
