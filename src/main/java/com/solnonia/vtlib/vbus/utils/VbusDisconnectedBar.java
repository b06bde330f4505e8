/*
 * Shows a "vehicle bus disconnected" bar above a container's content. The constructor inflates the
 * bar, wires its connect button to an optional listener and its close button to hide, then, on the
 * parent's message queue, wraps the parent's first child in a vertical LinearLayout with the bar
 * above it. show and hide only toggle the bar's visibility.
 */
package com.solnonia.vtlib.vbus.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.solnonia.vtlib.R;

public class VbusDisconnectedBar
{
    public interface ConnectListener
    {
        void onConnect();
    }
    private final ViewGroup parent;

    private final View bar;

    private ConnectListener simulator;

    public VbusDisconnectedBar(ViewGroup parent)
    {
        this.parent = parent;
        // Inflated without attaching; insertBar attaches it later.
        bar = LayoutInflater.from(parent.getContext()).inflate(R.layout.vbus_disconnected_notification_bar, parent, false);
        bar.findViewById(R.id.connectBtn).setOnClickListener(v -> {
            // Taps made before setSimulator is called do nothing.
            if (simulator != null) {
                simulator.onConnect();
            }
        });
        bar.findViewById(R.id.closeBtn).setOnClickListener(v -> hide());
        insertBar();
    }

    public void setSimulator(ConnectListener simulator)
    {
        this.simulator = simulator;
    }

    private void insertBar()
    {
        // Deferred through post so children the parent receives after construction are already in
        // place.
        parent.post(()-> {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            LinearLayout linearLayout = new LinearLayout(parent.getContext());
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setLayoutParams(params);
            // With an empty parent the bar is never added, and show or hide have no visible
            // effect.
            if (parent.getChildCount() > 0) {
                // Throws ClassCastException if the first child is not a ViewGroup.
                ViewGroup pluginView = (ViewGroup) parent.getChildAt(0);
                parent.removeViewAt(0);
                linearLayout.addView(bar, 0);
                linearLayout.addView(pluginView, 1);
                parent.addView(linearLayout, 0);
            }
        });
    }

    public void show()
    {
        bar.setVisibility(View.VISIBLE);
    }

    public void hide()
    {
        // GONE also gives up the bar's space, so the content below moves up.
        bar.setVisibility(View.GONE);
    }

}
