package app.telemetry;

import android.content.Context;

import app.telemetry.c_2;

import app.task2.m0_2;

import m1.i_2;

import w0.f_2;

import x0.n_2;

import common.service.l_2;

public final class TelemetryClient extends f_2 {

    public static final f.c_2 API;

    static {
        // Built once at class load, so every TelemetryClient shares this one API descriptor.
        d.b_2 controller = new d.b_2(23);
        c_2 adapter = new c_2(0);
        API = new f.c_2("ClientTelemetry.API", adapter, controller);
    }

    public TelemetryClient(Context context, f.c_2 api, w0.b_2 connCallback, w0.e_2 connFailedCallback) {
        super(context, api, connCallback, connFailedCallback);
    }

    /** Issues an API call carrying the payload and returns its task. */
    public final i_2 sendTelemetry(l_2 payload) {
        n_2 builder = new n_2();
        builder.c = 0;
        builder.a = new v0.c_2[]{g1.d_2.a};
        builder.b = false;
        // The payload is captured in the call object built below; later changes to the builder do
        // not reach it.
        builder.d = new m0_2(19, payload);
        return d(2, builder.a());
    }
}
