/*
 * Returns the enum constant whose name matches value exactly, case included; a null value or a
 * name with no match is logged as a warning and the supplied default is returned instead.
 */
package com.solnonia.vtlib.util;

import android.util.Log;

public class EnumParser {

   private static final String TAG = EnumParser.class.getName();

   public static <E extends Enum<E>> E parseEnum(Class<E> enumType, String value, E defaultValue) {
      E vals;
      try {
         vals = Enum.valueOf(enumType, value);
      } catch(IllegalArgumentException | NullPointerException e) {
         Log.w(TAG, "Error parsing enum from name \'" + value + "\' using supplied default: \'" + defaultValue + '\'', e);
         vals = defaultValue;
      }

      return vals;
   }
}
