package ir.obdatec.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in: Robolectric has no service-worker controller for Capacitor's Bridge; this shadow
 * hands out one that does nothing, as no page runs service workers here.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                // No settings object, where the platform returns one.
                return null;
            }

            @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
    }
}
