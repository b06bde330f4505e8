/*
 * Maps asset rows in a content provider to and from IAsset models, and runs the asset lookups the
 * rest of the library needs. Reading goes through fromCursor, which fills the base columns,
 * decodes the serialized group and the enum columns, then issues further queries for fields,
 * visibility set links and form links. Writing goes the other way: toContentValues builds the
 * asset row, while addInsertOperation and addUpdateOperation append batch operations for the asset
 * row followed by its fields, visibility set links and form links. Every public finder skips rows
 * whose rest_state is DELETING, and the visibility queries also keep only Vehicle and Trailer
 * assets with no deleted_at.
 */
package com.solnonia.vtlib.provider.adapters

import android.content.ContentProviderOperation
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.text.TextUtils
import com.solnonia.model.IAsset
import com.solnonia.model.IAssetGroup
import com.solnonia.model.IFields
import com.solnonia.model.impl.AssetType
import com.solnonia.model.impl.GpsSource
import com.solnonia.model.impl.IftaState
import com.solnonia.model.impl.RegulationMode
import com.solnonia.model.impl.RestState
import com.solnonia.vtlib.model.impl.Asset
import com.solnonia.vtlib.model.impl.EldConfigParam
import com.solnonia.vtlib.provider.VtContract.Assets.CONTENT_FIELD_URI
import com.solnonia.vtlib.provider.VtContract.Assets.CONTENT_JOIN_FIELDS_URI
import com.solnonia.vtlib.provider.VtContract.Assets.CONTENT_JOIN_VISIBILITY_SETS_URI
import com.solnonia.vtlib.provider.VtContract.Assets.CONTENT_TO_FORM_URI
import com.solnonia.vtlib.provider.VtContract.Assets.CONTENT_URI
import com.solnonia.vtlib.provider.VtContract.Assets.CONTENT_VISIBILITY_SET_URI
import com.solnonia.vtlib.provider.VtContract.Assets.FIELD_MAP
import com.solnonia.vtlib.util.EnumParser
import com.solnonia.vtlib.util.ObjectSerializer
import org.joda.time.DateTime

/**
 * Adapter bound to the assets CONTENT_URI and FIELD_MAP, so the inherited helpers (uri,
 * readFirstAndClose, readListAndClose) work against the asset table.
 */
internal class AssetProvider(context: Context) : ModelAdapter<IAsset>(context, CONTENT_URI, FIELD_MAP) {

    /**
     * Builds one asset from the cursor's current row; besides reading columns it runs extra
     * resolver queries keyed by the asset id, so reading a list of N assets costs several more
     * queries per asset.
     */
    override fun fromCursor(cursor: Cursor): IAsset {
        val asset = Asset()
        // Base columns are filled first, so asset.id is already set when the link queries below
        // use it.
        fillFromCursor(cursor, asset)

        val assetGroupBytes = cursor.getBlob(cursor.getColumnIndex("asset_group"))
        // An asset made on the device has no group (AssetMapper leaves the key out for it).
        asset.setAssetGroup(ObjectSerializer.INSTANCE.deserialize(assetGroupBytes) as IAssetGroup?)
        asset.setAssetImageId(cursor.getLong(cursor.getColumnIndex("image")))
        // The null check leaves the asset type at the Asset default instead of handing a null
        // string to the parser; a non-null but unknown name gets the User fallback passed here.
        if (!cursor.isNull(cursor.getColumnIndex("asset_type"))) {
            asset.setAssetType(EnumParser.parseEnum(AssetType::class.java, cursor.getString(cursor.getColumnIndex("asset_type")), AssetType.User))
        }
        asset.setExternalId(cursor.getString(cursor.getColumnIndex("external_id")))
        asset.setExternalUrl(cursor.getString(cursor.getColumnIndex("external_url")))
        // No null check here: the parser is given EITHER_DEVICE as the fallback value to return.
        asset.setGpsSource2(
            EnumParser.parseEnum(
                GpsSource::class.java, cursor.getString(
                    cursor.getColumnIndex("gps_source")
                ), GpsSource.EITHER_DEVICE
            )
        )
        // The column holds epoch milliseconds, turned into a DateTime; a null column leaves the
        // value unset rather than reading it as 0.
        if (!cursor.isNull(cursor.getColumnIndex("deleted_at"))) {
            asset.setDeletedAt(DateTime(cursor.getLong(cursor.getColumnIndex("deleted_at"))))
        }
        if (!cursor.isNull(cursor.getColumnIndex("home_terminal_id"))) {
            asset.setHomeTerminalId(cursor.getLong(cursor.getColumnIndex("home_terminal_id")))
        }
        asset.setImageUrl(cursor.getString(cursor.getColumnIndex("image_url")))
        asset.setName2(cursor.getString(cursor.getColumnIndex("name")))
        if (!cursor.isNull(cursor.getColumnIndex("license_plate"))) {
            asset.setLicensePlate(cursor.getString(cursor.getColumnIndex("license_plate")))
        }
        if (!cursor.isNull(cursor.getColumnIndex("license_plate_state"))) {
            // valueOf needs the exact constant name, so any other stored text throws and lands in
            // the catch below.
            try {
                asset.setIftaState(IftaState.valueOf(cursor.getString(cursor.getColumnIndex("license_plate_state"))))
            } catch (ex: IllegalArgumentException) {
                // Unrecognized state; left unset
            }

        }
        if (!cursor.isNull(cursor.getColumnIndex("odometer_offset_km"))) {
            asset.setOdometerOffsetKm(cursor.getDouble(cursor.getColumnIndex("odometer_offset_km")))
        }
        // ELD is passed as the fallback for a null or unrecognised stored mode.
        asset.setRegulationMode2(
            EnumParser.parseEnum<RegulationMode>(
                RegulationMode::class.java,
                cursor.getString(cursor.getColumnIndex("regulation_mode")),
                RegulationMode.ELD
            )
        )

        if (!cursor.isNull(cursor.getColumnIndex("use_manual_engine_hours"))) {
            asset.setRetired(cursor.getInt(cursor.getColumnIndex("use_manual_engine_hours")) == 1)
        }

        if (!cursor.isNull(cursor.getColumnIndex("use_gps_odometer"))) {
            asset.setActive(cursor.getInt(cursor.getColumnIndex("use_gps_odometer")) == 1)
        }

        asset.setVideoUrl(cursor.getString(cursor.getColumnIndex("video_url")))
        asset.setVin2(cursor.getString(cursor.getColumnIndex("vin")))
        // Visibility sets and form ids live in separate link tables, so they are fetched by asset
        // id rather than read from this row.
        asset.setVisibilitySetIds(getVisibilitySetIds(asset.id))

        val fields = FieldsTable.queryFields(
            resolver, CONTENT_FIELD_URI,
            "asset_id", asset.id
        )
        asset.setFields(fields)
        asset.addFormIds(getFormIds(asset.id))

        return asset
    }

