// Stand-in (host only) for two rules of a device's camera service, missing from Robolectric's ShadowCamera: see the class comment.
package com.jy.host;

import android.hardware.Camera;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Robolectric's ShadowCamera plus two rules that a device's camera service (android.hardware.Camera's native part)
 * keeps: a camera held by one client can't be opened again before it is released (open throws
 * "Fail to connect to camera service"), and autoFocus throws "autoFocus failed" while no preview runs.
 * Host-only Robolectric shadow, registered in robolectric.properties; the cameras held are kept per application
 * (each test has its own), as Robolectric calls no resetter of a shadow registered there.
 */
@Implements(Camera.class)
public class ShadowCameraService extends ShadowCamera {
    private static final Map<Object, Set<Integer>> held = new WeakHashMap<>();
    private int cameraId;

    private static Set<Integer> held() {
        return held.computeIfAbsent(RuntimeEnvironment.getApplication(), app -> new HashSet<>());
    }

    /**
     * On a device open() takes the first back-facing camera and gives null when there is none;
     * here it always opens id 0.
     */
    @Implementation
    protected static Camera open() {
        return open(0);
    }

    @Implementation
    protected static Camera open(int cameraId) {
        if (!held().add(cameraId)) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        Camera camera = ShadowCamera.open(cameraId);
        ((ShadowCameraService) Shadow.extract(camera)).cameraId = cameraId;
        return camera;
    }

    @Implementation
    protected void release() {
        if (!isReleased()) {
            held().remove(cameraId);
        }
        super.release();
    }

    @Implementation
    protected void autoFocus(Camera.AutoFocusCallback callback) {
        if (!isPreviewing()) {
            throw new RuntimeException("autoFocus failed");
        }
        super.autoFocus(callback);
    }
}
