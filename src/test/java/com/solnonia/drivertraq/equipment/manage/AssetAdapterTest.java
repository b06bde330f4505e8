/*
 * Tests the two equipment-list adapters against assets built as dynamic proxies, with a bare
 * Activity as context. AssetAdapter filters on typed text, including after its backing list grows
 * and the filter is rerun. EquipmentListAdapter shows or hides each row's delete button by a
 * constructor flag and passes the row's asset to its listener.
 */
package com.solnonia.drivertraq.equipment.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.solnonia.hvat.MainLooper;
import com.solnonia.model.IAsset;
import com.solnonia.model.impl.AssetType;
import com.solnonia.vtlib.R;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The equipment lists of the switch-equipment dialog and of the manage-equipment screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetAdapterTest {

    /**
     * Builds an IAsset that answers only its description, the Vehicle type, a created time equal
     * to the name's hash code, and the Object methods. Any other call throws, so a test fails at
     * once if an adapter uses another getter. Equality is by identity, so two assets with the same
     * name are not equal.
     */
    private static IAsset asset(String name) {
        return (IAsset) Proxy.newProxyInstance(IAsset.class.getClassLoader(), new Class<?>[]{IAsset.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getDescription": return name;
                        case "getAssetType": return AssetType.Vehicle;
                        case "getCreatedMillis": return (long) name.hashCode();
                        case "equals": return proxy == args[0];
                        case "hashCode": return System.identityHashCode(proxy);
                        case "toString": return name;
                        default: throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    /** Lets the filter's worker thread finish and its result reach the main thread. */

    @Test
    public void typedTextNarrowsTheSuggestionsAndAReloadIsFilteredAgain() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<IAsset> assets = new ArrayList<>(Arrays.asList(asset("TRK1"), asset("trk22"), asset("VAN3")));
        AssetAdapter adapter = new AssetAdapter(activity, R.layout.switchtruck_spinner_item, assets);

        // "Trk" matches TRK1 and trk22 but not VAN3, so the match ignores case. The list order is
        // kept, with TRK1 first.
        adapter.getFilter().filter("Trk");
        // The filter works on a worker thread and publishes on the main thread, so the count is
        // read only after settling.
        MainLooper.settle(500);
        assertEquals(2, adapter.getCount());
        assertEquals("trk22", ((TextView) adapter.getView(1, null, new FrameLayout(activity))).getText().toString());
        // Converting a result to a string gives its description.
        assertEquals("TRK1", adapter.getFilter().convertResultToString(adapter.getItem(0)).toString());

        // The callers fill the same list in place when the assets are (re)loaded.
        assets.add(asset("TRK5"));
        // The last constraint is applied again to the grown list: "Trk" now matches three of the
        // four assets.
        adapter.refreshFilter();
        MainLooper.settle(500);
        assertEquals(3, adapter.getCount());

        // An empty constraint lists all four assets.
        adapter.getFilter().filter("");
        MainLooper.settle(500);
        assertEquals(4, adapter.getCount());
    }

    @Test
    public void deleteButtonShowsOnlyWhenTheUserSettingAllowsIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<IAsset> assets = Arrays.asList(asset("TRK1"), asset("VAN3"));

        // The second argument false hides the delete button. The row is built with no view to
        // reuse.
        View hidden = new EquipmentListAdapter(activity, false, assets).getView(0, null, new FrameLayout(activity));
        assertEquals(View.GONE, hidden.findViewById(R.id.deleteEquipmentBtn).getVisibility());

        EquipmentListAdapter shown = new EquipmentListAdapter(activity, true, assets);
        assertEquals(2, shown.getCount());
        // getEquipment returns the same object that is in the list.
        assertSame(assets.get(1), shown.getEquipment(1));
        assertEquals(View.VISIBLE, shown.getView(0, null, new FrameLayout(activity)).findViewById(R.id.deleteEquipmentBtn).getVisibility());
    }

    @Test
    public void deleteButtonHandsThatRowsEquipmentToTheScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<IAsset> assets = Arrays.asList(asset("TRK1"), asset("VAN3"));
        EquipmentListAdapter adapter = new EquipmentListAdapter(activity, true, assets);
        List<IAsset> deleted = new ArrayList<>();
        // Only deleteEquipment records calls; selecting a row does nothing here.
        adapter.setListener(new EquipmentListAdapter.Listener() {
            @Override
            public void selectEquipment(IAsset equipment) {
            }

            @Override
            public void deleteEquipment(IAsset equipment) {
                deleted.add(equipment);
            }
        });

        View row = adapter.getView(1, null, new FrameLayout(activity));
        assertEquals("VAN3", ((TextView) row.findViewById(R.id.equipmentNameTv)).getText().toString());
        ((ImageButton) row.findViewById(R.id.deleteEquipmentBtn)).performClick();

        // Row 1's delete click reports that row's asset, exactly once.
        assertEquals(Arrays.asList(assets.get(1)), deleted);
    }
}