    /**
     * Builds the asset row; enum columns hold the constant name, and fromCursor parses that name
     * back.
     */
    override fun toContentValues(asset: IAsset): ContentValues {
        val values = baseValues(asset)

        // The group is stored as a serialized blob, which fromCursor deserializes back to an
        // IAssetGroup.
        values.put("asset_group", ObjectSerializer.INSTANCE.serialize(asset.assetGroup))
        values.put("image", asset.legacyId)

        // A null type writes SQL NULL explicitly, which fromCursor then skips, leaving the default
        // type.
        when (asset.assetType) {
            null -> values.putNull("asset_type")
            else -> values.put("asset_type", asset.assetType?.name)
        }

        when (asset.regulationMode) {
            null -> values.putNull("regulation_mode")
            else -> values.put("regulation_mode", asset.regulationMode?.name)
        }

        when (asset.gpsSource) {
            null -> values.putNull("gps_source")
            else -> values.put("gps_source", asset.gpsSource.name)
        }

        putValue(values, "deleted_at", asset.createdAt)
        putValue(values, "external_id", asset.label)
        putValue(values, "external_url", asset.legacyName)
        putValue(values, "home_terminal_id", asset.ownerId)
        putValue(values, "image_url", asset.name)
        putValue(values, "license_plate", asset.code)
        putValue(values, "license_plate_state", asset.iftaState)
        putValue(values, "name", asset.description)
        putValue(values, "odometer_offset_km", asset.mileage)
        putValue(values, "use_gps_odometer", asset.isActive)
        putValue(values, "use_manual_engine_hours", asset.isRetired)
        putValue(values, "video_url", asset.legacyCode)
        putValue(values, "vin", asset.serial)

        return values
    }

