package jp.co.obnonix.DeltaApp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Records what DeltaActivity hands the engine through its Native bridge. */
@Implements(className = "jp.co.obnonix.DeltaApp.DeltaActivity$Native")
public class ShadowEngine {

    /**
     * Entries go in call order, and tests compare Device.engine as a whole list.
     */
    @Implementation
    protected void setRegistId(String id) {
        Device.engine.add("setRegistId " + id);
    }

    @Implementation
    protected void setGameCenterLogOut() {
        Device.engine.add("setGameCenterLogOut");
    }
}
