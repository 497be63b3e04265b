package com.zalsalor;

import java.util.UUID;

public interface SoundRenderer {
    interface Listener extends Services.SoundDeviceManagerListener {
        void rendererStartedOrStopped(boolean started, UUID rendererInstanceID);

        void renderingStartedOrStopped(boolean started, boolean renderingAloud);
    }
}
