package com.solnonia.vtlib.form.pdf

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import android.util.Xml
import com.google.firebase.crash.FirebaseCrash
import com.solnonia.model.IAsset
import com.solnonia.model.IDriverDaily
import com.solnonia.model.impl.AssetType
import com.solnonia.model.impl.OdometerUnits
import com.solnonia.vtlib.R
import com.solnonia.vtlib.exception.ReportException
import com.solnonia.vtlib.crashreports.CrashLogger
import com.solnonia.vtlib.mapping.XmlUtils
import com.solnonia.vtlib.mapping.XmlUtils.writeTextTag
import com.solnonia.vtlib.media.Media
import com.solnonia.vtlib.media.MediaUtils
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.model.impl.Dvir
import com.solnonia.vtlib.model.impl.DvirArea
import com.solnonia.vtlib.model.impl.DvirForm
import com.solnonia.vtlib.model.impl.DvirPoint
import com.solnonia.vtlib.util.AssetRepository
import com.solnonia.vtlib.util.DailyLogCalculator
import com.solnonia.vtlib.util.DailyLogCalculator.OdometerSegments
import com.solnonia.vtlib.util.DeviceSessionHelper
import com.solnonia.vtlib.util.FileUtils
import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat
import org.xmlpull.v1.XmlSerializer
import java.io.ByteArrayOutputStream
import java.io.IOException

class PdfInspXmlSerializer {
    /**
     * Null namespace, so every element is written without a namespace.
     */
    private val namespace : String? = null
    private val outputBuffer : ByteArrayOutputStream
    private val dvirs : List<Dvir>?
    private val driverDaily : IDriverDaily
    /**
     * Starts as a fresh platform serializer, but writeTo swaps it for the caller's, and every
     * later write goes to that one.
     */
    private var serializer : XmlSerializer
    private val userSession : IUserSession
    private val equipmentUtil : AssetRepository
    private val copyright : String
    private val accountToken : String
    private val context : Context
    /**
     * The same charset is used for the XML declaration and for decoding the buffer, so the text
     * matches the bytes written.
     */
    private val encoding : String? = "ISO-8859-1"

    constructor(context : Context, userSession : IUserSession, equipmentUtil : AssetRepository, dvirs : List<Dvir>?, daily : IDriverDaily, accountToken : String, copyright : String) {
        this.serializer = Xml.newSerializer()
        this.outputBuffer = ByteArrayOutputStream()
        this.context = context.applicationContext
        this.userSession = userSession
        this.equipmentUtil = equipmentUtil
        this.dvirs = dvirs
        this.driverDaily = daily
        this.accountToken = accountToken
        this.copyright = copyright
    }

    /**
     * Writes only the inspections element and no document start, root tag or header. The caller
     * must have opened the document and must close and flush it afterwards.
     */
    @Throws(IOException::class)
    fun writeTo(serializer : XmlSerializer, certifiedOnly : Boolean) {
        this.serializer = serializer
        this.writeInspections(certifiedOnly)
    }

    /**
     * Returns null after logging and reporting when the serializer raises IOException. On success
     * it returns the whole buffered document decoded as ISO-8859-1.
     */
    fun toXmlString() : String? {
        try {
            this.serializer.setOutput(this.outputBuffer, this.encoding)
            this.serializer.startDocument(this.encoding, false)
            this.serializer.startTag(namespace, "reports")
            this.writeHeader()
            this.writeInspections(false)
            this.serializer.endTag(namespace, "reports")
            this.serializer.endDocument()
            this.serializer.flush()
            return this.outputBuffer.toString(this.encoding)
        } catch (e : IOException) {
            Log.e("PdfInspXmlSerializer", "Error serializing pdf logs.", e)
            CrashLogger.logException(e)
            FirebaseCrash.report(ReportException("PdfInspXmlSerializer: Error serializing pdf logs.", e))
            return null
        } finally {
            // Runs on both the success and the failure path.
            FileUtils.closeQuietly(this.outputBuffer)
        }
    }

    /**
     * The logo is decoded from a bundled drawable and embedded as Base64 text, so the report
     * carries its own image.
     */
    @Throws(IOException::class)
    private fun writeHeader() {
        XmlUtils.writeTextTag(this.serializer, "copyright", this.copyright, namespace)
        XmlUtils.writeTextTag(this.serializer, "accountToken", this.accountToken, namespace)
        XmlUtils.writeTextTag(this.serializer, "logo", PdfSender.bitmapToBase64(BitmapFactory.decodeResource(this.context.resources, R.drawable.ic_logo_large), false), namespace)
    }

    /**
     * Writes nothing at all when the inspection list is null, but an empty list still gives an
     * inspections element containing just showAllInsp.
     */
    @Throws(IOException::class)
    private fun writeInspections(certifiedOnly : Boolean) {
        if (this.dvirs != null) {
            this.serializer.startTag(namespace, "inspections")
            XmlUtils.writeTextTag(this.serializer, "showAllInsp", this.context.resources.getString(R.string.show_all_insp), namespace)
            for (dvir in this.dvirs) {
                // With certifiedOnly false every inspection is written; with true, uncertified
                // ones are skipped.
                if (!certifiedOnly || dvir.isCertified) {
                    this.writeInspection(dvir)
                }
            }

            this.serializer.endTag(namespace, "inspections")
        }

    }

