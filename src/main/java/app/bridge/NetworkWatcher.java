/*
 * Network-availability callback shared by two services and told apart by kind. For kind 0, a
 * JobWatchService that is backing off polls again soon after a network appears. For any other
 * kind, a LocationTrackingService that still holds an unsent fix posts a task to its worker
 * handler. The service is cast according to kind, so the two must agree.
 */
package app.bridge;

import android.app.Service;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;

import app.sensor.Checks;

import app.task.TaskRunnable;

import com.dorvitro.rider.JobWatchService;
import com.dorvitro.rider.LocationTrackingService;

public final class NetworkWatcher extends ConnectivityManager.NetworkCallback {
    public static final int DEFAULT_KIND = 0;
    public static final int KIND_WATCH = 0;
    /**
     * 0 means the service is a JobWatchService, and any other value means a
     * LocationTrackingService.
     */
    public final int kind;
    public final Service service;

    public NetworkWatcher(Service service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onAvailable(Network network) {
        Checks.checkNotNullParameter(network, "network");
        switch (this.kind) {
            default:
                Service trackedService = this.service;
                // Work starts only when a fix is still pending, and it is posted to the service's
                // worker handler instead of running on the callback's thread.
                if (((LocationTrackingService) trackedService).pendingFix != null) {
                    LocationTrackingService trackingService = (LocationTrackingService) trackedService;
                    Handler worker = trackingService.worker;
                    if (worker == null) {
                        // An unset worker handler throws instead of silently dropping the task.
                        Checks.throwUninitializedPropertyAccessException("worker");
                        throw null;
                    }
                    // Kind 4 selects the TaskRunnable branch that handles this network-returned
                    // case for the tracking service.
                    int taskKind = 4;
                    worker.post(new TaskRunnable(this, taskKind, trackingService));
                }
                break;
            case 0:
                // Reacts only while polling is backed off and watching is on, so a new network
                // cuts short the rest of the backoff.
                if (((JobWatchService) this.service).backoffCount > 0) {
                    if (JobWatchService.watching) {
                        Handler handler = ((JobWatchService) this.service).handler;
                        if (handler == null) {
                            Checks.throwUninitializedPropertyAccessException("worker");
                            throw null;
                        }
                        // Removing first keeps a single pending poll; without it the early poll
                        // would run in addition to the backed-off one. For example, with
                        // backoffCount 3 and a poll scheduled later, one poll runs 1.5 s after the
                        // network returns.
                        handler.removeCallbacks(((JobWatchService) this.service).pollTask);
                        Handler handler2 = ((JobWatchService) this.service).handler;
                        if (handler2 == null) {
                            Checks.throwUninitializedPropertyAccessException("worker");
                            throw null;
                        }
                        handler2.postDelayed(((JobWatchService) this.service).pollTask, 1500L);
                    }
                }
                break;
        }
    }
}
