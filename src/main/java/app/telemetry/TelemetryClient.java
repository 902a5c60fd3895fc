package app.telemetry;

import android.content.Context;

import app.telemetry.c_2;

import app.task2.m0_2;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.tasks.Task;

import x0.n_2;

public final class TelemetryClient extends GoogleApi {

    public static final Api API;

    static {
        // Built once at class load, so every TelemetryClient shares this one API descriptor.
        Api.ClientKey controller = new Api.ClientKey();
        c_2 adapter = new c_2(0);
        API = new Api("ClientTelemetry.API", adapter, controller);
    }

    public TelemetryClient(Context context, Api api, Api.ApiOptions connCallback, GoogleApi.Settings connFailedCallback) {
        super(context, api, connCallback, connFailedCallback);
    }

    /** Issues an API call carrying the payload and returns its task. */
    public final Task sendTelemetry(TelemetryData payload) {
        n_2 builder = new n_2();
        builder.c = 0;
        builder.a = new Feature[]{g1.d_2.a};
        builder.b = false;
        // The payload is captured in the call object built below; later changes to the builder do
        // not reach it.
        builder.d = new m0_2(19, payload);
        return doBestEffortWrite(builder.a());
    }
}
