package com.lordedex.demo;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.lordedex.p2p.P2pController;
import com.lordedex.p2p.P2pFramework;
import com.lordedex.p2p.ShadowP2pManager;
import com.lordedex.service.LordedexService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowP2pManager.class)
public class CamcorderActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<LordedexService> controller;

    @Before
    public void setUp() {
        controller = Robolectric.buildService(LordedexService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LordedexService.class), controller.get().onBind(null));
        P2pFramework.enabled(P2pFramework.device("02:00:00:00:00:01", "Phone A"));
    }

    @After
    public void tearDown() {
        P2pController.getInstance().setGroupActive(false);
        controller.destroy();
    }

    @Test
    public void startedFromTheSoloSwitchStartsTheCamcorderSession() {
        Robolectric.buildActivity(CamcorderActivity.class, new Intent(app, CamcorderActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(P2pFramework.discovering());
    }
}
