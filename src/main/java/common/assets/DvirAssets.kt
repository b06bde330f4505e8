package common.assets

import com.solnonia.model.IAsset
import com.solnonia.model.impl.AssetType
import com.solnonia.vtlib.util.AssetRepository

/**
 * Whether a DVIR can be made for the asset: a real vehicle or trailer, not the "no trailer"
 * choice of the equipment lists.
 */
fun isDvirAsset(asset: IAsset): Boolean =
        asset !== AssetRepository.TRAILER_NONE &&
                (asset.assetType == AssetType.Vehicle || asset.assetType == AssetType.Trailer)