    /**
     * The asset comes from the user session, not from the inspection, so every inspection in one
     * report gets the same imeNo value.
     */
    @Throws(IOException::class)
    private fun writeInspection(dvir : Dvir) {
        val asset = this.equipmentUtil.getSessionAsset(this.userSession)
        var yml : String = asset.vin
        // When the VIN starts with the repository prefix, only the first character is removed.
        if (yml.startsWith(AssetRepository.vinPrefix)) {
            yml = yml.substring(1)
        }

        var vin : String? = null
        // The repository's trailerNone asset gives an empty imeNo instead of its VIN.
        vin = if(asset == AssetRepository.trailerNone)
            ""
            else
                yml

        var remarks : String = dvir.generalComments ?: ""
        var equipmentCondition = dvir.equipmentCondition?.getLabel() ?: ""
        var inspectionType : String = dvir.inspectionType?.name ?: ""
        var inspectorType : String = dvir.inspectorType?.name ?: ""
        var status : String =  dvir.status?.name ?: ""
        var startDate = ""
        // A start time at epoch zero counts as unset and leaves startDate empty. Other times print
        // as ISO-8601 with milliseconds and offset.
        if (dvir.startTime != DateTime(0L)) {
            startDate = ISODateTimeFormat.dateTime().print(dvir.startTime)
        }

        var endDate = ""
        val endTime : DateTime? = dvir.endTime
        // Both a null end time and epoch zero leave endDate empty.
        if (endTime != null) {
            if (endTime != DateTime(0L)) {
                endDate = ISODateTimeFormat.dateTime().print(endTime)
            }
        }


        this.serializer.startTag(namespace, "inspection")
        writeTextTag(this.serializer, "equipmentCondition", equipmentCondition, namespace)
        writeTextTag(this.serializer, "endDate", endDate, namespace)
        writeTextTag(this.serializer, "imeNo", vin, namespace)
        writeTextTag(this.serializer, "inspectionType", inspectionType, namespace)
        writeTextTag(this.serializer, "inspectorType", inspectorType, namespace)
        writeTextTag(this.serializer, "remarks", remarks, namespace)
        writeTextTag(this.serializer, "signature", this.signatureString(dvir), namespace)
        writeTextTag(this.serializer, "startDate", startDate, namespace)
        writeTextTag(this.serializer, "status", status, namespace)
        writeTextTag(this.serializer, "trailerId", this.trailerNames(dvir), namespace)
        // tripType repeats the inspection type value.
        writeTextTag(this.serializer, "tripType", inspectionType, namespace)
        writeTextTag(this.serializer, "truckId", this.vehicleNames(dvir), namespace)
        // The carrier and carrierDotNumber elements are left out entirely when their source value
        // is null, rather than written empty.
        var carrier : String? = this.driverDaily.signatureName
        if (carrier != null) {
            writeTextTag(this.serializer, "carrier", carrier, namespace)
        }

        val carrierDotNumber : String? = this.driverDaily.carrierName
        if (carrierDotNumber != null) {
            writeTextTag(this.serializer, "carrierDotNumber", carrierDotNumber, namespace)
        }

        writeTextTag(this.serializer, "driverEmail", this.driverDaily.driverName, namespace)
        writeTextTag(this.serializer, "driverName", this.driverDaily.ruleSet, namespace)
        // Takes the last odometer segment, then the last row of its view. Column 1 of that row is
        // the fallback reading in kilometres.
        var segments : List<OdometerSegments> = DailyLogCalculator.INSTANCE.buildOdometerSegments(this.userSession, this.driverDaily)
        var segment : OdometerSegments = segments[segments.size - 1]
        val segmentsView = segment.getSegmentsView()
        var odometerKm = segmentsView[segmentsView.size - 1][1]
        var odometerText = dvir.odometerKm

        // Fall back to the last recorded odometer when the inspection has none
        if (java.lang.Double.isNaN(odometerText)) {
            odometerText = odometerKm
        }

        var odometerUnits = this.userSession.preferenceUtil.odometerUnits
        // The reading is converted from kilometres to the user's preferred units, then rounded to
        // a whole number. For example, a converted 1234.5 is written as 1235.
        val odometer = Math.round(DeviceSessionHelper.convertOdometer(odometerText, OdometerUnits.KILOMETERS, odometerUnits))
        writeTextTag(this.serializer, "endOdometer", odometer.toString(), namespace)
        var mainAddress : String? = this.driverDaily.restartCycle
        if (mainAddress != null) {
            writeTextTag(this.serializer, "mainAddress", mainAddress, namespace)
        }

        writeTextTag(this.serializer, "odometerUnit", odometerUnits.getLabel(), namespace)
        // The forms are written after all the scalar fields, so they close out each inspection
        // element.
        var forms : List<DvirForm> = dvir.dvirForms
        this.writeForms(forms)
        this.serializer.endTag(namespace, "inspection")
    }