    /**
     * After the base update, the child rows are replaced rather than diffed: fields through
     * FieldsTable, then each link table is cleared by asset_id and refilled from the model, so a
     * set or form dropped from the model disappears and an empty list leaves no links.
     */
    override fun addUpdateOperation(
        operations: MutableList<ContentProviderOperation>,
        model: IAsset,
        idMatchesId: Boolean,
        idMatchesServerId: Boolean
    ) {
        super.addUpdateOperation(operations, model, idMatchesId, idMatchesServerId)
        FieldsTable.replaceFields(
            operations, resolver, CONTENT_FIELD_URI,
            "asset_id", model as IFields
        )

        // Remove all visibility sets
        var operation = ContentProviderOperation.newDelete(CONTENT_VISIBILITY_SET_URI)
            .withSelection("asset_id=?", arrayOf(model.createdMillis.toString()))
            .build()
        // The delete is queued before the inserts; batch operations run in list order, so the new
        // links are not removed by it.
        operations.add(operation)

        // Add all visibility sets
        for (setId in model.visibilitySetIds) {
            operation = ContentProviderOperation.newInsert(CONTENT_VISIBILITY_SET_URI)
                .withValue("asset_id", model.createdMillis)
                .withValue("visibility_set_id", setId)
                .build()
            operations.add(operation)
        }

        operation = ContentProviderOperation.newDelete(CONTENT_TO_FORM_URI)
            .withSelection("asset_id=?", arrayOf(model.createdMillis.toString()))
            .build()
        operations.add(operation)

        for (formId in model.formIds) {
            operation = ContentProviderOperation.newInsert(CONTENT_TO_FORM_URI)
                .withValue("asset_id", model.createdMillis)
                .withValue("form_id", formId)
                .build()
            operations.add(operation)
        }
    }

    /**
     * Inserts the asset, then its child rows in the same batch, linked to the row the batch has
     * not yet created.
     */
    override fun addInsertOperation(operations: MutableList<ContentProviderOperation>, model: IAsset) {
        super.addInsertOperation(operations, model)
        // Taken right after super adds its operations, so it is the index of the last one it
        // appended; e.g. with 3 queued operations and one insert added, size is 4 and rowIndex is
        // 3.
        val rowIndex = operations.size - 1
        FieldsTable.insertFields(
            operations, resolver,
            CONTENT_FIELD_URI, "asset_id", model as IFields, rowIndex
        )

        // Add all visibility sets
        for (setId in model.visibilitySetIds) {
            // withValueBackReference fills asset_id from the id returned by the operation at
            // rowIndex when the batch is applied, so each link points at the newly inserted asset.
            operations.add(
                ContentProviderOperation.newInsert(CONTENT_VISIBILITY_SET_URI)
                    .withValueBackReference("asset_id", rowIndex)
                    .withValue("visibility_set_id", setId)
                    .build()
            )
        }

        for (formId in model.formIds) {
            operations.add(
                ContentProviderOperation.newInsert(CONTENT_TO_FORM_URI)
                    .withValueBackReference("asset_id", rowIndex)
                    .withValue("form_id", formId)
                    .build()
            )
        }
    }

    /**
     * Finds a live asset whose field named by EldConfigParam.getMacAddress() holds this address;
     * the argument is uppercased, so a lowercase input still matches an uppercase stored value,
     * but a lowercase stored value never matches.
     */
    fun findByMacAddress(macAddress: String): IAsset? {
        val args = arrayOf(
            EldConfigParam.getMacAddress(), macAddress.uppercase(),
            RestState.DELETING.name
        )
        return readFirstAndClose(
            resolver.query(
                CONTENT_JOIN_FIELDS_URI,
                null,
                "SELECT a.* FROM asset a INNER JOIN asset_field f on a._id=f.asset_id WHERE f.name=? and f.value=? and a.rest_state!=?",
                args, null
            )
        )
    }

    /**
     * Returns one page of visible vehicles and trailers, sorted by name ignoring case; limit 20
     * with offset 40 gives assets 41 to 60.
     */
    fun queryVisibleAssets(
        limit: Int,
        offset: Int,
        visibilitySetIds: LongArray
    ): List<IAsset> {

        val visibleSets = visibilitySetIds.toList()

        // DISTINCT is needed because an asset linked to several of the requested sets yields one
        // join row per set.
        val selection = "SELECT DISTINCT a.* FROM asset a" +
                " INNER JOIN asset_visibility_set v on a._id=v.asset_id" +
                " WHERE v.visibility_set_id in (" + TextUtils.join(",", visibleSets) + ")" +
                " AND a.asset_type in (?,?)" +
                " AND a.deleted_at is null" +
                " AND a.rest_state!=?"
        // Bound in order to the three placeholders: the two asset types, then the excluded rest
        // state.
        val args = arrayOf(AssetType.Vehicle.name, AssetType.Trailer.name, RestState.DELETING.name)

        // LIMIT and OFFSET ride on the sort order string, since the query call takes no separate
        // paging argument.
        val sortOrder = "name COLLATE NOCASE ASC LIMIT $limit OFFSET $offset"
        return readListAndClose(
            resolver.query(CONTENT_JOIN_VISIBILITY_SETS_URI, null, selection, args, sortOrder)
        )
    }

    /**
     * Loads live assets by local id; for ids 4 and 9 the selection becomes "_id in (4,9) and
     * deleted_at IS NULL and rest_state !=?".
     */
    fun findByIds(assetIds: List<Long>): List<IAsset> {
        val args = listOf(
            "_id in (" + TextUtils.join(",", assetIds) + ")",
            "deleted_at IS NULL",
            "rest_state !=?"
        )
        return readListAndClose(resolver.query(uri, null, TextUtils.join(" and ", args), arrayOf(RestState.DELETING.name), null))
    }


