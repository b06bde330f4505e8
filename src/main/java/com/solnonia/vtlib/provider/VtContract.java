package com.solnonia.vtlib.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Every member is a static constant or a nested type, so callers reach everything through the
 * class name and never need an instance.
 */
public class VtContract {

    // Reads the authority from VtProviderAuthority via reflection, falling back to the default
    private static String loadAuthority() {
        // Used only when the lookup below fails. With the VtProviderAuthority shown, the lookup
        // succeeds and the result is com.solnonia.vtlib.provider.v1.
        String authority = "com.solnonia.vtlib.provider.v1"; // default value

        // Each of the four catch blocks is empty, so any of those exceptions leaves authority at
        // the default with nothing logged, and the method still returns normally.
        try {
            // The class is loaded by name through VtProvider's class loader, so the lookup sees
            // whichever VtProviderAuthority that loader can reach. If none is found,
            // ClassNotFoundException keeps the default.
            Class<?> clazz = VtProvider.class.getClassLoader()
                    .loadClass("com.solnonia.vtlib.provider.VtProviderAuthority");
            // getDeclaredField sees only fields declared on that class itself, not inherited ones,
            // and a wrong name raises NoSuchFieldException. Passing null to get works because the
            // field is static.
            Object authorityValue = clazz.getDeclaredField("CONTENT_AUTHORITY")
                    .get(null);
            // The value is taken as Object and turned into text with toString, so the authority is
            // whatever that field's value prints as.
            authority = authorityValue.toString();
        } catch (NoSuchFieldException e) {

        } catch (ClassNotFoundException e) {

        } catch (IllegalArgumentException e) {

        } catch (IllegalAccessException e) {

        }

        return authority;
    }

    public static final String AUTHORITY = loadAuthority();

    /**
     * Base interface for columns.
     */
    public interface TableColumns extends BaseColumns {
    }

    /**
     * Marker interface for media object tables.
     */
    public interface MediaColumns extends BaseColumns {
        // Do not add fields to this class
    }

    // Eld Malfunction object
    public static abstract class EldMalfunction2 implements TableColumns {

