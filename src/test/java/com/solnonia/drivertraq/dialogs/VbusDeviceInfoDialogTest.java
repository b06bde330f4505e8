package com.solnonia.drivertraq.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentUris;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.solnonia.hos_integration.driverlogs.DriverLogsCardActivity;
import com.solnonia.model.impl.AssetType;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.events.ConnectionStatusEvent;
import com.solnonia.vtlib.events.VbusDataEvent;
import com.solnonia.vtlib.model.impl.AccountProperty;
import com.solnonia.vtlib.model.impl.Asset;
import com.solnonia.vtlib.model.impl.AssetGroup;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.provider.VtProvider;
import com.solnonia.vtlib.provider.adapters.AccountPropertyAdapter;
import com.solnonia.vtlib.model.impl.ConnectionStatus;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The connected ELD device's details, opened from the action bar's vehicle-bus indicator. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VtApplication.class)
public class VbusDeviceInfoDialogTest {

    @Test
    public void theConnectedDeviceIsDescribedAndCanBeDisconnected() {
        Context app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(VtProvider.class, VtContract.AUTHORITY);
        // The device's primary session (its account as set up on the device) and its vehicle.
        Account device = new Account("device@example.com", app.getString(R.string.account_type));
        AccountManager accounts = AccountManager.get(app);
        accounts.addAccountExplicitly(device, "secret", null);
        accounts.setUserData(device, AccountHelper.keys.getUserIdKey(), "1");
        accounts.setUserData(device, AccountHelper.keys.getAccountIdKey(), "1");
        accounts.setUserData(device, AccountHelper.keys.getUnidentifiedDriverKey(), "true");
        VtApplication.Companion.getAppState(app).initPrimarySession();
        VtApplication.Companion.getAppState(app).addSession("device@example.com");
        Asset truck = new Asset();
        truck.setName2("Truck 7");
        truck.setAssetType(AssetType.Vehicle);
        truck.setUpdatedMillis(70L);
        truck.setEldDevice2("Xirgo XT6360");
        truck.setVisibilitySetIds2(new long[] {1L});
        truck.setAssetGroup(new AssetGroup());
        long truckId = ContentUris.parseId(VtApplication.Companion.getAppComponent().getAssetProvider().insert2(truck));
        VtApplication.Companion.getAppComponent().getPreferencesStore().setVehicleAssetId(truckId);
        AccountProperty registration = new AccountProperty();
        registration.setName("hos.eld.registration.id.xirgo");
        registration.setValue("XG42");
        new AccountPropertyAdapter(app).insert2(registration);
        // The adapter is connected and has reported its firmware.
        VbusData bus = new VbusData();
        bus.setFirmwareVersion("3.1.7");
        EventBus.getDefault().postSticky(new VbusDataEvent(bus));
        EventBus.getDefault().postSticky(new ConnectionStatusEvent(ConnectionStatus.CONNECTED));

        Activity screen = Robolectric.buildActivity(DriverLogsCardActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Shadows.shadowOf(screen).clickMenuItem(R.id.vbus_connection_indicator);
        ShadowLooper.idleMainLooper();

        DialogFragment info = (DialogFragment) screen.getFragmentManager().findFragmentByTag("ConnectedVbusDeviceInfoDialog");
        assertNotNull(info);
        Dialog dialog = info.getDialog();
        assertEquals("Xirgo XT6360", ((TextView) dialog.findViewById(R.id.vbusTypeConnected)).getText().toString());
        assertEquals("XG42", ((TextView) dialog.findViewById(R.id.vbusDeviceConnected)).getText().toString());
        assertEquals("3.1.7", ((TextView) dialog.findViewById(R.id.vbusFirmwareVersionTv)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.vbusFirmwareVersionLL).getVisibility());

        // Disconnect asks first, then stops the vehicle-bus service and closes the details.
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment confirm = (DialogFragment) screen.getFragmentManager().findFragmentByTag("DisconnectConfirmationDialog");
        ((AlertDialog) confirm.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(null, screen.getFragmentManager().findFragmentByTag("ConnectedVbusDeviceInfoDialog"));
    }
}
