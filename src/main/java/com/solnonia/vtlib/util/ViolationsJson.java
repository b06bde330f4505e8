/*
 * Converts driver violations to and from a JSON object holding a "DriverViolations" array, each
 * entry carrying six string fields. Parsing collects entries into a TreeSet, so results come back
 * in the elements' natural order and entries that compare equal keep only one. toJson writes the
 * same keys parseViolation reads, with the timestamp as Joda's ISO string, so its output parses
 * back.
 */
package com.solnonia.vtlib.util;

import android.text.TextUtils;

import com.solnonia.model.IDriverViolation;
import com.solnonia.model.impl.DrivingRuleType;
import com.solnonia.vtlib.model.impl.DriverViolation;

import kotlin.jvm.internal.Intrinsics;

import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ViolationsJson {

   public static final ViolationsJson INSTANCE = new ViolationsJson();

   private ViolationsJson() {
   }

   /**
    * optString yields an empty string for a missing key, so absent text fields become empty. A
    * missing or unknown rule type falls back to BREAK_DRIVE_HOURS through EnumParser, but a
    * missing or non-ISO timestamp makes the Joda DateTime constructor throw
    * IllegalArgumentException, which is not caught here.
    */
   private final IDriverViolation parseViolation(JSONObject jsonChildNode) {
      DrivingRuleType drivingRuleType = (DrivingRuleType)EnumParser.parseEnum(DrivingRuleType.class, jsonChildNode.optString("drivingRuleType"), DrivingRuleType.BREAK_DRIVE_HOURS);
      String circleLabel = jsonChildNode.optString("iconLabel");
      String message = jsonChildNode.optString("message");
      DateTime timestamp = new DateTime(jsonChildNode.optString("timestamp"));
      String title = jsonChildNode.optString("title");
      String toolTipText = jsonChildNode.optString("toolTipText");
      Intrinsics.checkExpressionValueIsNotNull(circleLabel, "circleLabel");
      Intrinsics.checkExpressionValueIsNotNull(drivingRuleType, "drivingRuleType");
      Intrinsics.checkExpressionValueIsNotNull(message, "message");
      Intrinsics.checkExpressionValueIsNotNull(title, "title");
      Intrinsics.checkExpressionValueIsNotNull(toolTipText, "toolTipText");
      return (IDriverViolation)(new DriverViolation(circleLabel, drivingRuleType, message, timestamp, title, toolTipText));
   }

   private final SortedSet<IDriverViolation> parseViolationArray(JSONObject jsonMainNode) throws JSONException {
      TreeSet<IDriverViolation> violations = new TreeSet<>();
      // Throws JSONException when the key is absent or not an array, and getJSONObject does the
      // same when an element is not an object.
      JSONArray jsonViolationsArray = jsonMainNode.getJSONArray("DriverViolations");
      int i = 0;

      for(int length = jsonViolationsArray.length(); i < length; ++i) {
         JSONObject jsonChildNode = jsonViolationsArray.getJSONObject(i);
         Intrinsics.checkExpressionValueIsNotNull(jsonChildNode, "jsonChildNode");
         violations.add(this.parseViolation(jsonChildNode));
      }

      return (SortedSet<IDriverViolation>)violations;
   }

   private final JSONObject violationToJson(IDriverViolation violation) throws JSONException {
      JSONObject jsonChild = new JSONObject();
      jsonChild.put("drivingRuleType", violation.getDrivingRuleType().name()).put("iconLabel", violation.getCircleLabel()).put("message", violation.getMessage()).put("timestamp", violation.getTimestamp().toString()).put("title", violation.getTitle()).put("toolTipText", violation.getToolTipText());
      return jsonChild;
   }

   public final SortedSet<IDriverViolation> parseViolations(String violationsJson) throws JSONException {
      if(violationsJson != null) {
         CharSequence chars = (CharSequence)violationsJson;
         int end = chars.length() - 1;
         boolean startFound = false;
         int start = 0;

         // Trim characters up to and including the space character from both ends
         while(start <= end) {
            boolean isWhitespace = chars.charAt(startFound ? end : start) <= ' ';
            if(!startFound) {
               if(!isWhitespace) {
                  startFound = true;
               } else {
                  ++start;
               }
            } else {
               if(!isWhitespace) {
                  break;
               }

               --end;
            }
         }

         // Null, empty and whitespace-only input give an empty set; other text is parsed
         // untrimmed. For "  {} " start moves to 2, end drops from 4 to 3, "{}" is not empty, and
         // parseViolationArray then throws JSONException because there is no DriverViolations key.
         if(!TextUtils.isEmpty((CharSequence)chars.subSequence(start, end + 1).toString())) {
            return this.parseViolationArray(new JSONObject(violationsJson));
         }
      }

      return (SortedSet<IDriverViolation>)(new TreeSet<IDriverViolation>());
   }

   public final String toJson(Set<? extends IDriverViolation> violations) throws JSONException {
      Intrinsics.checkParameterIsNotNull(violations, "violations");
      JSONObject jsonMainNode = new JSONObject();
      JSONArray jsonMainArray = new JSONArray();

      // Entries follow the given set's iteration order; an empty set gives an empty array, which
      // parseViolations reads back as an empty set.
      for(IDriverViolation violation : violations) {
         jsonMainArray.put(this.violationToJson(violation));
      }

      jsonMainNode.put("DriverViolations", jsonMainArray);
      String json = jsonMainNode.toString();
      Intrinsics.checkExpressionValueIsNotNull(json, "jsonMainNode.toString()");
      return json;
   }
}
