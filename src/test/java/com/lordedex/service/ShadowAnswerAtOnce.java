package com.lordedex.service;

import com.lordedex.net.ControlFacade;
import com.lordedex.net.StatusListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/** The link's clock sync, with the peer's answer back the moment the sync is asked for. */
@Implements(ControlFacade.class)
public class ShadowAnswerAtOnce {
    @RealObject
    private ControlFacade real;

    @Implementation
    protected void startSync(String peer) {
        // Reads the private field by name, so renaming callback in ControlFacade breaks this
        // shadow only at run time.
        StatusListener callback = ReflectionHelpers.getField(real, "callback");
        callback.onSyncResult(0L, peer);
    }
}
