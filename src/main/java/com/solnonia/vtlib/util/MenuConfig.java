/*
 * Builds, once at class load, two fixed button menus, driver options and the main dashboard. Each
 * menu maps a layout tag string to an item holding its action and label. The tags come from the
 * string resources of VtApplication.instance, so that application object must already be set when
 * the class is first touched. A Menu2 is made through its MenuBuilder and keeps the builder's map,
 * and MenuItem2 resolves its label lazily with the caller's Context. Each menu, and each item map,
 * can be read under two getter names that return the same object.
 */
package com.solnonia.vtlib.util;

import android.content.Context;
import android.content.res.Resources;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;

import java.util.HashMap;
import java.util.Map;

public class MenuConfig {

    /**
     * Assigned in the static block below. It is package-private, so code outside the package
     * reaches it through DEFAULT_BUTTONS.
     */
    static final MenuConfig instance;

    /**
     * Between them the two menus use each of these sixteen actions exactly once: ten in driver
     * options and six on the dashboard.
     */
    public enum MenuAction {
        GAIN_TIME, EQUIPMENT, SHIPPING_DOCS, REMARK, ROADSIDE_INSPECTION, LOGON_CODRIVER, EXCEPTION,
        SWITCH_CODRIVER, RETURN_TO_HOS, DOCUMENT, RECAP, DATA_TRANSFER, OPTIONS, SHIFT_CYCLE, LOGS,
        DVIR
    }

    static {
        // If VtApplication.instance is still null here, the resulting NullPointerException
        // surfaces as ExceptionInInitializerError, and later uses of the class fail with
        // NoClassDefFoundError.
        Resources resources = VtApplication.instance.getResources();
        // Keys are the resolved btn0 to btn9 tag strings. Labels stay as resource ids until
        // getLabel is called. If two tags resolved to the same string, only the later item would
        // remain, because items are put by key.
        MenuConfig.Menu2 driverOptionsMenu = new MenuConfig.Menu2.MenuBuilder()
                .addItem(
                        resources.getString(R.string.driver_options_btn0_tag),
                        new MenuConfig.MenuItem2(MenuAction.EQUIPMENT, R.string.do_switch_equipment)
                )
                .addItem(
                        resources.getString(R.string.driver_options_btn1_tag),
                        new MenuConfig.MenuItem2(MenuAction.SHIPPING_DOCS, R.string.do_shipping_docs)
                )
                .addItem(
                        resources.getString(R.string.driver_options_btn2_tag),
                        new MenuConfig.MenuItem2(MenuAction.REMARK, R.string.do_remark)
                )
                .addItem(
                        resources.getString(R.string.driver_options_btn3_tag),
                        new MenuConfig.MenuItem2(MenuAction.LOGON_CODRIVER, R.string.do_logon_co_driver)
                )
                .addItem(
                        resources.getString(R.string.driver_options_btn4_tag),
                        new MenuConfig.MenuItem2(MenuAction.GAIN_TIME, R.string.do_gain_time)
                )
                .addItem(
                        resources.getString(R.string.driver_options_btn5_tag),
                        new MenuConfig.MenuItem2(MenuAction.EXCEPTION, R.string.do_exception)
                )
                .addItem(
                        resources.getString(R.string.driver_options_btn6_tag),
                        new MenuConfig.MenuItem2(MenuAction.DATA_TRANSFER, R.string.main_hos_data_transfer)
                )
                .addItem(
                        resources.getString(R.string.driver_options_btn7_tag),
                        new MenuConfig.MenuItem2(MenuAction.SWITCH_CODRIVER, R.string.do_switch_co_driver)
                )
                .addItem(
                        resources.getString(R.string.driver_options_btn8_tag),
                        new MenuConfig.MenuItem2(MenuAction.RETURN_TO_HOS, R.string.do_return_hos_main)
                )
                .addItem(
                        resources.getString(R.string.driver_options_btn9_tag),
                        new MenuConfig.MenuItem2(MenuAction.DOCUMENT, R.string.do_add_document)
                )
                .build();
        // Same scheme for the dashboard, using the btn0 to btn5 dashboard tags.
        MenuConfig.Menu2 dashboardMenu = new MenuConfig.Menu2.MenuBuilder()
                .addItem(
                        resources.getString(R.string.main_dashboard_btn0_tag),
                        new MenuConfig.MenuItem2(MenuAction.RECAP, R.string.recap)
                )
                .addItem(
                        resources.getString(R.string.main_dashboard_btn1_tag),
                        new MenuConfig.MenuItem2(MenuAction.ROADSIDE_INSPECTION, R.string.do_roadside_inspection)
                )
                .addItem(
                        resources.getString(R.string.main_dashboard_btn2_tag),
                        new MenuConfig.MenuItem2(MenuAction.OPTIONS,
                                R.string.main_hos_driver_options)
                )
                .addItem(
                        resources.getString(R.string.main_dashboard_btn3_tag),
                        new MenuConfig.MenuItem2(MenuAction.LOGS,
                                R.string.main_hos_logs)
                )
                .addItem(
                        resources.getString(R.string.main_dashboard_btn4_tag),
                        new MenuConfig.MenuItem2(MenuAction.DVIR, R.string.main_hos_dvir)
                )
                .addItem(
                        resources.getString(R.string.main_dashboard_btn5_tag),
                        new MenuConfig.MenuItem2(MenuAction.SHIFT_CYCLE,
                                R.string.main_hos_shift_cycle)
                )
                .build();

        // This block comes before DEFAULT_BUTTONS in the source, so instance is already set when
        // that field copies it. Moving the field above the block would leave DEFAULT_BUTTONS null.
        instance = new MenuConfig(driverOptionsMenu, dashboardMenu);
    }

