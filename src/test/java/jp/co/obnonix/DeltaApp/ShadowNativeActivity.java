package jp.co.obnonix.DeltaApp;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's NativeActivity loads the engine's native code in onCreate, which can't run under
 * Robolectric: this shadow runs Activity.onCreate in its place.
 */
@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {

    @RealObject
    private NativeActivity realNativeActivity;

    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        // directlyOn skips NativeActivity's onCreate, which would load native code, and runs
        // Activity's instead. That keeps the super.onCreate check satisfied.
        Shadow.directlyOn(realNativeActivity, Activity.class, "onCreate",
                ClassParameter.from(Bundle.class, savedInstanceState));
    }
}
