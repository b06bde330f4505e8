/*
 * Hosts the area list and, on wide layouts, a detail pane beside it. The area fragment reports
 * selections through onAreaSelected. With a detail pane, the pane is swapped for the points or
 * finish fragment. Without one, only the finish area leads anywhere, by starting
 * DvirPointFinishActivity and handling its result in onActivityResult. The report cache is cleared
 * when this activity is destroyed.
 */
package com.solnonia.vtlib.form.perform;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.model.impl.DvirArea;
import com.solnonia.vtlib.util.BaseFragment;
import com.solnonia.vtlib.util.VtActivity;

public class PerformDvirActivity extends VtActivity implements DvirAreaListFragment.AreaSelectListener {

    private long dvirId;
    private boolean multiPane = false;
    private DvirAreaListFragment areaListFragment;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.perform_dvir_activity);

        dvirId = getIntent().getLongExtra("dvirId", 0L);

        // After re-creation the fragment manager may already hold the fragment, so a new one is
        // made only when none is found.
        areaListFragment = (DvirAreaListFragment) getFragmentManager().findFragmentById(R.id.dvirFormAreaListFragment);

        if (findViewById(R.id.insp_item_list) != null) {
            // The layout has a detail pane next to the area list.
            multiPane = true;
        }

        if (areaListFragment == null) {
            areaListFragment = DvirAreaListFragment.newInstance(dvirId, multiPane);
            getFragmentManager().beginTransaction().add(R.id.dvirFormAreaListFragment, areaListFragment).commit();
        }

        // Set on every create because the fragment does not keep its listener across re-creation.
        areaListFragment.setAreaSelectListener(this);
    }

    @Override public void onAreaSelected(DvirArea area) {
        if (multiPane) {
            BaseFragment fragment;

            if (area.equals(DvirPerformFragment.getFinishArea())) {
                fragment = DvirFinishFragment.newInstance(dvirId, multiPane);
            }
            else {
                // The points fragment gets the area's id, name and form id; the name also tags the
                // transaction.
                fragment = DvirPointsFragment.newInstance(dvirId, area.getId(), area.getName(), area.getDvirFormId());
            }

            // replace swaps out whatever the pane holds, so one detail fragment lives there at a
            // time.
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.insp_item_list, fragment, area.getName())
                    .commit();
        }
        else {
            // Let's go to the next activity
            if (area.equals(DvirPerformFragment.getFinishArea())) {
                // Request code 16 ties the result back to onActivityResult below.
                Intent intent = new Intent(this, DvirPointFinishActivity.class);
                intent.putExtra("dvirId", dvirId);
                startActivityForResult(intent, 16);
            }
        }
    }

    public void showArea(DvirArea area) {
        // Order matters: onAreaSelected fills the detail pane, then selectArea marks the row,
        // which on its own would not notify the listener.
        onAreaSelected(area);
        areaListFragment.selectArea(area);
    }

    @Override protected void onDestroy() {
        super.onDestroy();

        // The cache is cleared only here, when the activity goes away, not when child screens
        // finish.
        DvirCache.clearInstance();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 16:
                if (resultCode == RESULT_OK) {
                    // We finished the activity, so let's go back to the
                    // previous activity.
                    setResult(resultCode, data);
                    finish();
                }
                else if (resultCode == 101) {
                    // Select the area returned by the finish screen
                    long areaId = data.getLongExtra("dvirAreaId", 0L);
                    // The finish screen sends back an area id; the area is looked up in the cache
                    // and marked selected, and in single pane syncSelection expands it after the
                    // fragment resumes and reloads.
                    DvirArea area = DvirCache.getInstance(dvirId).getArea(areaId);

                    areaListFragment.selectArea(area);
                }
                break;
            default:
                break;
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
