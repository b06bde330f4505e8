/*
 * A full-screen warning that counts down to the driver's next hours-of-service violation. It
 * refreshes every second through a Handler and dims the screen after 15 seconds without a touch.
 * It closes when the continue button is pressed or when a local broadcast carrying the Companion's
 * finish action arrives. The off-road and toll-road checkboxes mirror user preferences. A click on
 * either is undone and replaced by a confirmation dialog, whose positive button fires the matching
 * road event and flips the stored flag. The checked-change listeners keep the two boxes from both
 * being active. onDestroy removes every pending runnable and unregisters the receiver.
 */
package com.solnonia.drivertraq.lock_screen;

import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.solnonia.format.TimeUtils;
import com.solnonia.drivertraq.dialogs.ChooseDriverDialog;
import com.solnonia.model.IDriverViolation;
import com.solnonia.model.impl.DrivingRuleType;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.dialogs.ErrorDialog;
import com.solnonia.vtlib.events.VbusDataEvent;
import com.solnonia.vtlib.event2.OffRoad;
import com.solnonia.vtlib.event2.OnRoad;
import com.solnonia.vtlib.event2.TollRoadEnd;
import com.solnonia.vtlib.event2.TollRoadStart;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.services.service_vbus.EldDeviceType2;
import com.solnonia.vtlib.util.BaseVtActivity;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public final class LockScreenWarningActivity extends BaseVtActivity implements View.OnClickListener {

   /**
    * Assigned in the constructor. It is first posted in onCreate and reposted with a fresh
    * 15-second delay on every unhandled touch.
    */
   private final Runnable brightnessResetAction;

   /**
    * Created in onCreate. The countdown and dimming runnables are both posted on it, and onDestroy
    * clears them all at once.
    */
   private Handler handler;
   private AppPreferences devicePrefs;
   /**
    * Holds the value of isOffRoad(). showOnRoadConfirmation and the off-road checkbox both read
    * it.
    */
   private boolean offRoad;
   /**
    * Holds the value of isTollRoad(). showTollRoadConfirmation reads it, and while it is true the
    * off-road checkbox is disabled.
    */
   private boolean tollRoad;
   private TextView timerTitle;
   private TextView timerTimeLeft;
   private TextView timerMessage;
   private CheckBox offRoadCheckBox;
   private CheckBox tollRoadCheckBox;
   /**
    * Registered in onCreate with LocalBroadcastManager for the action "finish_lock_screen" and
    * unregistered in onDestroy.
    */
   private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
      public void onReceive(Context context, Intent intent) {
         LockScreenWarningActivity.this.finish();
      }
   };
   /**
    * Prints only the seconds field, with at least two digits and an "s" suffix. printZeroAlways
    * makes zero print as "00s". For example, 7 seconds prints "07s". It is used only when the
    * remaining time is under a minute.
    */
   private final PeriodFormatter periodFormatter = (new PeriodFormatterBuilder())
           .printZeroAlways()
           .minimumPrintedDigits(2)
           .appendSeconds()
           .appendSuffix("s")
           .toFormatter();
   // Refreshes the countdown and reschedules itself
   private final Runnable timerUpdater = new Runnable() {
      public final void run() {
         LockScreenWarningActivity.this.updateViolationDisplay();
         // Reposts itself every timerInterval (1 second), so the countdown keeps ticking until
         // onDestroy removes the callbacks.
         LockScreenWarningActivity.this.handler.postDelayed(this,
                 LockScreenWarningActivity.this.timerInterval.getMillis());
      }
   };
   private final String logTag = LockScreenWarningActivity.class.getSimpleName();
   private final Duration screenBrightnessTimeout;
   private final Duration timerInterval;
   private final DrivingRuleTitleMap drivingRuleTitles;
   /**
    * Read through Companion.getFinishAction, both for this activity's receiver filter and by
    * senders that want to close the screen.
    */
   private static String finishAction;
   public static final Companion Companion;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Must be set before applyTheme, which reads night mode and theme ids from it.
      this.devicePrefs = getAppComponent().getDevicePrefs();
      this.offRoad = this.getUserPreferenceUtil().isOffRoad();
      this.tollRoad = this.getUserPreferenceUtil().isTollRoad();
      // The theme and the no-title feature must be applied before setContentView. Android rejects
      // requestWindowFeature after the content is set, and the theme only affects views inflated
      // afterwards.
      this.applyTheme();
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      getWindow().setFlags(
              WindowManager.LayoutParams.FLAG_FULLSCREEN,
              WindowManager.LayoutParams.FLAG_FULLSCREEN);
      setContentView(R.layout.dialog_lock_screen);
      android.support.v7.app.ActionBar actionBar = getSupportActionBar();

      if (actionBar != null) {
         actionBar.hide();
      }

      Button btnContinue = (Button)findViewById(R.id.positive);
      Button btnMagellanAppLaunch = (Button)findViewById(R.id.negative);
      Button btnSelectCodriver = (Button)findViewById(R.id.neutral);
      btnContinue.setOnClickListener(this);
      btnMagellanAppLaunch.setOnClickListener(this);
      btnSelectCodriver.setOnClickListener(this);
      this.timerTitle = (TextView)this.findViewById(R.id.warningTitle);
      this.timerTimeLeft = (TextView)this.findViewById(R.id.warningTimeLeft);
      this.timerMessage = (TextView)this.findViewById(R.id.warningMessage);
      this.offRoadCheckBox = (CheckBox)this.findViewById(R.id.cbOffRoad);
      this.tollRoadCheckBox = (CheckBox)this.findViewById(R.id.cbTollRoad);
      this.handler = new Handler();
      // A sticky VbusDataEvent must already have been posted before this activity starts. Its
      // device name decides whether the continue button is shown.
      VbusDataEvent vbusDataEvent = EventBus.getDefault().getStickyEvent(VbusDataEvent.class);
      VbusData vbusData = vbusDataEvent.getVbusData();

      // The continue button is only offered when the device settings allow it or on the simulator
      // (the record names its device by the type label, as VtActivity checks for the simulator)
      if (this.devicePrefs.isLockScreenDismissible()
              || (vbusData.getDeviceName() == null
                      ? EldDeviceType2.Simulator.getLabel() == null
                      : vbusData.getDeviceName().equals(EldDeviceType2.Simulator.getLabel()))) {
         // A null device name matches the simulator only when the simulator label is null as
         // well.
         btnContinue.setVisibility(View.VISIBLE);
      } else {
         btnContinue.setVisibility(View.GONE);
      }

      // The Magellan launch button appears only when the build's resource flag enables fleet
      // navigation.
      boolean supportMagellanFleetNavigation = this.getResources().getBoolean(R.bool.support_magellan_fleet_navigation);
      if (supportMagellanFleetNavigation) {
         btnMagellanAppLaunch.setText(this.getString(R.string.magellan_fleet_btn));
         btnMagellanAppLaunch.setVisibility(View.VISIBLE);
      } else {
         btnMagellanAppLaunch.setVisibility(View.GONE);
      }

      // The co-driver button is shown only when more than one user session is active.
      if (this.getAppState().getUserSessions().size() > 1) {
         btnSelectCodriver.setText(this.getString(R.string.lsw_access_codriver_logs_button_text));
         btnSelectCodriver.setVisibility(View.VISIBLE);
      } else {
         btnSelectCodriver.setVisibility(View.GONE);
      }

      // Draws the countdown once right away, so the screen is not empty during the first second.
      // Both timers are then started.
      this.updateViolationDisplay();
      this.handler.postDelayed(this.timerUpdater, this.timerInterval.getMillis());
      this.handler.postDelayed(this.brightnessResetAction, this.screenBrightnessTimeout.getMillis());
      LocalBroadcastManager.getInstance(this).registerReceiver(this.finishReceiver,
              new IntentFilter(Companion.getFinishAction()));

      // The initial states are set before the checked-change listeners exist, so those listeners
      // do not fire here. That is why each box's enabled state is set explicitly from the other
      // flag.
      this.offRoadCheckBox.setChecked(this.offRoad);
      this.offRoadCheckBox.setEnabled(!this.tollRoad);
      this.offRoadCheckBox.setOnClickListener(new View.OnClickListener() {
         public final void onClick(View it) {
            // Undo the click's toggle until the change is confirmed
            CheckBox checkBox = LockScreenWarningActivity.this.offRoadCheckBox;
            // CompoundButton toggles itself before calling the click listener, so setting the
            // opposite state here puts the box back as it was. The dialog's positive callback sets
            // the real state.
            checkBox.setChecked(!checkBox.isChecked());
            LockScreenWarningActivity.this.showOnRoadConfirmation();
         }
      });

      this.tollRoadCheckBox.setChecked(this.tollRoad);
      this.tollRoadCheckBox.setEnabled(!this.offRoad);
      this.tollRoadCheckBox.setOnClickListener(new View.OnClickListener() {
         public final void onClick(View it) {
            // Undo the click's toggle until the change is confirmed
            CheckBox checkBox = LockScreenWarningActivity.this.tollRoadCheckBox;
            checkBox.setChecked(!checkBox.isChecked());
            LockScreenWarningActivity.this.showTollRoadConfirmation();
         }
      });

      // These listeners run on every setChecked, including the undo in the click handlers and the
      // update after a confirmation. Checking toll road disables the off-road box and the reverse,
      // so at most one box is ever enabled while checked.
      this.tollRoadCheckBox
              .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                 public final void onCheckedChanged(CompoundButton buttonView, boolean isRoadCheckBoxChecked) {
                    LockScreenWarningActivity.this.offRoadCheckBox.setEnabled(!isRoadCheckBoxChecked);
                 }
              });

      this.offRoadCheckBox
              .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                 public final void onCheckedChanged(CompoundButton buttonView, boolean isRoadCheckBoxChecked) {
                    LockScreenWarningActivity.this.tollRoadCheckBox.setEnabled(!isRoadCheckBoxChecked);
                 }
              });
   }

   /**
    * The event and preference change happen only on the positive button; the other buttons leave
    * both state and checkbox as they were. The labels follow the current flag: when offRoad is
    * true, the dialog offers going back on road.
    */
   private final void showOnRoadConfirmation() {
      String positiveButtonText;
      if (this.offRoad) {
         positiveButtonText = this.getString(R.string.on_road);
      } else {
         positiveButtonText = this.getString(R.string.scd_off_road);
      }

      String message;
      if (this.offRoad) {
         message = this.getString(R.string.on_road_confirmation_message);
      } else {
         message = this.getString(R.string.off_road_confirmation_message);
      }

      String negativeButtonText = null;
      ConfirmDialog confirmDialog = ConfirmDialog.newInstance(positiveButtonText, message,
              positiveButtonText, negativeButtonText, null);
      confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {
         public void onPositiveClicked(DialogFragment dialog) {
            // Each road event gets the current sticky VbusData snapshot and the present time.
            VbusDataEvent vbusDataEvent = EventBus.getDefault().getStickyEvent(VbusDataEvent.class);
            VbusData vbusData = vbusDataEvent.getVbusData();
            if (LockScreenWarningActivity.this.offRoad) {
               IUserSession userSession = LockScreenWarningActivity.this.getUserSession();
               DateTime now = DateTime.now();
               (new OnRoad(userSession, vbusData, now)).execute();
            } else {
               IUserSession userSession = LockScreenWarningActivity.this.getUserSession();
               DateTime now = DateTime.now();
               (new OffRoad(userSession, vbusData, now)).execute();
            }

            // The preference is flipped and then read back, so the field and the checkbox follow
            // the stored value. setChecked then triggers the listener that enables or disables the
            // toll-road box.
            LockScreenWarningActivity.this.getUserPreferenceUtil()
                    .setOffRoad(!LockScreenWarningActivity.this.offRoad);
            LockScreenWarningActivity.this.offRoad = LockScreenWarningActivity.this
                    .getUserPreferenceUtil().isOffRoad();
            LockScreenWarningActivity.this.offRoadCheckBox.setChecked(LockScreenWarningActivity.this.offRoad);
         }

         public void onNeutralClicked(DialogFragment dialog) {
         }

         public void onNegativeClicked(DialogFragment dialog) {
         }
      });
      confirmDialog.show(this.getFragmentManager(), "OffOnRoadConfirmation");
   }

   private final void showTollRoadConfirmation() {
      // The title and positive label are always the toll-road text. Only the message changes
      // between starting and ending a toll road.
      String positiveButtonText = this.getString(R.string.toll_road);
      String message;
      if (this.tollRoad) {
         message = this.getString(R.string.end_toll_road_confirmation_message);
      } else {
         message = this.getString(R.string.start_toll_road_confirmation_message);
      }

      String negativeButtonText = null;
      ConfirmDialog confirmDialog = ConfirmDialog.newInstance(positiveButtonText, message,
              positiveButtonText, negativeButtonText, null);
      confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {
         public void onPositiveClicked(DialogFragment dialog) {
            VbusDataEvent vbusDataEvent = EventBus.getDefault().getStickyEvent(VbusDataEvent.class);
            VbusData vbusData = vbusDataEvent.getVbusData();
            if (LockScreenWarningActivity.this.tollRoad) {
               IUserSession userSession = LockScreenWarningActivity.this.getUserSession();
               DateTime now = DateTime.now();
               (new TollRoadEnd(userSession, vbusData, now)).execute();
            } else {
               IUserSession userSession = LockScreenWarningActivity.this.getUserSession();
               DateTime now = DateTime.now();
               (new TollRoadStart(userSession, vbusData, now)).execute();
            }

            // Same pattern as off-road: flip the stored flag, reread it, and update the box. That
            // update also re-enables or disables the off-road box through its listener.
            LockScreenWarningActivity.this.getUserPreferenceUtil()
                    .setTollRoad(!LockScreenWarningActivity.this.tollRoad);
            LockScreenWarningActivity.this.tollRoad = LockScreenWarningActivity.this
                    .getUserPreferenceUtil().isTollRoad();
            LockScreenWarningActivity.this.tollRoadCheckBox.setChecked(LockScreenWarningActivity.this.tollRoad);
         }

         public void onNeutralClicked(DialogFragment dialog) {
         }

         public void onNegativeClicked(DialogFragment dialog) {
         }
      });
      confirmDialog.show(this.getFragmentManager(), "TollRoadConfirmation");
   }

   private final void applyTheme() {
      // With auto night mode off, the app is forced to the day theme; otherwise day or night
      // switches automatically.
      if (!this.devicePrefs.isAutoNightMode()) {
         AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
      } else {
         AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO);
      }

      int themeResId = this.devicePrefs.getThemeResId();
      int styleResId = this.devicePrefs.getStyleOverlayResId();
      this.setTheme(themeResId);
      // The style overlay is applied with force set to true, so its attributes replace those
      // already set by the base theme.
      this.getTheme().applyStyle(styleResId, true);
   }

   private final void updateViolationDisplay() {
      // The next violation comes from the latest HOS result of the current session's algorithm. A
      // null result means nothing is upcoming and is handled in the else branch.
      IDriverViolation violation = this.getUserSession().getHosAlgorithm().getLastHos().getNextViolation();
      if (violation != null) {
         DateTime whenViolationOccur = violation.getOccurredAt();
         DrivingRuleType drivingRuleType = violation.getRuleType();
         // Every rule type a violation can carry has to be a key in drivingRuleTitles. For any
         // other type, get returns null and intValue would throw.
         int titleResId = ((Number)this.drivingRuleTitles.get(drivingRuleType)).intValue();
         this.timerTitle.setText(this.getString(titleResId));
         Duration timeToViolation;
         // A violation time already in the past shows zero instead of a negative duration.
         if (whenViolationOccur.isBeforeNow()) {
            timeToViolation = Duration.ZERO;
         } else {
            timeToViolation = new Duration(DateTime.now(), whenViolationOccur);
         }

         // Under a minute the seconds are shown, otherwise hours and minutes
         if (timeToViolation.isLongerThan(Duration.ZERO)
                 && timeToViolation.isShorterThan(Duration.standardMinutes(1L))) {
            this.timerTimeLeft.setText(this.periodFormatter.print(timeToViolation.toPeriod()));
         } else {
            this.timerTimeLeft.setText(TimeUtils.instance.formatHoursMinutesSeconds(
                    timeToViolation, false));
         }

         this.timerMessage.setText(this.getString(R.string.lsw_default_warning_msg));
      } else {
         // With no upcoming violation, the countdown shows zero, the title is blank and a
         // no-violation message replaces the warning.
         this.timerTimeLeft.setText(TimeUtils.instance.formatHoursMinutesSeconds(
                 Duration.ZERO, false));
         this.timerTitle.setText("");
         this.timerMessage.setText(this.getString(R.string.lsw_no_upcoming_violation_msg));
      }
   }

   protected void onDestroy() {
      super.onDestroy();
      // Passing a null token removes every callback and message on the handler, which stops both
      // the one-second refresh and the pending dimming.
      this.handler.removeCallbacksAndMessages(null);
      LocalBroadcastManager.getInstance(this).unregisterReceiver(this.finishReceiver);
   }

   /**
    * The three dialog buttons share this listener and are told apart by view id.
    */
   public void onClick(View view) {
      int viewId = view.getId();
      if (viewId == R.id.positive) {
         this.finish();
      } else if (viewId == R.id.negative) {
         try {
            String magellanAppUrl = this.getString(R.string.magellan_startup_activity);
            // The resource string is used as the intent action, and the launch uses a new task.
            // When no activity handles that action, the user sees an error dialog and the
            // exception is logged.
            Intent magellanAppIntent = new Intent(magellanAppUrl);
            magellanAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(magellanAppIntent);
         } catch (ActivityNotFoundException exception) {
            ErrorDialog.newInstance(this.getString(R.string.magellan_error_message))
                    .show(this.getFragmentManager(), "ActivityNotFoundError");
            Log.e(this.logTag, exception.getLocalizedMessage());
         }
      } else if (viewId == R.id.neutral) {
         ChooseDriverDialog.newInstance(true).show(this.getFragmentManager(), "SwitchDriver");
      }
   }

   public void onBackPressed() {
      // Back is disabled on the lock screen
   }

   /**
    * Activity.onTouchEvent receives only touches that no view consumed, so presses on the buttons
    * or checkboxes do not restart the dimming timer. The super result is returned unchanged.
    */
   public boolean onTouchEvent(MotionEvent event) {
      // Restore the default brightness and dim again after the timeout
      this.setScreenBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
      this.handler.removeCallbacks(this.brightnessResetAction);
      this.handler.postDelayed(this.brightnessResetAction, this.screenBrightnessTimeout.getMillis());
      return super.onTouchEvent(event);
   }

   /**
    * A value of 0.1 dims the window and BRIGHTNESS_OVERRIDE_NONE returns to the system brightness.
    * The changed attributes take effect only once they are passed back to setAttributes.
    */
   private final void setScreenBrightness(float screenBrightness) {
      Window window = this.getWindow();
      WindowManager.LayoutParams attributes = window.getAttributes();
      attributes.screenBrightness = screenBrightness;
      window = this.getWindow();
      window.setAttributes(attributes);
   }

   /**
    * Runs before onCreate, so the timer durations, the dimming action and the title map already
    * exist when onCreate posts and reads them.
    */
   public LockScreenWarningActivity() {
      // Dims the screen after a period without touches
      this.brightnessResetAction = new Runnable() {
         public void run() {
            LockScreenWarningActivity.this.setScreenBrightness(0.1F);
         }
      };
      this.screenBrightnessTimeout = Duration.standardSeconds(15L);
      this.timerInterval = Duration.standardSeconds(1L);
      this.drivingRuleTitles = new DrivingRuleTitleMap();
   }

   static {
      finishAction = "finish_lock_screen";
      Companion = new Companion();
      finishAction = "finish_lock_screen";
   }

   /**
    * Gives static access to the finish action string. Any component in the process can close this
    * screen by sending a local broadcast with that action.
    */
   public static final class Companion {
      public final String getFinishAction() {
         return LockScreenWarningActivity.finishAction;
      }

      private Companion() {
      }
   }
}