        /**
         * The path segment eld_malfunction follows the authority directly. The class is abstract
         * and declares only static fields, so it serves purely as a namespace.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/eld_malfunction");

        /**
         * The list is copied into a HashSet, so iteration order is not the written order and a
         * repeated name would be stored once. The unmodifiable wrapper makes add or remove throw
         * UnsupportedOperationException. The same construction is used for every COLUMNS set
         * below.
         */
        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                "_id",
                "last_mod_date",
                "rest_state",
                "server_id",
                "version_num",
                "asset_id",
                "begin_timestamp",
                "description",
                "driver_history_uuid", // uuid
                "end_timestamp",
                "event_type",
                "user_id"
        )));
    }

    // Daily object
    public static abstract class DriverDaily2 implements TableColumns {

        /**
         * Main path for the driver_daily table; the field URI below does not nest under it.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/driver_daily");

        /**
         * Uses the single segment daily_field directly under the authority, not a path under
         * driver_daily.
         */
        public static final Uri CONTENT_FIELD_URI = Uri.parse("content://" + AUTHORITY + "/daily_field");

        /**
         * Holds only plain column names, unlike DriverHistory2's set, which also carries an
         * aggregate expression.
         */
        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                "_id",
                "last_mod_date",
                "rest_state",
                "server_id",
                "android_os_version",
                "android_software_version",
                "attached_trailers",
                "cargo",
                "carrier",
                "carrier_us_dot_num",
                "certified",
                "co_driver_name",
                "cycle_ca",
                "cycle_usa",
                "driver_email",
                "driver_name",
                "driver_phone",
                "exceptions",
                "exception_remarks",
                "time_zone",
                "home_terminal_address",
                "ios_os_version",
                "ios_software_version",
                "log_date",
                "main_office_address",
                "pdf_token",
                "shipping_docs_manifest_no",
                "shipping_docs_shipper_commodity",
                "trailer",
                "truck",
                "total_driving_hours",
                "total_on_duty_nd_hours",
                "total_off_duty_hours",
                "total_sleeper_hours",
                "total_waiting_well_site",
                "user_id",
                "username",
                "version_num"
        )));
    }

    // Driver history object
    public static class DriverHistory2 implements TableColumns {

        /**
         * Unlike most table classes here, this one is not abstract, although it declares only
         * static fields. DriverCalc2 and VbusData2 are the same.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/driver_history");

        /**
         * This join URI is one path segment directly under the authority. The join URIs of Dvir2,
         * DvirPoint2, Asset2 and Fact2 instead add a second segment under their own table path.
         */
        public static final Uri CONTENT_JOIN_DRIVER_HISTORY_URI = Uri.parse("content://" + AUTHORITY + "/driver_history_JOIN_driver_history");

        /**
         * The last entry is the SQL text count(*) as count stored as one string, so a contains
         * check matches it only when a caller passes exactly that text, spaces and case included.
         */
        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                "_id",
                "last_mod_date",
                "rest_state",
                "server_id",
                "version_num",
                "auto_event_end_timestamp",
                "asset_id",
                "certification_count",
                "certification_date",
                "data_check",
                "diagnostic_indicator",
                "distance_last_gps_km",
                "edit_reason_code",
                "engine_hours",
                "event_sequence_identifier",
                "event_time",
                "event_type",
                "ifta_state",
                "location",
                "latitude",
                "longitude",
                "malfunction_indicator",
                "note",
                "odometer_km",
                "odometer_source",
                "record_origin",
                "record_status",
                "regulation_mode",
                "related_uuid",
                "shipping_docs_manifest_no",
                "trailer_numbers",
                "user_id",
                "username",
                "vin",
                "use_cycle_reset",
                "change_requested_by",
                "change_requested_by_name",
                "deleted_at",
                "driver_edit",
                "uuid",
                "valid_begin_time",
                "valid_end_time",
                "count(*) as count"
        )));
    }

    // Driver daily document media object
    public static abstract class MediaDriverDailyDocument implements TableColumns, MediaColumns {

        /**
         * Implements both TableColumns and MediaColumns. _ID reaches it from BaseColumns by two
         * routes, but Java treats that as one inherited field, so a plain _ID reference is not
         * ambiguous.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/media_driver_daily_document");

        /**
         * The same seven entries appear in DvirSignature, DvirFormMediaMap, DvirPointToMedia and
         * MediaWorkorder: the shared bookkeeping names, absolute_path, model_reference_id and the
         * count expression.
         */
        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                "_id", // TableColumns (BaseColumns)
                "last_mod_date",
                "rest_state",
                "server_id",
                "absolute_path",
                "model_reference_id",
                "count(*) as count"
        )));
    }

    // Driver daily document object
    public static abstract class DriverDailyDocument2 implements TableColumns {

        /**
         * This path differs from MediaDriverDailyDocument's only by the media_ prefix, so the two
         * URIs name separate tables.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/driver_daily_document");

        /**
         * Includes driver_daily_id alongside address, cost, fuel_type, liter and odometer_km, all
         * in one flat set with no count expression.
         */
        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                "_id",
                "last_mod_date",
                "rest_state",
                "server_id",
                "user_id",
                "date_time",
                "driver_daily_id",
                "document_type",
                "note",
                "reference_number",
                "version_num",
                "address",
                "asset_id",
                "city",
                "country",
                "cost",
                "fuel_type",
                "liter",
                "odometer_km",
                "state"
        )));
    }

    // Driver calc object
    public static class DriverCalc2 implements TableColumns {

        /**
         * This table is reused under the name DriverCalcs below.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/driver_calc");

        /**
         * Holds three reset timestamps and a driver_history_id. Unlike DriverHistory2's set, it
         * has no version_num.
         */
        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                "_id",
                "break_reset_timestamp",
                "cycle_reset_timestamp",
                "shift_reset_timestamp",
                "last_mod_date",
                "rest_state",
                "driver_history_id",
                "server_id",
                "user_id",
                "violations"
        )));
    }

    // Asset Status object
    public static abstract class AssetStatus2 implements TableColumns {

        /**
         * This table is reused as AssetStatuses; the alias shares this exact Uri object.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/asset_status");

        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                "_id",
                "last_mod_date",
                "rest_state",
                "server_id",
                "asset_id",
                "event_time",
                "latitude",
                "longitude",
                "total_engine_hours",
                "total_odometer_km",
                "user_id"
        )));
    }

    // Dvir object
    public static abstract class Dvir2 implements TableColumns {

        /**
         * Base path for the dvir table; the join URI below nests under it.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/dvir");

        /**
         * The two segments dvir/dvir_join_dvir_forms put this join under the dvir path rather than
         * beside it.
         */
        public static final Uri CONTENT_JOIN_DVIR_FORMS_URI = Uri.parse("content://" + AUTHORITY + "/dvir/dvir_join_dvir_forms");

        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                "_id",
                "last_mod_date",
                "rest_state",
                "server_id",
                "user_id",
                "version_num",
                "account_id",
                "general_comments",
                "condition",
                "certify_message",
                "end_time",
                "inspection_type",
                "inspector_type",
                "location",
                "odometer_km",
                "signature_filename",
                "start_time",
                "status"
        )));
    }

    // Dvir signature object
    public static abstract class DvirSignature implements TableColumns {

        /**
         * Carries the media column set but implements only TableColumns, not MediaColumns.
         * DvirSignature2 below extends it unchanged.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/dvir_signature");

        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                "_id",
                "last_mod_date",
                "rest_state",
                "server_id",
                "absolute_path",
                "model_reference_id",
                "count(*) as count"
        )));
    }

    // Dvir form object
    public static abstract class DvirForm2 implements TableColumns {

        /**
         * Base path for the dvir_form table.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/dvir_form");

        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                "_id",
                "last_mod_date",
                "rest_state",
                "server_id",
                "user_id",
                "version_num",
                "equipment_id",
                "deleted_at",
                "description",
                "is_template",
                "name"
        )));
    }

    //Dvir to dvir form object
    public static abstract class DvirToDvirForm implements TableColumns {

        /**
         * Rows of this table pair a dvir_id with a dvir_form_id, plus the shared bookkeeping
         * names.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/dvir_to_dvir_form");

        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                "_id",
                "last_mod_date",
                "rest_state",
                "server_id",
                "version_num",
                "dvir_id",
                "dvir_form_id"
        )));
    }

    // Dvir form media map object
    public static abstract class DvirFormMediaMap implements TableColumns, MediaColumns {

        /**
         * Implements MediaColumns as well, so the _ID note on MediaDriverDailyDocument applies
         * here too.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/dvir_form_media_map");

        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                "_id",
                "last_mod_date",
                "rest_state",
                "server_id",
                "absolute_path",
                "model_reference_id",
                "count(*) as count"
        )));
    }

    // Dvir area object
    public static abstract class DvirArea2 implements TableColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/dvir_area");

        /**
         * Lists the shared bookkeeping names first in a different order than most sets, which has
         * no effect, since a HashSet keeps no order.
         */
        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                "_id",
                "version_num",
                "server_id",
                "last_mod_date",
                "rest_state",
                "dvir_form_id",
                "order_index",
                "media_id",
                "name"
        )));
    }

    // Dvir point object
    public static abstract class DvirPoint2 implements TableColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/dvir_point");

        /**
         * Second join path nested under dvir_point, with the segment dvir_point_joins.
         */
        public static final Uri CONTENT_JOINS_URI = Uri.parse("content://" + AUTHORITY + "/dvir_point/dvir_point_joins");

        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                "_id",
                "version_num",
                "server_id",
                "last_mod_date",
                "rest_state",
                "area_id",
                "comment",
                "type",
                "name",
                "order_index",
                "repair_comment",
                "repair_order_number",
                "repaired",
                "severity",
                "timestamp",
                "value"
        )));
    }

    // Dvir point object media join table
    public static abstract class DvirPointToMedia implements TableColumns, MediaColumns {

        /**
         * DvirPointToMedia2 below extends this class and declares nothing of its own.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/dvir_point_to_media");

        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                "_id",
                "last_mod_date",
                "rest_state",
                "server_id",
                "absolute_path",
                "model_reference_id",
                "count(*) as count"
        )));
    }

    // Asset event object
    @Deprecated
    public static abstract class AssetEvent2 implements TableColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/asset_event");

        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                "_id",
                "last_mod_date",
                "rest_state",
                "server_id",
                "asset_id",
                "asset_name",
                "date",
                "fact_id",
                "latitude",
                "longitude",
                "name",
                "type",
                "zone_dir",
                "zone_id",
                "zone_name"
        )));
    }

    // Asset object
    public static abstract class Asset2 implements TableColumns {

        /**
         * Asset2 has six URIs: this table, three single-segment neighbours (asset_field,
         * asset_to_form and asset_visibility_set) and two join paths nested under asset.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/asset");

        public static final Uri CONTENT_FIELD_URI = Uri.parse("content://" + AUTHORITY + "/asset_field");

        /**
         * The segments asset/asset_join_fields nest this join under the asset path.
         */
        public static final Uri CONTENT_JOIN_FIELDS_URI = Uri.parse("content://" + AUTHORITY + "/asset/asset_join_fields");

        public static final Uri CONTENT_TO_FORM_URI = Uri.parse("content://" + AUTHORITY + "/asset_to_form");

        public static final Uri CONTENT_VISIBILITY_SET_URI = Uri.parse("content://" + AUTHORITY + "/asset_visibility_set");

        /**
         * A second join under the asset path, separate from the fields join above.
         */
        public static final Uri CONTENT_JOIN_VISIBILITY_SETS_URI = Uri.parse("content://" + AUTHORITY + "/asset/asset_join_visibility_sets");

        /**
         * Ends with the count expression, like the media sets. Assets.FIELD_MAP below points to
         * this same set object.
         */
        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                "_id",
                "version_num",
                "server_id",
                "last_mod_date",
                "rest_state",
                "asset_group",
                "asset_type",
                "deleted_at",
                "external_id",
                "external_url",
                "gps_source",
                "home_terminal_id",
                "image_url",
                "last_report",
                "last_fact",
                "license_plate",
                "license_plate_state",
                "name",
                "odometer_offset_km",
                "regulation_mode",
                "use_gps_odometer",
                "use_manual_engine_hours",
                "video_url",
                "vin",
                "count(*) as count"
        )));
    }

    // Fact object
    public static abstract class Fact2 implements TableColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/fact");

        /**
         * fact_field sits directly under the authority, while the join below nests under fact.
         */
        public static final Uri CONTENT_FIELD_URI = Uri.parse("content://" + AUTHORITY + "/fact_field");

        public static final Uri CONTENT_JOIN_FIELDS_URI = Uri.parse("content://" + AUTHORITY + "/fact/fact_join_fields");

        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                "_id",
                "last_mod_date",
                "rest_state",
                "server_id",
                "asset_id",
                "asset_name",
                "event_time",
                "external_device_id",
                "latitude",
                "longitude"
        )));
    }

    // Workorder object
    public static abstract class Workorder implements TableColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/workorder");

        /**
         * Single-segment path workorder_field directly under the authority.
         */
        public static final Uri CONTENT_FIELD_URI = Uri.parse("content://" + AUTHORITY + "/workorder_field");

        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                "_id",
                "last_mod_date",
                "rest_state",
                "server_id",
                "actual_start_time",
                "actual_stop_time",
                "complete_time",
                "comment",
                "description",
                "jobsite_id",
                "requested_start_time",
                "signature_filename",
                "total_time_worked",
                "user_id",
                "version_num",
                "view_timestamp"
        )));
    }

    // WorkorderCheck object
    public static abstract class WorkorderCheck implements TableColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/workorder_check");

        /**
         * Unlike most sets, this one has no last_mod_date, rest_state or server_id.
         * RequestMetric2, RequestDataMetric2, LoggedInUser, DeviceManagerConnectionStatus2 and
         * DriverHistoryAsset also lack them.
         */
        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                "_id",
                "check_in",
                "check_out",
                "user_email",
                "workorder_id"
        )));
    }

    // Media workorder object media join table
    public static abstract class MediaWorkorder implements TableColumns, MediaColumns {

        /**
         * Reused as WorkOrderAux below, so both names resolve to this one field.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/media_workorder");

        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                "_id", // TableColumns (BaseColumns)
                "last_mod_date",
                "rest_state",
                "server_id",
                "absolute_path",
                "model_reference_id",
                "count(*) as count"
        )));
    }

    // Jobsite object
    public static abstract class Jobsite implements TableColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/jobsite");

        /**
         * Path jobsite_field directly under the authority.
         */
        public static final Uri CONTENT_FIELD_URI = Uri.parse("content://" + AUTHORITY + "/jobsite_field");

        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                "_id",
                "last_mod_date",
                "rest_state",
                "server_id",
                "city",
                "country",
                "full_address",
                "image",
                "latitude",
                "longitude",
                "name",
                "note",
                "postal_code",
                "state",
                "street",
                "version_num"
        )));
    }

    // Mileage object
    @Deprecated
    public static abstract class Mileage2 implements TableColumns {

        /**
         * Deprecated, and extended by MileageColumns below without the mark.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/mileage");

        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                "_id",
                "last_mod_date",
                "rest_state",
                "server_id",
                "is_recording",
                "meters",
                "start_time",
                "stop_time",
                "tag"
        )));
    }

    // Zone object
    @Deprecated
    public static abstract class Zone2 implements TableColumns {

        /**
         * Deprecated, and extended by Zones below.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/zone");

        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                "_id",
                "last_mod_date",
                "rest_state",
                "server_id",
                "title",
                "description",
                "shape_wkt",
                "center_wkt",
                "radius",
                "units"
        )));
    }

    // Request metric object
    public static abstract class RequestMetric2 implements TableColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/request_metric");

        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                "_id",
                "timestamp",
                "object_type",
                "user_id",
                "request_method"
        )));
    }

    // Request data metric object
    public static abstract class RequestDataMetric2 implements TableColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/request_data_metric");

        /**
         * Holds both plain and compressed lengths for the request and for the response.
         */
        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                "_id",
                "user",
                "start_timestamp",
                "end_timestamp",
                "request_length",
                "compressed_request_length",
                "response_length",
                "compressed_response_length",
                "url"
        )));
    }

    // User object
    public static abstract class User2 implements TableColumns {

        /**
         * DbUser below re-exposes this URI under the name USER_CONTENT_URI.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/user");

        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                "_id",
                "last_mod_date",
                "rest_state",
                "server_id",
                "email",
                "first_name",
                "last_name",
                "suffix",
                "permissions"
        )));
    }

    // User preference object
    public static abstract class UserPreference2 implements TableColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/user_preference");

        /**
         * Stores the value in string_val alongside pref_type, with one key per row.
         */
        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                "_id",
                "last_mod_date",
                "rest_state",
                "server_id",
                "key",
                "pref_type",
                "user_id",
                "string_val"
        )));
    }

    // Logged in user object
    public static abstract class LoggedInUser implements TableColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/logged_in_user");

        /**
         * Has no bookkeeping names, only _id, email, two flags and the count expression.
         */
        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                "_id",
                "email",
                "is_primary",
                "is_background_service",
                "count(*) as count"
        )));
    }

    // Account property object
    public static abstract class AccountProperty2 implements TableColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/account_property");

        /**
         * Stores plain name and value pairs with the shared bookkeeping names.
         */
        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                "_id",
                "last_mod_date",
                "rest_state",
                "server_id",
                "name",
                "value"
        )));
    }

    // VBus data object
    public static class VbusData2 implements TableColumns {

        /**
         * Not abstract, like DriverHistory2 and DriverCalc2.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/vbus_data");

        /**
         * Path vbus_data_field directly under the authority.
         */
        public static final Uri CONTENT_FIELD_URI = Uri.parse("content://" + AUTHORITY + "/vbus_data_field");

        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                "_id",
                "asset_id",
                "driver_history_id",
                "engine_coolant_temp",
                "engine_oil_pressure",
                "engine_speed_rpm",
                "engine_total_hours",
                "fuel_rate",
                "fuel_economy",
                "fuel_total_used",
                "last_mod_date",
                "high_res_odometer",
                "ignition",
                "latitude",
                "longitude",
                "rest_state",
                "odometer",
                "parking_brake",
                "pto_status",
                "seat_belt",
                "server_id",
                "throttle",
                "timestamp",
                "trip_odometer",
                "trans_current_gear",
                "user_id",
                "vehicle_speed",
                "vin"
        )));
    }

    // Device manager connection status object
    public static abstract class DeviceManagerConnectionStatus2 implements TableColumns {
        /**
         * Two aliases below, DeviceManagerConnectionStatuses and ConnectionStatusEntity, both
         * share this URI.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/device_manager_connection_status");

        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                "_id",
                "user_id",
                "begin_timestamp",
                "end_timestamp",
                "connection_status"
        )));
    }

    // The same tables under the names that callers use.
    public static abstract class Assets extends Asset2 {
        /**
         * Assigns the same set object as Asset2.COLUMNS, so the two are identical and equally
         * unmodifiable.
         */
        public static final Set<String> FIELD_MAP = COLUMNS;
    }

    public static abstract class DbAsset extends Asset2 {
        /**
         * The same Uri instance as Asset2.CONTENT_URI, under another field name.
         */
        public static final Uri ASSET_CONTENT_URI = CONTENT_URI;
    }

    /**
     * Declares nothing of its own. AssetEvents.CONTENT_URI still names AssetEvent2's field, and
     * reading it through this name initializes AssetEvent2 rather than this subclass.
     */
    public static abstract class AssetEvents extends AssetEvent2 {
    }

    public static abstract class AssetStatuses extends AssetStatus2 {
    }

    public static abstract class DriverCalcs extends DriverCalc2 {
    }

    public static abstract class DriverDailyDocuments extends DriverDailyDocument2 {
    }

    /**
     * One of two empty aliases for the same table. Both resolve to the fields of
     * DeviceManagerConnectionStatus2.
     */
    public static abstract class DeviceManagerConnectionStatuses extends DeviceManagerConnectionStatus2 {
    }

    /**
     * Shares every field with DeviceManagerConnectionStatuses, since both inherit them from one
     * class.
     */
    public static abstract class ConnectionStatusEntity extends DeviceManagerConnectionStatus2 {
    }

    public static abstract class WorkOrders extends Workorder {
    }

    public static abstract class WorkOrderCheckInOuts extends WorkorderCheck {
    }

    /**
     * Aliases the media_workorder table, with the media column set.
     */
    public static abstract class WorkOrderAux extends MediaWorkorder {
    }

    public static abstract class Zones extends Zone2 {
    }

    public static abstract class Facts extends Fact2 {
    }

    public static abstract class MileageColumns extends Mileage2 {
    }

    /**
     * Adds nothing to DvirSignature, so its CONTENT_URI and COLUMNS are that class's fields.
     */
    public static abstract class DvirSignature2 extends DvirSignature {
    }

    public static abstract class DvirPointToMedia2 extends DvirPointToMedia {
    }

    public static abstract class DriverHistoryAsset implements TableColumns {
        /**
         * A separate table, not an alias, at the path driver_history_asset.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/driver_history_asset");

        /**
         * Holds only driver_history_uuid and asset_id, with no _id, even though the class
         * implements TableColumns.
         */
        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                "driver_history_uuid",
                "asset_id"
        )));
    }

    public static abstract class DbUser extends User2 {
        /**
         * The same Uri instance as User2.CONTENT_URI.
         */
        public static final Uri USER_CONTENT_URI = CONTENT_URI;
    }

    public static abstract class DbLoggedInUser extends LoggedInUser {
        /**
         * The same Uri instance as LoggedInUser.CONTENT_URI.
         */
        public static final Uri LOGGED_IN_USER_CONTENT_URI = CONTENT_URI;
    }
}
