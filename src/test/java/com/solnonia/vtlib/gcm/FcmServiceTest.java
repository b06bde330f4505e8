/*
 * Runs the push service against a real content provider inside Robolectric. Before each test, two
 * account property rows are inserted in one batch, with server ids 7 and 8, and only then is the
 * service created. Each test passes a message from message() to onMessageReceived and reads the
 * rows back through the same adapter, so the results show which row a message reached.
 */
package com.solnonia.vtlib.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.solnonia.vtlib.model.impl.AccountProperty;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.provider.VtProvider;
import com.solnonia.vtlib.provider.adapters.AccountPropertyAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Push messages: a "delete" message removes the local row of that object type with the server id in
 * its payload; anything the service can't place changes nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class FcmServiceTest {

    private AccountPropertyAdapter properties;
    private FcmService service;

    @Before
    public void storeTwoProperties() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Registers VtProvider under the contract's authority so that the resolver's applyBatch
        // below reaches it.
        Robolectric.setupContentProvider(VtProvider.class, VtContract.AUTHORITY);
        properties = new AccountPropertyAdapter(context);
        // Both inserts are gathered first and applied as one batch; applyBatch takes an ArrayList,
        // hence the copy.
        List<ContentProviderOperation> ops = new ArrayList<>();
        properties.addInsertOperation(ops, property("hos.eld.identifier", 7L));
        properties.addInsertOperation(ops, property("hos.eld.registration", 8L));
        context.getContentResolver().applyBatch(VtContract.AUTHORITY, new ArrayList<>(ops));
        // onCreate injects the service's collaborators from the app's component
        service = Robolectric.buildService(FcmService.class).create().get();
    }

    /**
     * The serverId argument is stored through setUpdatedMillis, and the tests look rows up by that
     * same number with getByServerId. The two names differ, so the setup yields two separate rows.
     */
    private static AccountProperty property(String name, long serverId) {
        AccountProperty property = new AccountProperty();
        property.setName(name);
        property.setValue("v");
        property.setUpdatedMillis(serverId);
        return property;
    }

    /**
     * The recipient is fixed, and the payload carries the target server id as text, for example
     * "8".
     */
    private static RemoteMessage message(String type, String objectType, String payload) {
        Bundle data = new Bundle();
        data.putString("to", "driver@example.com");
        data.putString("type", type);
        data.putString("objectType", objectType);
        data.putString("payload", payload);
        return new RemoteMessage(data);
    }

    @Test
    public void deleteMessageRemovesTheRowWithThatServerId() {
        // Payload "8" picks the second stored row; row 7 must survive, which shows that only the
        // matching id is deleted.
        service.onMessageReceived(message("delete", "account_property", "8"));

        assertNull(properties.getByServerId(8L));
        assertNotNull(properties.getByServerId(7L));
    }

    @Test
    public void unknownTypeOrObjectTypeChangesNothing() {
        // One message has an unknown type and the other an unknown object type, so each fault
        // occurs on its own; both rows still being there afterwards proves neither deleted
        // anything.
        service.onMessageReceived(message("purge", "account_property", "8"));
        service.onMessageReceived(message("delete", "no_such_type", "8"));

        assertEquals(2, properties.getAll().size());
    }
}