    /**
     * The buttons used when the account configures none (the same object as instance).
     */
    public static final MenuConfig DEFAULT_BUTTONS = instance;

    public static class MenuItem2 {
        private final MenuAction type;
        /**
         * label is set only by the String constructor and labelRes only by the int constructor;
         * the other one stays null or 0.
         */
        private String label;
        private int labelRes;

        MenuItem2(MenuAction type, int labelRes) {
            this.type = type;
            this.labelRes = labelRes;
        }

        MenuItem2(MenuAction type, String labelString) {
            this.type = type;
            this.label = labelString;
        }

        public MenuAction getType() {
            return type;
        }

        public String getLabel(Context context) {
            // An explicit label wins. Otherwise labelRes is looked up through the caller's
            // context, so the string follows that context's current configuration. A missing
            // resource yields null instead of an exception; this includes labelRes 0, left behind
            // when the String constructor was given a null label.
            String labelRet = label;

            if (labelRet == null) {
                try {
                    labelRet = context.getResources().getString(labelRes);
                } catch (Resources.NotFoundException e) {
                    labelRet = null;
                }
            }

            return labelRet;
        }
    }

    public static class Menu2 {
        private final Map<String, MenuItem2> items;

        private Menu2(MenuBuilder builder) {
            // The builder's own map is kept without copying, so getItems and getAllButtons return
            // a live HashMap. Adding through the same builder after build, or changing the
            // returned map, changes the menu.
            items = builder.items;
        }

        public MenuItem2 getItem(String key) {
            // An unknown tag returns null.
            return items.get(key);
        }

        public Map<String, MenuItem2> getItems() {
            return items;
        }

        /** The name the dashboard reads the items under; same as getItems. */
        public Map<String, MenuItem2> getAllButtons() {
            return items;
        }

        public static class MenuBuilder {
            /**
             * Because this is a HashMap, iterating the items does not follow the order in which
             * addItem was called.
             */
            private Map<String, MenuItem2> items = new HashMap<>();

            MenuBuilder addItem(String key, MenuItem2 item) {
                items.put(key, item);
                return this;
            }

            public Menu2 build() {
                return new Menu2(this);
            }
        }
    }

    private final Menu2 driverOptions;
    private final Menu2 dashboardMenu;

    MenuConfig(Menu2 driverOptions, Menu2 dashboardMenu) {
        this.driverOptions = driverOptions;
        this.dashboardMenu = dashboardMenu;
    }

    public Menu2 getDriverOptions() {
        return driverOptions;
    }

    public Menu2 getDashboardMenu() {
        return dashboardMenu;
    }

    /** The names the dashboard and driver options screens read the two menus under. */
    public Menu2 getDriverOptionButtons() {
        return driverOptions;
    }

    public Menu2 getMainDashboardButtons() {
        return dashboardMenu;
    }
}
