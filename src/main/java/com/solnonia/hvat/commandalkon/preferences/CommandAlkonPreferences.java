/*
 * Stores the driver's current state in a private shared-preferences file through one process-wide
 * instance. The state is saved as the enum constant's name and read back through EnumParser, with
 * OSV used when nothing is stored.
 */
package com.solnonia.hvat.commandalkon.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.solnonia.hvat.commandalkon.state.CommandAlkonState;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.util.EnumParser;

public class CommandAlkonPreferences {

    /**
     * Created on the first getInstance call; later calls ignore their context argument and get
     * this same object.
     */
    private static CommandAlkonPreferences instance;
    private SharedPreferences preferences;
    /**
     * One editor is reused for every write, and commit writes synchronously before setCurrentState
     * returns.
     */
    private SharedPreferences.Editor editor;
    private Resources resources;

    private CommandAlkonPreferences(Context context) {
        preferences = context.getSharedPreferences("com.solnonia.hvat.commandalkon_preferences", Context.MODE_PRIVATE);
        editor = preferences.edit();
        resources = context.getResources();
    }

    public static CommandAlkonPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new CommandAlkonPreferences(context);
        }

        return instance;
    }

    /**
     * OSV is passed both as the default for a missing key and as the parser's fallback value.
     */
    public CommandAlkonState getCurrentState() {
        return EnumParser.parseEnum(CommandAlkonState.class,
                preferences.getString(resources.getString(R.string.key_prefs_current_commandalkon_state),
                        CommandAlkonState.OSV.name()), CommandAlkonState.OSV);
    }

    public void setCurrentState(CommandAlkonState state) {
        editor.putString(resources.getString(R.string.key_prefs_current_commandalkon_state), state.name());
        editor.commit();
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }
}