    /**
     * Same as findByIds but matches server_id, for ids known to the server.
     */
    fun findByServerIds(assetServerIds: List<Long>): List<IAsset> {
        val args = listOf(
            "server_id in (" + TextUtils.join(",", assetServerIds) + ")",
            "deleted_at IS NULL",
            "rest_state !=?"
        )
        return readListAndClose(resolver.query(uri, null, TextUtils.join(" and ", args), arrayOf(RestState.DELETING.name), null))
    }

    /**
     * Counts distinct asset ids under the same filter as findVisibleAssets, so the total agrees
     * with the rows that query returns.
     */
    fun countVisibleAssets(visibilitySetIds: LongArray): Int {
        val visibleSets = visibilitySetIds.toList()

        val selection = "SELECT count(DISTINCT a._id) as count FROM asset a" +
                " INNER JOIN asset_visibility_set v on a._id=v.asset_id" +
                " WHERE v.visibility_set_id in (" + TextUtils.join(",", visibleSets) + ")" +
                " AND a.asset_type in (?,?)" +
                " AND a.deleted_at is null" +
                " AND a.rest_state!=?"
        val args = arrayOf(AssetType.Vehicle.name, AssetType.Trailer.name, RestState.DELETING.name)

        val cursor = resolver.query(
            CONTENT_JOIN_VISIBILITY_SETS_URI,
            null, selection, args, null
        )

        // Stays 0 when the query gives no cursor or no row.
        var numVisibleAssets = 0
        if (cursor != null && cursor.moveToFirst()) {
            numVisibleAssets = cursor.getInt(0)
            cursor.close()
        }
        return numVisibleAssets
    }

    /**
     * Same filter as queryVisibleAssets without paging, returning every match sorted by name
     * ignoring case.
     */
    fun findVisibleAssets(visibilitySetIds: LongArray): List<IAsset> {
        val orderArgs = ArrayList<String>()
        val visibleSets = visibilitySetIds.toList()

        val selection = "SELECT DISTINCT a.* FROM asset a" +
                " INNER JOIN asset_visibility_set v on a._id=v.asset_id" +
                " WHERE v.visibility_set_id in (" + TextUtils.join(",", visibleSets) + ")" +
                " AND a.asset_type in (?,?)" +
                " AND a.deleted_at is null" +
                " AND a.rest_state!=?"
        orderArgs.add(AssetType.Vehicle.name)
        orderArgs.add(AssetType.Trailer.name)
        orderArgs.add(RestState.DELETING.name)
        return readListAndClose(
            resolver.query(
                CONTENT_JOIN_VISIBILITY_SETS_URI, null,
                selection, orderArgs.toTypedArray(), "name COLLATE NOCASE ASC"
            )
        )
    }

    /**
     * Exact match on name, unlike the case-insensitive sort used elsewhere; when several assets
     * share the name only the first row read is returned.
     */
    fun findByName(assetName: String): IAsset? {
        val selection = "rest_state!=? AND name==?"
        val args = arrayOf(RestState.DELETING.name, assetName)
        return readFirstAndClose(resolver.query(uri, null, selection, args, null))
    }

    /**
     * Collects the form ids linked to the asset in ascending order; a missing cursor gives an
     * empty list, and an empty cursor exits the loop at once.
     */
    private fun getFormIds(retAssetId: Long): List<Long> {
        val cursor = resolver.query(
            CONTENT_TO_FORM_URI, arrayOf("form_id"), "asset_id=?",
            arrayOf(retAssetId.toString()), "form_id ASC"
        )
        val formIds = ArrayList<Long>()

        if (cursor != null) {
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                formIds.add(cursor.getLong(0))
                cursor.moveToNext()
            }

            cursor.close()
        }

        return formIds
    }

    /**
     * The array is sized from the cursor's row count, so each row fills exactly one slot; no sort
     * order is given, so the id order is whatever the provider returns.
     */
    private fun getVisibilitySetIds(retAssetId: Long): LongArray {
        val cursor = resolver.query(
            CONTENT_VISIBILITY_SET_URI, arrayOf("visibility_set_id"), "asset_id=?",
            arrayOf(retAssetId.toString()), null
        )
        var visibilityIds = LongArray(0)

        if (cursor != null) {
            visibilityIds = LongArray(cursor.count)
            cursor.moveToFirst()
            var i = 0
            while (!cursor.isAfterLast) {
                visibilityIds[i] = cursor.getLong(0)
                cursor.moveToNext()
                i++
            }

            cursor.close()
        }

        return visibilityIds
    }
}
