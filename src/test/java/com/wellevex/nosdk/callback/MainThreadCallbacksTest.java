/*
 * Checks that the game and chat listener adapters pass each callback to the wrapped listener with
 * the very same arguments, in call order, but only after the main looper's queue runs, and that a
 * null listener turns a call into a no-op. Each test records deliveries in the shared calls list,
 * checks it is empty right after the calls, then idles the looper and compares.
 */
package com.wellevex.nosdk.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.wellevex.nosdk.bean.CheckAgeGateResult;
import com.wellevex.nosdk.bean.DeepLinkData;
import com.wellevex.nosdk.callback.chat.ConnectStateListenerAdapter;
import com.wellevex.nosdk.callback.chat.ContactListListenerAdapter;
import com.wellevex.nosdk.callback.chat.EventCallbackAdapter;
import com.wellevex.nosdk.callback.game.MainThreadAgeGateListener;
import com.wellevex.nosdk.callback.game.MainThreadDeepLinkListener;
import com.wellevex.nosdk.callback.game.MainThreadGuestIdListener;
import com.wellevex.nosdk.chat.bean.ConnectedData;
import com.wellevex.nosdk.chat.bean.ContactItem;
import com.wellevex.nosdk.chat.callback.OnEventCallback;
import com.wellevex.nosdk.chat.listener.OnConnectStateChangedListener;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainThreadCallbacksTest {

    /**
     * JUnit builds a new test instance for each test method, so every test starts with an empty
     * list.
     */
    private final List<Object> calls = new ArrayList<>();

    private void runGameMainThread() {
        // Runs every task queued on Robolectric's main looper, which is where the adapters deliver
        // their callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gameCallbacksReachTheListenerOnlyOnTheMainLooperWithTheSameArguments() {
        CheckAgeGateResult ageGate = new CheckAgeGateResult();
        DeepLinkData deepLink = new DeepLinkData();
        OnSdkCallback<String> guestCallback = new OnSdkCallback<String>() { };

        new MainThreadAgeGateListener(calls::add).onCheckResult(ageGate);
        new MainThreadDeepLinkListener(calls::add).onCatchDeepLinkData(deepLink);
        new MainThreadGuestIdListener(calls::add).onCreateGuestId(guestCallback);
        // Empty straight after the calls, so delivery is queued on the main looper rather than
        // made inline.
        assertTrue(calls.isEmpty());

        runGameMainThread();
        assertEquals(List.of(ageGate, deepLink, guestCallback), calls);
    }

    @Test
    public void chatCallbacksReachTheListenerOnlyOnTheMainLooperWithTheSameArguments() {
        ConnectStateListenerAdapter connect = new ConnectStateListenerAdapter(new OnConnectStateChangedListener() {
            @Override
            public void onConnectFailed(int code, String msg) {
                calls.add(code + ":" + msg);
            }

            @Override
            public void onConnected(ConnectedData data) {
                calls.add(data);
            }

            @Override
            public void onDisconnected(int cause) {
                calls.add(cause);
            }
        });
        EventCallbackAdapter<String> event = new EventCallbackAdapter<>(new OnEventCallback<String>() {
            @Override
            public void onFailed(int code, String msg) {
                calls.add(code + "/" + msg);
            }

            @Override
            public void onSuccess(String room) {
                calls.add(room);
            }
        });
        ConnectedData connected = new ConnectedData();
        List<ContactItem> contacts = List.of(new ContactItem());

        connect.onConnectFailed(401, "token expired");
        connect.onConnected(connected);
        connect.onDisconnected(3);
        new ContactListListenerAdapter(calls::add).onChanged(contacts);
        event.onFailed(500, "busy");
        event.onSuccess("room-1");
        assertTrue(calls.isEmpty());

        runGameMainThread();
        // Order follows the calls above; each chat listener joins code and message with its own
        // separator, and the cause 3 is boxed to Integer for equals.
        assertEquals(List.of("401:token expired", connected, 3, contacts, "500/busy", "room-1"), calls);
        // Index 3 is the contacts entry, after the failure text, the ConnectedData and the cause;
        // assertSame shows the adapter passes on the caller's own list object, not an equal copy.
        assertSame(contacts, calls.get(3));
    }

    @Test
    public void nullListenersDropTheCall() {
        new MainThreadAgeGateListener(null).onCheckResult(new CheckAgeGateResult());
        new ConnectStateListenerAdapter(null).onDisconnected(1);
        new ContactListListenerAdapter(null).onChanged(List.of());
        new EventCallbackAdapter<String>(null).onSuccess("room");

        // Idling must not throw, so a null listener is skipped both when the call is made and when
        // the queued task runs.
        runGameMainThread();
        assertTrue(calls.isEmpty());
    }
}
