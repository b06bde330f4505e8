/*
 * Provides a themed, dialog-style activity that subclasses fill with a message or a custom view
 * and up to three buttons. onCreate gathers the application component, session manager, device
 * preferences and foreground session, then builds a layout inflater from the device theme. It
 * inflates the dialog layout with that inflater and wires all three buttons to one click listener.
 * The listener works out which button was pressed and passes it to onButtonClicked, which finishes
 * the activity unless a subclass overrides it. Protected setters change button text and visibility
 * or the message text, or replace the message with a custom view.
 */
package com.solnonia.vtlib.util;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.di.AppComponent;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.IUserPreferenceUtil;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class DialogActivity extends AppCompatActivity {
   /**
    * Static holder whose getters mirror the message and title key getters.
    */
   public static final DialogActivity.Companion Companion = new DialogActivity.Companion((DefaultConstructorMarker)null);
   /**
    * Bundle key under which the changing-configurations mask is saved and read back on restore.
    */
   private final String orientationKey = "KEY_OLD_CONFIG_ORIENTATION";
   private TextView messageView;
   private Button positiveButton;
   private Button negativeButton;
   private Button neutralButton;
   private FrameLayout customPanel;
   private FrameLayout customFrame;
   private LayoutInflater dialogLayoutInflater;
   private AppComponent appComponent;
   private SessionManager appState;
   private IUserSession userSession;
   private AppPreferences devicePrefs;
   /**
    * Starts from POSITIVE and switches only when the view id matches the negative or neutral
    * button, so any other view wired to this listener is reported as positive.
    */
   private final View.OnClickListener clickListener = (View.OnClickListener)(new View.OnClickListener() {
      @Override
      public final void onClick(View v) {
         ButtonType which = ButtonType.POSITIVE;
         Intrinsics.checkExpressionValueIsNotNull(v, "v");
         if(v.getId() == DialogActivity.getNegativeButton(DialogActivity.this).getId()) {
            which = ButtonType.NEGATIVE;
         } else if(v.getId() == DialogActivity.getNeutralButton(DialogActivity.this).getId()) {
            which = ButtonType.NEUTRAL;
         }

         DialogActivity.this.onButtonClicked(v, which);
      }
   });
   /**
    * Both keys are public, static and not final, so any assignment to them changes what every
    * reader, including the Companion getters, sees afterwards.
    */
   public static String messageKey = "MESSAGE";
   public static String titleKey = "TITLE";

   /**
    * Static accessors that take the activity; the click listener uses them to read the button ids.
    * Like the other getters, they throw if called before onCreate has found the views.
    */
   public static final Button getNegativeButton(DialogActivity activity) {
      Button button = activity.negativeButton;
      if(button == null) {
         Intrinsics.throwUninitializedPropertyAccessException("negative");
      }

      return button;
   }

   public static final Button getNeutralButton(DialogActivity activity) {
      Button button = activity.neutralButton;
      if(button == null) {
         Intrinsics.throwUninitializedPropertyAccessException("neutral");
      }

      return button;
   }

   public static final String getMessageKey() {
      return messageKey;
   }

   public static final String getTitleKey() {
      return titleKey;
   }

   protected final AppComponent getAppComponent() {
      AppComponent component = this.appComponent;
      if(component == null) {
         Intrinsics.throwUninitializedPropertyAccessException("appComponent");
      }

      return component;
   }

   protected final AppPreferences getDevicePrefs() {
      AppPreferences prefs = this.devicePrefs;
      if(prefs == null) {
         Intrinsics.throwUninitializedPropertyAccessException("devicePrefs");
      }

      return prefs;
   }

   /**
    * Returns the theme-wrapped inflater built in onCreate; views inflated with it pick up the
    * device theme.
    */
   protected final LayoutInflater getDialogLayoutInflater() {
      LayoutInflater inflater = this.dialogLayoutInflater;
      if(inflater == null) {
         Intrinsics.throwUninitializedPropertyAccessException("dialogActivityLayoutInflater");
      }

      return inflater;
   }

   protected final IUserSession getUserSession() {
      IUserSession session = this.userSession;
      if(session == null) {
         Intrinsics.throwUninitializedPropertyAccessException("userSession");
      }

      return session;
   }

   protected final IHosAlgorithm getHosAlgorithm() {
      IUserSession session = this.userSession;
      if(session == null) {
         Intrinsics.throwUninitializedPropertyAccessException("userSession");
      }

      return session.getHosAlgorithm();
   }

   protected final IUserPreferenceUtil getUserPreferences() {
      IUserSession session = this.userSession;
      if(session == null) {
         Intrinsics.throwUninitializedPropertyAccessException("userSession");
      }

      return session.getUserPrefs();
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      // Window features must be requested before any content is set, so this runs first.
      this.requestWindowFeature(Window.FEATURE_NO_TITLE);
      super.onCreate(savedInstanceState);
      // A restored state carries the mask saved in onSaveInstanceState. After recreate is
      // requested, the rest of onCreate still runs for this instance.
      if(savedInstanceState != null) {
         int oldOrientation = savedInstanceState.getInt(this.orientationKey);
         // If the saved changing-configurations mask includes the orientation, the activity
         // recreates itself.
         if((oldOrientation & ActivityInfo.CONFIG_ORIENTATION) == ActivityInfo.CONFIG_ORIENTATION) {
            this.recreate();
         }
      }

      // Dependencies are pulled in a fixed order. The session manager and device preferences come
      // from the component, and the session comes from the session manager, so each step needs the
      // one before it.
      this.appComponent = VtApplication.Companion.getInstance().getAppComponent();
      AppComponent component = this.appComponent;
      if(component == null) {
         Intrinsics.throwUninitializedPropertyAccessException("appComponent");
      }

      SessionManager state = component.getApplicationState();
      Intrinsics.checkExpressionValueIsNotNull(state, "appComponent.applicationState");
      this.appState = state;
      component = this.appComponent;
      if(component == null) {
         Intrinsics.throwUninitializedPropertyAccessException("appComponent");
      }

      AppPreferences prefs = component.getDevicePrefs();
      Intrinsics.checkExpressionValueIsNotNull(prefs, "appComponent.devicePrefs");
      this.devicePrefs = prefs;
      state = this.appState;
      if(state == null) {
         Intrinsics.throwUninitializedPropertyAccessException("appState");
      }

      // With no foreground session, onCreate fails with a NullPointerException.
      IUserSession session = state.getForegroundSession();
      if(session == null) {
         Intrinsics.throwNpe();
      }

      this.userSession = session;
      // Needs devicePrefs, assigned above. It must run before setContentView because the inflater
      // it builds is the one that inflates the dialog layout.
      this.initThemedInflater();
      LayoutInflater inflater = this.dialogLayoutInflater;
      if(inflater == null) {
         Intrinsics.throwUninitializedPropertyAccessException("dialogActivityLayoutInflater");
      }

      // The layout is inflated without a parent, and the resulting view becomes the whole activity
      // content.
      this.setContentView(inflater.inflate(R.layout.dialog_activity_layout, null));
      // Every id looked up below must exist in dialog_activity_layout; a missing one makes
      // findViewById return null, and the not-null check then throws.
      View view = this.findViewById(R.id.message);
      Intrinsics.checkExpressionValueIsNotNull(view, "findViewById(R.id.message)");
      this.messageView = (TextView)view;
      view = this.findViewById(R.id.positive);
      Intrinsics.checkExpressionValueIsNotNull(view, "findViewById(R.id.positive)");
      this.positiveButton = (Button)view;
      view = this.findViewById(R.id.negative);
      Intrinsics.checkExpressionValueIsNotNull(view, "findViewById(R.id.negative)");
      this.negativeButton = (Button)view;
      view = this.findViewById(R.id.neutral);
      Intrinsics.checkExpressionValueIsNotNull(view, "findViewById(R.id.neutral)");
      this.neutralButton = (Button)view;
      view = this.findViewById(R.id.customPanel);
      Intrinsics.checkExpressionValueIsNotNull(view, "findViewById(R.id.customPanel)");
      this.customPanel = (FrameLayout)view;
      view = this.findViewById(R.id.custom);
      Intrinsics.checkExpressionValueIsNotNull(view, "findViewById(R.id.custom)");
      this.customFrame = (FrameLayout)view;
      Button button = this.positiveButton;
      if(button == null) {
         Intrinsics.throwUninitializedPropertyAccessException("positive");
      }

      // All three buttons share one listener, which works out from the view id which button fired.
      button.setOnClickListener(this.clickListener);
      button = this.negativeButton;
      if(button == null) {
         Intrinsics.throwUninitializedPropertyAccessException("negative");
      }

      button.setOnClickListener(this.clickListener);
      button = this.neutralButton;
      if(button == null) {
         Intrinsics.throwUninitializedPropertyAccessException("neutral");
      }

      button.setOnClickListener(this.clickListener);
      TextView message = this.messageView;
      if(message == null) {
         Intrinsics.throwUninitializedPropertyAccessException("message");
      }

      // Aligns the message to the start of its text direction, so it also follows right-to-left
      // text.
      message.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
   }

   /**
    * Applies the device font style to the activity's own theme, replacing any clashing attributes.
    * It then builds an inflater over a theme wrapper with the device theme resource. The wrapper
    * is based on this activity, so inflated views see the device theme layered over the activity
    * theme, font style included.
    */
   private final void initThemedInflater() {
      AppPreferences prefs = this.devicePrefs;
      if(prefs == null) {
         Intrinsics.throwUninitializedPropertyAccessException("devicePrefs");
      }

      int themeResId = prefs.getThemeResId();
      prefs = this.devicePrefs;
      if(prefs == null) {
         Intrinsics.throwUninitializedPropertyAccessException("devicePrefs");
      }

      int fontStyle = prefs.getFontStyle();
      this.getTheme().applyStyle(fontStyle, true);
      LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(this, themeResId));
      Intrinsics.checkExpressionValueIsNotNull(inflater, "LayoutInflater.from(themeWrapper)");
      this.dialogLayoutInflater = inflater;
   }

   /**
    * Visibility takes a View visibility constant such as View.VISIBLE or View.GONE. The text and
    * the visibility are always set together in one call.
    */
   protected final void setPositiveButton(String text, int visibility) {
      Intrinsics.checkParameterIsNotNull(text, "text");
      Button button = this.positiveButton;
      if(button == null) {
         Intrinsics.throwUninitializedPropertyAccessException("positive");
      }

      button.setText(text);
      button = this.positiveButton;
      if(button == null) {
         Intrinsics.throwUninitializedPropertyAccessException("positive");
      }

      button.setVisibility(visibility);
   }

   protected final void setNegativeButton(String text, int visibility) {
      Intrinsics.checkParameterIsNotNull(text, "text");
      Button button = this.negativeButton;
      if(button == null) {
         Intrinsics.throwUninitializedPropertyAccessException("negative");
      }

      button.setText(text);
      button = this.negativeButton;
      if(button == null) {
         Intrinsics.throwUninitializedPropertyAccessException("negative");
      }

      button.setVisibility(visibility);
   }

   protected final void setNeutralButton(String text, int visibility) {
      Intrinsics.checkParameterIsNotNull(text, "text");
      Button button = this.neutralButton;
      if(button == null) {
         Intrinsics.throwUninitializedPropertyAccessException("neutral");
      }

      button.setText(text);
      button = this.neutralButton;
      if(button == null) {
         Intrinsics.throwUninitializedPropertyAccessException("neutral");
      }

      button.setVisibility(visibility);
   }

   /**
    * Only changes the text; once setCustomView has run, the message stays hidden.
    */
   protected final void setMessage(String message) {
      Intrinsics.checkParameterIsNotNull(message, "message");
      TextView messageText = this.messageView;
      if(messageText == null) {
         Intrinsics.throwUninitializedPropertyAccessException("message");
      }

      messageText.setText(message);
   }

   /**
    * Hides the message and shows the custom panel. Each call adds
    * another child to the frame instead of replacing the old one.
    */
   protected final void setCustomView(View view) {
      Intrinsics.checkParameterIsNotNull(view, "view");
      TextView messageText = this.messageView;
      if(messageText == null) {
         Intrinsics.throwUninitializedPropertyAccessException("message");
      }

      messageText.setVisibility(View.GONE);
      FrameLayout frame = this.customPanel;
      if(frame == null) {
         Intrinsics.throwUninitializedPropertyAccessException("customPanel");
      }

      frame.setVisibility(View.VISIBLE);
      frame = this.customFrame;
      if(frame == null) {
         Intrinsics.throwUninitializedPropertyAccessException("custom");
      }

      frame.addView(view);
   }

   /**
    * By default, any button closes the dialog. An override that does not call super leaves the
    * dialog open unless it finishes the activity itself.
    */
   protected void onButtonClicked(View v, ButtonType which) {
      Intrinsics.checkParameterIsNotNull(v, "v");
      Intrinsics.checkParameterIsNotNull(which, "which");
      this.finish();
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      // The mask saved here is the one onCreate reads on restore. The null check stops a missing
      // bundle from throwing.
      if(outState != null) {
         outState.putInt(this.orientationKey, this.getChangingConfigurations());
      }

      super.onSaveInstanceState(outState);
   }

   /**
    * Tells onButtonClicked which of the three buttons was pressed.
    */
   public static enum ButtonType {
      POSITIVE,
      NEGATIVE,
      NEUTRAL;

      private ButtonType() {
      }
   }

   /**
    * Forwards to the static getters, so it returns the current values of messageKey and titleKey.
    */
   public static final class Companion {
      private Companion() {
      }

      public final String getMessageKey() {
         return DialogActivity.getMessageKey();
      }

      public final String getTitleKey() {
         return DialogActivity.getTitleKey();
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
