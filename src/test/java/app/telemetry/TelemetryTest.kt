/*
 * Checks the client telemetry client on Robolectric, with no Play services present.
 * telemetryClient builds a client through the builder, with default settings, an optional API name
 * and callbacks that do nothing. The tests look at the request extras and descriptors the client
 * reports, at the binder proxy's transaction, and at how sendTelemetry fails when no service can
 * connect.
 */
package app.telemetry

import android.os.*
import com.google.android.gms.common.ConnectionResult.SERVICE_INVALID
import com.google.android.gms.common.Feature
import com.google.android.gms.common.api.*
import com.google.android.gms.common.api.CommonStatusCodes.API_NOT_CONNECTED
import com.google.android.gms.common.api.internal.ConnectionCallbacks
import com.google.android.gms.common.internal.*
import common.service.TelemetryOptions
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf

/**
 * apiName travels in TelemetryOptions. The last listener is empty because connection failures are
 * not observed here.
 */
fun telemetryClient(apiName: String?) = TelemetryClientBuilder().buildClient(getApplication(), Looper.getMainLooper(),
    ClientSettings.createDefault(getApplication()), TelemetryOptions(apiName), object : ConnectionCallbacks {
        override fun onConnected(hint: Bundle?) {}
        override fun onConnectionSuspended(cause: Int) {}
    }, {})

@RunWith(RobolectricTestRunner::class)
class TelemetryTest {
    // The binder below enforces this same descriptor, so the proxy must write it as its interface
    // token.
    private val service = "com.google.android.gms.common.internal.service.IClientTelemetryService"

    @Test
    fun apiBuildsClientWhoseRequestCarriesNameAndFeatures() {
        val client = telemetryClient("maps")
        assertEquals("maps", client.getGetServiceRequestExtraArgs().getString("api"))
        // With no API name the extras bundle stays empty instead of carrying a null "api" entry.
        assertTrue(telemetryClient(null).getGetServiceRequestExtraArgs().isEmpty)
        assertEquals(service, client.serviceDescriptor)
        assertEquals("com.google.android.gms.common.telemetry.service.START", client.startServiceAction)
        assertEquals(listOf(Feature("CLIENT_TELEMETRY", 1L)), client.apiFeatures.toList())
    }

    @Test
    fun serviceProxyLogsTelemetryOneWay() {
        val calls = mutableListOf<Pair<Int, Int>>()
        val binder = object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                data.enforceInterface(service)
                // A leading 1 marks a parcelable that is present. The call is recorded only if the
                // TelemetryData that follows can be read back.
                if (data.readInt() == 1 && TelemetryData.CREATOR.createFromParcel(data) != null) calls += code to flags
                return true
            }
        }
        telemetryClient(null).createServiceInterface(binder)!!.log(TelemetryData(1, null))
        // log is transaction code 1, sent one-way, so the proxy does not wait for a reply.
        assertEquals(listOf(1 to IBinder.FLAG_ONEWAY), calls)
    }

    @Test
    fun sendTelemetryFailsWithoutPlayServices() {
        val task = TelemetryClient(getApplication(), TelemetryClient.API, TelemetryOptions(null), GoogleApi.Settings.DEFAULT_SETTINGS)
            .sendTelemetry(TelemetryData(1, null))
        // The task completes through other threads, so the loop idles the main looper and sleeps
        // until the task is done or ten seconds have passed.
        val end = System.currentTimeMillis() + 10_000
        while (!task.isComplete && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        val status = (task.exception as ApiException).status
        // The failure is API_NOT_CONNECTED, with SERVICE_INVALID as the connection result.
        assertEquals(listOf(API_NOT_CONNECTED, SERVICE_INVALID), listOf(status.statusCode, status.connectionResult?.errorCode))
    }
}
