package com.solnonia.vtlib.form.perform;

import android.os.Bundle;
import android.view.MenuItem;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.util.VtActivity;

/**
 * An activity hosting the DVIR finish screen. This activity is only
 * started on single-pane layouts. On multi-pane layouts the finish
 * screen is shown side-by-side with the area list in a
 * {@link PerformDvirActivity}.
 * <p/>
 * This activity is mostly just a 'shell' activity containing nothing
 * more than a {@link DvirFinishFragment}.
 */
public class DvirPointFinishActivity extends VtActivity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.insp_items_activity);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Add the fragment only on first creation. After a restore the fragment manager re-creates
        // it, and adding again would stack a second copy.
        if (savedInstanceState == null) {
            // 0 is used when the intent carries no dvirId extra.
            long dvirId = getIntent().getLongExtra("dvirId", 0L);
            // false tells the finish screen it is in the single-pane layout.
            DvirFinishFragment fragment = DvirFinishFragment.newInstance(dvirId, false);

            getFragmentManager().beginTransaction().add(R.id.item_detail_fragment, fragment).commit();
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
