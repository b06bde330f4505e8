/*
 * Asks whether to connect to one vehicle, whose description fills the message, and reports
 * connect, cancel or manual connection. Each choice goes to the listener set through setListener
 * or, failing that, to the host activity if it implements the interface. The permissions helper
 * comes from a Dagger component built in injectComponent. Manual connection is refused with an
 * error dialog for users who are not fleet or asset admins. The vehicle is read from the arguments
 * in onAttach, before onCreateDialog uses it.
 */
package com.solnonia.vtlib.dialogs.device;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.solnonia.drivertraq.dialogs.SessionDialogFragment;
import com.solnonia.model.IAsset;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.di.AppComponent;
import com.solnonia.vtlib.di.DaggerSyncComponent;
import com.solnonia.vtlib.dialogs.ActionDialog;
import com.solnonia.vtlib.util.UserPermissions;

public class ConnectVehicleDialogFragment extends SessionDialogFragment implements android.content.DialogInterface.OnClickListener {
   private ConnectVehicleDialogFragment.ConnectVehicleListener listener;
   /**
    * Package-private, and ConnectionManagerBinder in the same package assigns it directly. It must
    * be set before the neutral button is handled.
    */
   UserPermissions connectionManager;
   private IAsset vehicle;

   public static ConnectVehicleDialogFragment newInstance(IAsset vehicle) {
      ConnectVehicleDialogFragment fragment = new ConnectVehicleDialogFragment();
      Bundle args = new Bundle();
      args.putSerializable("SELECTED_VEHICLE", vehicle);
      // Retaining the instance keeps the listener set through setListener across configuration
      // changes.
      fragment.setRetainInstance(true);
      fragment.setArguments(args);
      return fragment;
   }

   public void setListener(ConnectVehicleDialogFragment.ConnectVehicleListener listener) {
      this.listener = listener;
   }

   @Override
   protected void injectComponent(AppComponent appComponent) {
      // The component is built with this fragment as its module and then fills this fragment's
      // injected fields.
      DaggerSyncComponent.builder().appComponent(appComponent).module(this).build().inject(this);
   }

   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);
      // onCreateDialog reads the description from this value, so the arguments must hold a
      // non-null vehicle.
      this.vehicle = (IAsset)this.getArguments().getSerializable("SELECTED_VEHICLE");
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      AlertDialog.Builder adb = new AlertDialog.Builder(this.getActivity());
      String message = String.format(this.getString(R.string.connect_to_vehicle_format), this.vehicle.getDescription());
      adb.setTitle(this.getString(R.string.connect_to_vehicle)).setMessage(message).setPositiveButton(this.getString(R.string.connect), this).setNegativeButton(this.getString(R.string.cancel), this).setNeutralButton(this.getString(R.string.manual_connection), this);
      return adb.create();
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      Activity activity = this.getActivity();
      switch(which) {
      case DialogInterface.BUTTON_NEUTRAL:
         // Manual connection is only allowed for users with the required permission.
         if(!this.connectionManager.isFleetOrAssetAdmin(this.getUserServerId())) {
            // The error dialog is shown through this fragment's manager. The return skips both the
            // listener and the cancel call below.
            ActionDialog.newInstance(this.getAppContext().getString(R.string.manual_connection_error_title), this.getAppContext().getString(R.string.manual_connection_error), null, null).show(this.getFragmentManager(), "ErrorDialog");
            return;
         }

         if(this.listener != null) {
            this.listener.onManualConnection(this);
         } else if(this.getActivity() instanceof ConnectVehicleDialogFragment.ConnectVehicleListener) {
            ((ConnectVehicleDialogFragment.ConnectVehicleListener)activity).onManualConnection(this);
         }
         break;
      case DialogInterface.BUTTON_NEGATIVE:
         if(this.listener != null) {
            this.listener.onCancel(this);
         } else if(activity instanceof ConnectVehicleDialogFragment.ConnectVehicleListener) {
            ((ConnectVehicleDialogFragment.ConnectVehicleListener)activity).onCancel(this);
         }
         break;
      case DialogInterface.BUTTON_POSITIVE:
         if(this.listener != null) {
            this.listener.onConnect(this);
         } else if(activity instanceof ConnectVehicleDialogFragment.ConnectVehicleListener) {
            ((ConnectVehicleDialogFragment.ConnectVehicleListener)activity).onConnect(this);
         }
      }

      // Every other path ends here, cancelling the dialog after the listener has been told.
      dialog.cancel();
   }

   @Override
   public void onDestroyView() {
      // Clearing the dismiss message keeps the dialog's teardown during a configuration change
      // from dismissing this retained fragment.
      if(this.getDialog() != null && this.getRetainInstance()) {
         this.getDialog().setDismissMessage(null);
      }

      super.onDestroyView();
   }

   public interface ConnectVehicleListener {
      void onConnect(DialogFragment dialog);

      void onCancel(DialogFragment dialog);

      void onManualConnection(DialogFragment dialog);
   }
}
