/*
 * Single-argument function that also works as a Play services success listener and forwards a
 * value according to kind. Kind 0 turns a Location into a sample for a LocationTracker's sink,
 * kind 1 stores a fix on LocationTrackingService, and kind 2 runs a no-argument function whatever
 * the Boolean result. The target object must match the kind, because it is cast without a check.
 */
package app.bridge;

import android.location.Location;

import app.sensor.Checks;

import app.telemetry.ValueUtils;

import com.google.android.gms.tasks.OnSuccessListener;

import kotlin.jvm.internal.Lambda;

import com.dorvitro.rider.LocationTrackingService;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlin.Unit;

public final class ForwardingCallback extends Lambda implements Function1, OnSuccessListener {
    public final int kind;
    public final Object target;

    public ForwardingCallback(int kind, Object target) {
        super(1);
        this.kind = kind;
        this.target = target;
    }

    @Override // com.google.android.gms.tasks.OnSuccessListener
    public final void onSuccess(Object obj) {
        // Task success results follow the same path as a direct invoke.
        invoke(obj);
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        Unit unit = Unit.INSTANCE;
        switch (kind) {
            case 0:
                Location it = (Location) obj;
                // A null location, which a last-known-location lookup can return, is skipped.
                if (it != null) {
                    ((LocationTracker) this.target).sink.invoke(LocationTracker.toSample(it));
                }
                break;
            case 1:
                LocationFix fix = (LocationFix) obj;
                Checks.checkNotNullParameter(fix, "p");
                ((LocationTrackingService) this.target).lastFix = fix;
                break;
            case 2:
                ((Boolean) obj).booleanValue();
                ((Function0) this.target).invoke();
                break;
            default:
                ValueUtils.requireNullAny(this.target);
                return obj == null ? "(this Collection)" : String.valueOf(obj);
        }
        return unit;
    }
}
