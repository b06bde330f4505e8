/*
 * Gives Gson the generic type HashMap<Long, Long>, so stored JSON can be read back into that map
 * type.
 */
package com.solnonia.drivertraq.dvir

import com.google.gson.reflect.TypeToken
import java.util.HashMap

internal class HostLongMapTypeToken : TypeToken<HashMap<Long, Long>>() {

}
