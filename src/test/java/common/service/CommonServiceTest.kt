/*
 * Tests a service-connection layer and its parcel types under Robolectric. A
 * ServiceConnectionState binds one ConnectionKey through its ConnectionSupervisor and passes the
 * service's connect and disconnect on to every registered ServiceConnection. It is supervised by
 * messages on the supervisor's handler. An unanswered bind times out after 5000 ms as a
 * disconnect, and a what-0 message for a key unbinds and drops the entry once no listener remains.
 * The remaining tests cover ClientSettings scope sets, ResultCallback delivery to connect
 * callbacks, the callbacks stub's local interface, and the field ids the safe-parcel types write.
 */
package common.service

import android.content.*
import android.os.*
import androidx.collection.ArraySet
import app.telemetry.telemetryClient
import com.google.android.gms.common.*
import com.google.android.gms.common.api.Scope
import com.google.android.gms.common.internal.*
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader as Reader
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CommonServiceTest {
    private val app = getApplication()
    private val key = ConnectionKey("test.START", "test.pkg")
    private val name = ComponentName("test.pkg", "test.Service")
    private val binder = Binder()
    private val main = shadowOf(Looper.getMainLooper())

    class Listener : ServiceConnection {
        val events = mutableListOf<String>()
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) { events += "up $name" }
        override fun onServiceDisconnected(name: ComponentName?) { events += "down $name" }
    }

    // Binds key, served by binder as name, supervised on looper.
    private fun bind(vararg listeners: Listener, looper: Looper = Looper.getMainLooper()): ServiceConnectionState {
        // The shadow app answers a bind for the key's intent with binder under name. The state is
        // also put into its owner's connectionStates by hand, the map the handler message acts on.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(key.toIntent(app), name, binder)
        val state = ServiceConnectionState(ConnectionSupervisor(app, looper), key)
        // Each listener is both the map key and its value.
        listeners.forEach { state.connections[it] = it }
        state.owner.connectionStates[key] = state
        state.bind("test", null)
        return state
    }

    @Test
    fun bindTellsEveryListener() {
        val listeners = arrayOf(Listener(), Listener())
        val state = bind(*listeners)
        main.idle()
        // After the main looper delivers the connection, state is 1 and service is binder. A
        // disconnect sets state 2 and reaches both listeners after their connect.
        assertEquals(listOf(1, binder), listOf(state.state, state.service))
        state.onServiceDisconnected(name)
        assertEquals(2, state.state)
        listeners.forEach { assertEquals(listOf("up $name", "down $name"), it.events) }
    }

    @Test
    fun unansweredBindTimesOutAsDisconnect() {
        val thread = HandlerThread("supervisor").apply { start() }
        val listener = Listener()
        // The main looper, where the service answers, never runs.
        val state = bind(listener, looper = thread.looper)
        val looper = shadowOf(thread.looper)
        // At 4999 ms the state is still 3. One more millisecond reaches the 5000 ms timeout, which
        // reports a disconnect with an unknown class name, sets state 2 and leaves bound true.
        looper.idleFor(Duration.ofMillis(4999))
        assertEquals(3, state.state)
        looper.idleFor(Duration.ofMillis(1))
        assertEquals(listOf("down ComponentInfo{test.pkg/unknown}"), listener.events)
        assertEquals(listOf(2, true), listOf(state.state, state.bound))
        thread.quit()
    }

    @Test
    fun entryWithNoListenersIsUnboundAndDropped() {
        val state = bind(Listener())
        val handler = state.owner.handler
        main.idle()
        // Message 0 carrying the key leaves an entry that still has listeners in place. After its
        // listeners are cleared, the same message removes it from the map, unbinds it and sets
        // state 2.
        handler.obtainMessage(0, key).sendToTarget()
        main.idle()
        assertSame(state, state.owner.connectionStates[key])
        state.connections.clear()
        handler.obtainMessage(0, key).sendToTarget()
        main.idle()
        assertEquals(listOf(null, false, 2), listOf(state.owner.connectionStates[key], state.bound, state.state))
        assertTrue(state in shadowOf(app).unboundServiceConnections)
    }

    @Test
    fun settingsKeepScopesReadOnly() {
        val settings = ClientSettings(null, ArraySet(listOf(Scope("a"))), "pkg", "client")
        // scopes is read-only. allScopes holds the same set here, and null scopes become an empty
        // set.
        assertThrows(UnsupportedOperationException::class.java) { settings.scopes.add(Scope("b")) }
        assertEquals(listOf(setOf(Scope("a")), setOf<Scope>()),
            listOf(settings.allScopes, ClientSettings(null, null, "pkg", "client").scopes))
    }

    @Test
    fun resultReachesProgressCallbacks() {
        // The connect callback receives every result: handleResult passes the timeout through, and
        // handleSuccess returns true and reports RESULT_SUCCESS.
        val client = telemetryClient(null)
        val reported = mutableListOf<ConnectionResult>()
        client.connect { reported += it }
        val callback = ResultCallback(client, 0)
        val timeout = ConnectionResult(ConnectionResult.TIMEOUT)
        callback.handleResult(timeout)
        assertTrue(callback.handleSuccess())
        assertEquals(listOf(timeout, ConnectionResult.RESULT_SUCCESS), reported)
    }

    @Test
    fun callbacksStubServesItsInterface() {
        val stub = object : GmsBaseClient() {
            override fun onPostInitComplete(code: Int, binder: IBinder, extras: Bundle) {}
            override fun zzb(code: Int, extras: Bundle) {}
            override fun zzc(code: Int, binder: IBinder?, info: zzk?) {}
        }
        // Looking up the IGmsCallbacks descriptor returns the stub itself, as a local Binder does
        // for the interface it serves.
        assertSame(stub, stub.queryLocalInterface("com.google.android.gms.common.internal.IGmsCallbacks"))
    }

    // Writes value, checks the field ids written, and reads it back through creator.
    private fun <T> roundTrip(value: Parcelable, creator: Parcelable.Creator<T>, vararg ids: Int): T {
        val parcel = Parcel.obtain()
        value.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        // validateObjectHeader returns the end of the object. The loop reads each field header and
        // skips its body to collect the ids in write order, and the position is then reset so the
        // creator reads from the start.
        val end = Reader.validateObjectHeader(parcel)
        val fields = mutableListOf<Int>()
        while (parcel.dataPosition() < end) {
            val header = Reader.readHeader(parcel)
            fields += Reader.getFieldId(header)
            Reader.skipUnknownField(parcel, header)
        }
        assertEquals(ids.toList(), fields)
        parcel.setDataPosition(0)
        return creator.createFromParcel(parcel)
    }

    @Test
    fun parcelsWriteFieldIdsAndReadBack() {
        // ScopeEntry writes fields 1 and 2. ResolutionResult writes 1 through 6, and its nested
        // configuration comes back with version 1.
        assertEquals(ScopeEntry("s", 2), roundTrip(ScopeEntry("s", 2), ScopeEntry.CREATOR, 1, 2))
        val result = ResolutionResult(RootTelemetryConfiguration(1, true, false, 20, 30), true, false,
            intArrayOf(4), 5, intArrayOf(6))
        val back = roundTrip(result, ResolutionResult.CREATOR, 1, 2, 3, 4, 5, 6)
        assertEquals(listOf(1, true, false, listOf(4), 5, listOf(6)), with(back) {
            listOf(status.version, hasResolution, canRetry, featureIds.toList(), version, skipIds.toList()) })
        val response = AuthResponse().apply {
            extras = Bundle().apply { putString("k", "v") }
            entries = arrayOf(Feature("f", 3L))
            resultCode = 9
            resolution = result
        }
        // AuthResponse writes 1 through 4 and nests the ResolutionResult, whose version 5 survives
        // the round trip.
        val read = roundTrip(response, AuthResponse.CREATOR, 1, 2, 3, 4)
        assertEquals(listOf("v", listOf(Feature("f", 3L)), 9, 5),
            listOf(read.extras.getString("k"), read.entries.toList(), read.resultCode, read.resolution.version))
    }

    @Test
    fun nullParcelFieldsAreLeftOut() {
        // A null field is not written at all and reads back as null. ScopeEntry drops field 2,
        // ResolutionResult drops 1, 4 and 6, and an empty AuthResponse writes only field 3.
        assertNull(roundTrip(ScopeEntry(null, 1), ScopeEntry.CREATOR, 1).scope)
        val back = roundTrip(ResolutionResult(null, false, false, null, 0, null), ResolutionResult.CREATOR, 2, 3, 5)
        assertTrue(listOf(back.status, back.featureIds, back.skipIds).all { it == null })
        val read = roundTrip(AuthResponse(), AuthResponse.CREATOR, 3)
        assertTrue(listOf(read.extras, read.entries, read.resolution).all { it == null })
    }
}
