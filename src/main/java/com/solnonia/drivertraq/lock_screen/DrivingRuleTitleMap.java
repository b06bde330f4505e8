/*
 * Maps each driving-rule type to the string resource used as the lock-screen warning title, so a
 * violation's rule can be turned into readable text. The constructor fills the table once. The
 * public Map overrides check the argument types first and then pass the call to typed methods that
 * call the HashMap implementation directly. Several rule types share one title, so values() and
 * containsValue see repeated entries.
 */
package com.solnonia.drivertraq.lock_screen;

import com.solnonia.model.impl.DrivingRuleType;
import com.solnonia.vtlib.R;

import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

/**
 * The raw HashMap base means put accepts any key or value. The only entries are the ones the
 * constructor adds, with int resource ids autoboxed to Integer.
 */
public final class DrivingRuleTitleMap extends HashMap {
   /**
    * A key of any other type reports false without looking at the table.
    */
   public final boolean containsKey(Object key) {
      return key instanceof DrivingRuleType ? this.containsRule((DrivingRuleType)key) : false;
   }

   public final boolean containsValue(Object value) {
      return value instanceof Integer ? this.containsTitle((Integer)value) : false;
   }

   public final Object get(Object key) {
      return key instanceof DrivingRuleType ? this.getTitle((DrivingRuleType)key) : null;
   }

   /**
    * The default is cast to Integer only when the key is a DrivingRuleType, so a non-Integer
    * default with such a key throws ClassCastException. With any other key it is returned
    * unchanged.
    */
   public final Object getOrDefault(Object key, Object defaultValue) {
      return key instanceof DrivingRuleType
              ? this.getTitleOrDefault((DrivingRuleType)key, (Integer)defaultValue)
              : defaultValue;
   }

   /**
    * Both arguments must have the right types; otherwise nothing is removed and false is returned.
    */
   public final boolean remove(Object key, Object value) {
      return key instanceof DrivingRuleType && value instanceof Integer
              ? this.removeEntry((DrivingRuleType)key, (Integer)value)
              : false;
   }

   public final Object remove(Object key) {
      return key instanceof DrivingRuleType ? this.removeTitle((DrivingRuleType)key) : null;
   }

   public boolean containsTitle(Integer title) {
      return super.containsValue(title);
   }

   public Set getEntries() {
      return super.entrySet();
   }

   public boolean containsRule(DrivingRuleType ruleType) {
      return super.containsKey(ruleType);
   }

   public Set getRuleTypes() {
      return super.keySet();
   }

   public Integer getTitle(DrivingRuleType ruleType) {
      return (Integer)super.get(ruleType);
   }

   public Integer getTitleOrDefault(DrivingRuleType ruleType, Integer defaultTitle) {
      return (Integer)super.getOrDefault(ruleType, defaultTitle);
   }

   public Collection getTitles() {
      return super.values();
   }

   public boolean removeEntry(DrivingRuleType ruleType, Integer title) {
      return super.remove(ruleType, title);
   }

   public Integer removeTitle(DrivingRuleType ruleType) {
      return (Integer)super.remove(ruleType);
   }

   public int getSize() {
      return super.size();
   }

   /**
    * These overrides call the getters, and the getters call super. For example, entrySet calls
    * getEntries, which calls HashMap.entrySet, so the calls never loop back into this class.
    */
   public final Set entrySet() {
      return this.getEntries();
   }

   public final Set keySet() {
      return this.getRuleTypes();
   }

   public final int size() {
      return this.getSize();
   }

   public final Collection values() {
      return this.getTitles();
   }

   /**
    * Adds 18 distinct keys. Titles repeat: SHIFT_DRIVE_HOURS, CAN_DAILY_DRIVE_HOURS,
    * CAN_SHIFT_DRIVE_HOURS and ALBERTA_SHIFT_DRIVE_HOURS all map to drive_time_warning.
    */
   DrivingRuleTitleMap() {
      this.put(DrivingRuleType.BREAK_DRIVE_HOURS,
              R.string.break_warning);
      this.put(DrivingRuleType.SHIFT_ELAPSED_HOURS,
              R.string.shift_warning);
      this.put(DrivingRuleType.SHIFT_DRIVE_HOURS,
              R.string.drive_time_warning);
      this.put(DrivingRuleType.CYCLE_DUTY_HOURS,
              R.string.weekly_cycle_warning);
      this.put(DrivingRuleType.CAN_DAILY_DRIVE_HOURS,
              R.string.drive_time_warning);
      this.put(DrivingRuleType.CAN_DAILY_DUTY_HOURS,
              R.string.duty_time_warning);
      this.put(DrivingRuleType.CAN_DAILY_OFF_DUTY_HOURS,
              R.string.off_duty_time_warning);
      this.put(DrivingRuleType.CAN_SHIFT_DRIVE_HOURS,
              R.string.drive_time_warning);
      this.put(DrivingRuleType.CAN_SHIFT_DUTY_HOURS,
              R.string.duty_time_warning);
      this.put(DrivingRuleType.CAN_SHIFT_ELAPSED_HOURS,
              R.string.shift_warning);
      this.put(DrivingRuleType.CAN_24MAN_OFF_DUTY_HOURS,
              R.string.off_duty_time_warning);
      this.put(DrivingRuleType.CAN_CYCLE1_DUTY_HOURS,
              R.string.weekly_cycle_warning);
      this.put(DrivingRuleType.CAN_CYCLE2_DUTY_HOURS,
              R.string.weekly_cycle_warning);
      this.put(DrivingRuleType.CAN_CYCLE2_24OFF_DUTY_HOURS,
              R.string.weekly_off_duty_time_warning);
      this.put(DrivingRuleType.CAN_OIL_WELL_SERVICE,
              R.string.off_duty_time_warning);
      this.put(DrivingRuleType.ALBERTA_SHIFT_DRIVE_HOURS,
              R.string.drive_time_warning);
      this.put(DrivingRuleType.ALBERTA_SHIFT_DUTY_HOURS,
              R.string.duty_time_warning);
      this.put(DrivingRuleType.ALBERTA_BREAK_HOURS,
              R.string.break_warning);
   }
}
