package com.solnonia.vtlib.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;

import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.model.impl.AccountProperty;
import com.solnonia.vtlib.model.impl.User;
import com.solnonia.vtlib.provider.adapters.AccountPropertyAdapter;
import com.solnonia.vtlib.provider.adapters.UserDao;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The local store: records go through VtProvider into vtlib.db and come back through the table
 * adapters the syncs use.
 */
@RunWith(RobolectricTestRunner.class)
public class VtProviderStoreTest {

    private Context context;

    @Before
    public void registerProvider() {
        context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(VtProvider.class, VtContract.AUTHORITY);
    }

    @Test
    public void userRoundTripKeepsEachColumn() {
        UserDao users = new UserDao(context);
        User user = new User();
        user.setEmail("ann@example.com").withFirstName("Ann").withLastName("Lee");
        user.setUpdatedMillis(42L);

        long id = ContentUris.parseId(users.insert2(user));
        User stored = (User) users.getById(id);

        assertEquals("ann@example.com", stored.getEmail());
        assertEquals("Ann", stored.getFirstName());
        assertEquals("Lee", stored.getLastName());
        assertEquals(42L, stored.getUpdatedMillis());
        assertEquals(id, ((User) users.getByServerId(42L)).getCreatedMillis());
    }

    @Test
    public void batchInsertThenUpdateThenDelete() throws Exception {
        AccountPropertyAdapter properties = new AccountPropertyAdapter(context);
        AccountProperty first = new AccountProperty();
        first.setName("hos.eld.identifier");
        first.setValue("ELD123");
        first.setUpdatedMillis(7L);
        AccountProperty second = new AccountProperty();
        second.setName("hos.eld.registration");
        second.setValue("REG9");
        second.setUpdatedMillis(8L);

        List<ContentProviderOperation> ops = new ArrayList<>();
        properties.addInsertOperation(ops, first);
        properties.addInsertOperation(ops, second);
        context.getContentResolver().applyBatch(VtContract.AUTHORITY, new ArrayList<>(ops));
        assertEquals(2, properties.getAll().size());

        AccountProperty stored = (AccountProperty) properties.getByServerId(7L);
        stored.setValue("ELD456");
        stored.setRestState(RestState.DIRTY);
        assertEquals(1, properties.update2(stored));
        assertEquals("ELD456", ((AccountProperty) properties.getByServerId(7L)).getValue());
        assertTrue(properties.getDirtyRecords(null).size() == 1);

        assertEquals(1, properties.deleteByServerId(8L));
        assertNull(properties.getByServerId(8L));
    }
}