    /**
     * Returns an empty string when there is no signature media. Otherwise it decodes the signature
     * file and returns it as Base64.
     */
    private fun signatureString(dvir : Dvir) : String {
        var signImageString = ""

        if (dvir.signature != null) {
            var signMedia : Media = dvir.signature
            var signImageBitmap  = BitmapFactory.decodeFile(signMedia.absolutePath)
            signImageString = PdfSender.bitmapToBase64(signImageBitmap, false)
        }

        return signImageString
    }

    /**
     * Joins the descriptions of Vehicle assets linked from the forms with commas, for example
     * "T1,T2". Forms with no equipment id, or with an id the repository does not know, are
     * skipped.
     */
    private fun vehicleNames(dvir : Dvir ) : String {
        var sb : StringBuilder = StringBuilder()

        var forms : List<DvirForm> = dvir.dvirForms

        for (form : DvirForm in forms) {

            var id : Long? = form.getEquipmentId()
            if (id != null) {
                var equipment : IAsset? = this.equipmentUtil.getAssetById(id)
                if (equipment != null && equipment.getAssetType() == AssetType.Vehicle) {
                    if (sb.length > 0) {
                        sb.append(",")
                    }
                    sb.append(equipment.getDescription())
                }
            }
        }

        return sb.toString()
    }

    /**
     * Same walk as vehicleNames, but keeps only Trailer assets. No matching forms gives an empty
     * string.
     */
    private fun trailerNames(dvir : Dvir) : String {
        val sb : StringBuilder =  StringBuilder()

        val forms : List<DvirForm> = dvir.dvirForms
        for (form : DvirForm in forms) {
            val id : Long? = form.getEquipmentId()
            if (id!= null) {
                val equipment : IAsset? = this.equipmentUtil.getAssetById(id)
                if (equipment != null && equipment.getAssetType() == AssetType.Trailer) {
                    if (sb.length > 0) {
                        sb.append(",")
                    }
                    sb.append(equipment.getDescription())
                }
            }
        }
        return sb.toString()
    }

    /**
     * Each form gives a form element with its name and its areas, and the areas give their items.
     */
    @Throws(IOException::class)
    private fun writeForms(forms : List<DvirForm>) {
        this.serializer.startTag(namespace, "forms")

        for (form : DvirForm in forms) {
            this.serializer.startTag(namespace, "form")
            writeTextTag(this.serializer, "name", form.getName(), namespace)
            var areas : List<DvirArea> = form.dvirAreaList
            this.writeAreas(areas)
            this.serializer.endTag(namespace, "form")
        }

        this.serializer.endTag(namespace, "forms")
    }

    @Throws(IOException::class)
    private fun writeAreas(areas : List<DvirArea>) {
        this.serializer.startTag(namespace, "areas")
        for (area : DvirArea in areas) {
            this.serializer.startTag(namespace, "area")
            writeTextTag(this.serializer, "name", area.getName(), namespace)
            var items : List<DvirPoint> = area.dvirPointList
            writeItems(items)
            this.serializer.endTag(namespace, "area")
        }
        this.serializer.endTag(namespace, "areas")
    }

    /**
     * Each item always gets an images element, even when it has no media.
     */
    @Throws(IOException::class)
    private fun writeItems(items : List<DvirPoint>) {
        this.serializer.startTag(namespace, "items")
        for (item : DvirPoint in items) {
            var media : List<Media> = item.getMedia()
            this.serializer.startTag(namespace, "item")
            val _value : String = item.getValue() ?: ""
            writeTextTag(this.serializer, "name", item.getName(), namespace)
            // The element name is taken from the item's type string with "Point" replaced by
            // "Item". For example, a type "TextPoint" gives a TextItem element holding the value,
            // or empty text when the value is null.
            writeTextTag(this.serializer, item.getType().getType().replace("Point", "Item"), _value, namespace)
            writeTextTag(this.serializer, "comment", item.getComment() ?: "", namespace)
            this.serializer.startTag(namespace, "images")

            for (m : Media in media) {
                this.writeImage(m)
            }

            this.serializer.endTag(namespace, "images")
            this.serializer.endTag(namespace, "item")
        }

        this.serializer.endTag(namespace, "items")
    }

    /**
     * Decodes the media file, rotates it by the degrees MediaUtils reports for that media, and
     * embeds the result as Base64 in an image element.
     */
    @Throws(IOException::class)
    private fun writeImage(media: Media) {
        val imgDegrees: Int = MediaUtils.getRotationDegrees(media)
        val imgBitmap : Bitmap?= BitmapFactory.decodeFile(media.absolutePath)
        val rotatedImageBitmap : Bitmap? = MediaUtils.rotateBitmap(imgBitmap, imgDegrees)
        val imageStr : String = PdfSender.bitmapToBase64(rotatedImageBitmap, true)
        writeTextTag(this.serializer, "image", imageStr, namespace)
    }
}
