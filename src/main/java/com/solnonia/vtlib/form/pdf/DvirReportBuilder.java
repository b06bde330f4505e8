/*
 * Turns a list of driver vehicle inspection records (Dvir) into PDF report pages. The constructor
 * calls indexDvirs, which walks every form, area and point once and builds areasByForm,
 * notedPoints, lastDvir and postTripDvir; every later step reads these fields. generate then adds
 * the header, the form sections, the finish section and the notes pages to the PdfPaginator, in
 * that order, so they appear in that order. It then writes the file unless skipAttachment is set.
 * The header, finish section and file name read dvirs.get(0) and lastDvir, so generate needs a
 * non-null, non-empty list.
 */
package com.solnonia.vtlib.form.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java8.util.function.Function;
import java8.util.function.Predicate;
import java8.util.stream.StreamSupport;
import java8.util.stream.Collectors;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.form.view.TriStateValue;
import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.impl.AssetType;
import com.solnonia.model.impl.OdometerUnits;
import com.solnonia.vtlib.form.model.InspectionType;
import com.solnonia.vtlib.form.model.InspectorType;
import com.solnonia.vtlib.media.Media;
import com.solnonia.vtlib.media.MediaUtils;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.Dvir;
import com.solnonia.vtlib.model.impl.DvirArea;
import com.solnonia.vtlib.model.impl.DvirForm;
import com.solnonia.vtlib.model.impl.DvirPoint;
import com.solnonia.vtlib.util.AssetRepository;
import com.solnonia.vtlib.util.DailyLogCalculator;
import com.solnonia.vtlib.util.DeviceSessionHelper;
import com.solnonia.vtlib.util.FileUtils;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;

class DvirReportBuilder extends FormReportBase {

    /**
     * Maps form name to its areas, in the order each area was first seen. Area names are unique
     * within a list. Because this is a HashMap, forms come out in hash order, not input order.
     */
    private HashMap<String, List<DvirReportBuilder.InspectionArea>> areasByForm;
    /**
     * Each point with a non-empty comment or at least one media item, in traversal order. A point
     * with the same name in two Dvirs is added twice.
     */
    private List<DvirPoint> notedPoints;
    private List<Dvir> dvirs;
    /**
     * Last POST_TRIP Dvir in list order, because later matches overwrite earlier ones; null when
     * there is none.
     */
    private Dvir postTripDvir;
    /**
     * Final element of dvirs; null when the list is null or empty.
     */
    private Dvir lastDvir;
    private IDriverDaily driverDaily;
    /**
     * Collects the inflated views into pages; created here with a null second argument, or
     * supplied by the caller through the four-argument constructor.
     */
    private PdfPaginator writer;

    /**
     * When true, generate still adds every view to the writer but skips writePdf.
     */
    private boolean skipAttachment = false;

    /**
     * Indexing runs once here, so the Dvir contents must be complete before construction.
     */
    DvirReportBuilder(Context context, IDriverDaily driverDaily,
                      List<Dvir> dvirs)
    {
        super(context);
        this.notedPoints = new ArrayList<>();
        this.areasByForm = new HashMap<>();
        this.dvirs = dvirs;
        this.driverDaily = driverDaily;
        this.writer = new PdfPaginator(context, null);
        indexDvirs();
    }

    DvirReportBuilder(Context context, IDriverDaily driverDaily,
                      List<Dvir> dvirs, PdfPaginator writer)
    {
        super(context);
        this.notedPoints = new ArrayList<>();
        this.areasByForm = new HashMap<>();
        this.dvirs = dvirs;
        this.driverDaily = driverDaily;
        this.writer = writer;
        indexDvirs();
    }

    /**
     * Merges all Dvirs into one tree: form name, then area (matched by name), then item (matched
     * by point name), then one feedback per InspectorType holding a result for each inspection
     * type. For example, a DRIVER PRE_TRIP Dvir and a MECHANIC POST_TRIP Dvir that both have a
     * point "Brakes" give one item with two feedback entries: DRIVER with only the pre-trip result
     * set, MECHANIC with only the post-trip result set, and every other result NEUTRAL. A null
     * list leaves everything empty.
     */
    private void indexDvirs()
    {
        if (dvirs != null) {
            lastDvir = dvirs.isEmpty() ? null : dvirs.get(dvirs.size() - 1);

            for (Dvir dvir : dvirs) {
                // Not an else-branch: a post-trip Dvir is still indexed below like any other.
                if (dvir.getInspectionType() == InspectionType.POST_TRIP) {
                    postTripDvir = dvir;
                }
                for (DvirForm dvirForm : dvir.getDvirForms()) {
                    for (DvirArea area : dvirForm.getAreas()) {
                        for (DvirPoint point : area.getDvirPoints()) {
                            // A fresh list is made for each point and thrown away when the form is
                            // already present.
                            List<DvirReportBuilder.InspectionArea> inspectionAreas =
                                    new ArrayList<>();
                            if (areasByForm.containsKey(dvirForm.getName())) {
                                inspectionAreas = areasByForm.get(dvirForm.getName());
                            }

                            // InspectionArea equality is by name only, so indexOf finds an
                            // existing area with the same name. The lookup is a linear scan.
                            DvirReportBuilder.InspectionArea inspectionArea =
                                    new DvirReportBuilder.InspectionArea(area.getName());
                            if (inspectionAreas.indexOf(inspectionArea) != -1) {
                                inspectionArea =
                                        inspectionAreas.get(inspectionAreas.indexOf(inspectionArea));
                            } else {
                                inspectionAreas.add(inspectionArea);
                            }

                            // Items also match by name. When the item already exists, the existing
                            // one is reused, so the description stays the comment of the first
                            // point with that name.
                            DvirReportBuilder.InspectionItem inspectionItem =
                                    new DvirReportBuilder.InspectionItem(point.getName(),
                                            point.getComment());
                            // The noted test does not depend on the point's value: a passed point
                            // with a photo is still listed.
                            if (!TextUtils.isEmpty(point.getComment())
                                    || point.getMedia().size() > 0)
                            {
                                notedPoints.add(point);
                            }

                            List<DvirReportBuilder.InspectionItem> inspectionItems =
                                    inspectionArea.getItems();
                            boolean itemExists = false;
                            if (inspectionItems.indexOf(inspectionItem) != -1) {
                                inspectionItem =
                                        inspectionItems.get(inspectionItems.indexOf(inspectionItem));
                                itemExists = true;
                            }

                            // A second Dvir with the same inspector type and the same inspection
                            // type replaces the earlier result: the last one in list order wins.
                            DvirReportBuilder.InspectionFeedback feedback =
                                    new DvirReportBuilder.InspectionFeedback(dvir.getInspectorType());
                            if (inspectionItem.getFeedbackByInspector()
                                    .containsKey(dvir.getInspectorType()))
                            {
                                feedback =
                                        inspectionItem.getFeedbackByInspector()
                                                .get(dvir.getInspectorType());
                            }

                            // An empty or null value counts as NEUTRAL; only non-empty text goes
                            // through fromText.
                            TriStateValue triStateValue = TriStateValue.NEUTRAL;
                            if (!TextUtils.isEmpty(point.getValue())) {
                                triStateValue = TriStateValue.fromText(point.getValue());
                            }

                            // Only the slot matching the inspection type changes, so results from
                            // Dvirs of other types survive on the same feedback.
                            switch (dvir.getInspectionType()) {
                            case PRE_TRIP:
                                feedback.setPreTripResult(triStateValue);
                                break;
                            case POST_TRIP:
                                feedback.setPostTripResult(triStateValue);
                                break;
                            case AD_HOC:
                                feedback.setAdhocResult(triStateValue);
                                break;
                            }

                            // Needed when the feedback was just created. For an existing entry it
                            // stores the same object again.
                            inspectionItem.getFeedbackByInspector()
                                    .put(dvir.getInspectorType(), feedback);
                            // A new item joins the area's list only here, after its feedback is
                            // filled in.
                            if (!itemExists) {
                                inspectionArea.getItems().add(inspectionItem);
                            }

                            // Registers a newly made list; for a known form it puts back the same
                            // list reference.
                            areasByForm.put(dvirForm.getName(), inspectionAreas);
                        }
                    }
                }
            }
        }
    }

    void setSkipAttachment(boolean skipAttachment) {
        this.skipAttachment = skipAttachment;
    }

    /**
     * The order of the calls sets page order. addNotes starts a new page first, so notes and
     * photos always begin on their own page.
     */
    @Override
    public void generate() throws FileNotFoundException {
        addHeader();
        addFormSections();
        addFinishSection();
        addNotes();
        // The file name is built from the session id and the first Dvir.
        if (!skipAttachment)
            writer.writePdf(FileUtils.buildDvirFileName(getSession().getSessionId(), dvirs.get(0)));
    }

    /**
     * Mixes two records: the start time comes from the first Dvir, while location, assets,
     * odometer and end time come from lastDvir.
     */
    private void addHeader()
    {
        Dvir dvir = dvirs.get(0);
        View headerLayout = getInflater().inflate(R.layout.hos_pdf_dvir_header_layout, null);

        // Comma-joined serials of the last Dvir's trailer assets. An empty result is shown as
        // "None" on the page.
        String trailerSerials = getAssetNumbers(lastDvir, AssetType.Trailer);
        IUserSession session = getSession();

        // Takes the last entry of the last segment's view and reads index 1 of it as a kilometre
        // value. Both lists must be non-empty, or get(size - 1) throws.
        List<DailyLogCalculator.OdometerSegments> odometerSegments = DailyLogCalculator.INSTANCE.buildOdometerSegments(session, driverDaily);
        double[] odometerSegment =
                (double[]) odometerSegments.get(odometerSegments.size() - 1)
                        .getSegmentsView()
                        .get(odometerSegments.get(odometerSegments.size() - 1).getSegmentsView().size() -1);

        // A NaN odometer on lastDvir means no reading was recorded, so the segment value is used
        // instead.
        double odometerKm = Double.isNaN(lastDvir.getOdometerKm()) ?  odometerSegment[1] : lastDvir.getOdometerKm();

        OdometerUnits odometerUnits = session.getPreferenceUtil().getOdometerUnits();
        long displayOdometer;

        // The distance is converted from kilometres to the user's unit, then Math.round makes it
        // whole: 1234.5 becomes 1235 and 1234.4 becomes 1234.
        displayOdometer = Math.round(DeviceSessionHelper.companion.convert(odometerKm,
                OdometerUnits.KILOMETERS, odometerUnits));

        String startDvirText = dvir.getStartTime().toString("MM/dd/YY hh:mm a");
        // A time equal to the epoch, DateTime(0L), is treated as unset and shown blank rather than
        // as a 1970 date.
        if (dvir.getStartTime().equals(new DateTime(0L))) {
            startDvirText = "";
        }

        String postDvirText = lastDvir.getEndTime().toString("MM/dd/YY hh:mm a");
        if (lastDvir.getEndTime().equals(new DateTime(0L))) {
            postDvirText = "";
        }

        String postTripText = "";

        // Only the date is shown here, and it is taken from the post-trip start time, not its end
        // time.
        if(postTripDvir != null) {
            postTripText = postTripDvir.getStartTime().toString("MM/dd/YY");
        }

        ((TextView)headerLayout.findViewById(R.id.carrierNameTv)).setText(driverDaily.getSignatureName());
        ((TextView)headerLayout.findViewById(R.id.usDotNumberTv)).setText(driverDaily.getCarrierName());
        ((TextView)headerLayout.findViewById(R.id.driverNameTv)).setText(driverDaily.getRuleSet());
        ((TextView)headerLayout.findViewById(R.id.locationTv)).setText(lastDvir.getLocation());
        ((TextView)headerLayout.findViewById(R.id.truckTractorIdTv)).setText(getAssetIds(lastDvir, AssetType.Vehicle));
        ((TextView)headerLayout.findViewById(R.id.trailerIdTv)).setText(getAssetIds(lastDvir, AssetType.Trailer));
        ((TextView)headerLayout.findViewById(R.id.imeNumberTv)).setText(TextUtils.isEmpty(trailerSerials) ? "None" : trailerSerials);
        ((TextView)headerLayout.findViewById(R.id.odometerReadingTv)).setText(
                String.valueOf(displayOdometer) + " " + odometerUnits.getLabel());
        ((TextView)headerLayout.findViewById(R.id.startInspectionTv)).setText(startDvirText);
        ((TextView)headerLayout.findViewById(R.id.endInspectionTv)).setText(postDvirText);
        ((TextView)headerLayout.findViewById(R.id.dateOfPostTripTv)).setText(postTripText);

        writer.addToPage(headerLayout);
    }

    /**
     * For each form it adds a form title view, then for each area an area title view followed by
     * that area's item rows. All of these go straight to the writer, so the paginator decides
     * where pages break.
     */
    private void addFormSections() {

        for (HashMap.Entry<String, List<DvirReportBuilder.InspectionArea>> formEntry :
                areasByForm.entrySet()) {

            View formView = createFormView(formEntry.getKey());
            writer.addToPage(formView);

            for (DvirReportBuilder.InspectionArea inspectionArea : formEntry.getValue()) {

                View areaView = createAreaView(inspectionArea.getName());
                writer.addToPage(areaView);

                addItemRows(inspectionArea.getItems());
            }
        }
    }

    private View createFormView(String name)
    {
        ViewGroup formLayout =
                (ViewGroup) getInflater().inflate(R.layout.hos_pdf_dvir_form, null);
        ((TextView) formLayout.findViewById(R.id.formNameTv)).setText(name);
        return formLayout;
    }

    private View createAreaView(String name)
    {
        ViewGroup areaLayout =
                (ViewGroup) getInflater().inflate(R.layout.hos_pdf_dvir_area, null);
        ((TextView) areaLayout.findViewById(R.id.areaNameTv)).setText(name);
        return areaLayout;
    }

    /**
     * Lays out items two per wrapper: odd positions go in the left column, even positions in the
     * right. A wrapper is sent to the writer after each even item or after the last item. With 5
     * items the wrappers hold (1,2), (3,4) and (5), and only the last one shows its divider. An
     * empty list adds nothing.
     */
    private void addItemRows(List<DvirReportBuilder.InspectionItem> items)
    {
        View itemsWrapper = null;
        int index = 0;
        for (DvirReportBuilder.InspectionItem inspectionItem : items) {

            // index is 1-based, so the first item (index 1) is odd and goes left.
            index++;

            if (itemsWrapper == null) {
                itemsWrapper = getInflater().inflate(R.layout.hos_pdf_dvir_items_wrapper, null);
            }

            ViewGroup itemRow;
            ViewGroup column;
            if (index % 2 != 0) {
                column = (ViewGroup) itemsWrapper.findViewById(R.id.left);
            } else {
                column = (ViewGroup) itemsWrapper.findViewById(R.id.right);
            }

            // Inflated against the column with attachToRoot false, so the row gets the column's
            // layout params but is only attached by the addView below.
            itemRow = (ViewGroup) getInflater().inflate(R.layout.hos_pdf_dvir_item_row, column, false);
            ((TextView) itemRow.findViewById(R.id.itemNameTv)).setText(inspectionItem.getName());
            // add feedback icons
            for (HashMap.Entry<InspectorType, DvirReportBuilder.InspectionFeedback> feedbackEntry : inspectionItem.getFeedbackByInspector()
                    .entrySet()) {

                // Each inspector's three results go into that inspector's three icon slots. Icons
                // for inspectors with no entry, or for types other than the three checked, keep
                // whatever the row layout defines.
                TriStateValue preTrip = feedbackEntry.getValue().getPreTripResult();
                if (feedbackEntry.getKey() == InspectorType.DRIVER) {
                    ((ImageView) itemRow.findViewById(R.id.driverPreTripPointFeedbackIv))
                            .setImageResource(getFeedbackIcon(preTrip));
                } else if (feedbackEntry.getKey() == InspectorType.MECHANIC) {
                    ((ImageView) itemRow.findViewById(R.id.mechanicPreTripPointFeedbackIv))
                            .setImageResource(getFeedbackIcon(preTrip));
                } else if (feedbackEntry.getKey() == InspectorType.OTHER) {
                    ((ImageView) itemRow.findViewById(R.id.otherPreTripPointFeedbackIv))
                            .setImageResource(getFeedbackIcon(preTrip));
                }

                TriStateValue postTrip = feedbackEntry.getValue().getPostTripResult();
                if (feedbackEntry.getKey() == InspectorType.DRIVER) {
                    ((ImageView) itemRow.findViewById(R.id.driverPostTripPointFeedbackIv))
                            .setImageResource(getFeedbackIcon(postTrip));
                } else if (feedbackEntry.getKey() == InspectorType.MECHANIC) {
                    ((ImageView) itemRow.findViewById(R.id.mechanicPostTripPointFeedbackIv))
                            .setImageResource(getFeedbackIcon(postTrip));
                } else if (feedbackEntry.getKey() == InspectorType.OTHER) {
                    ((ImageView) itemRow.findViewById(R.id.otherPostTripPointFeedbackIv))
                            .setImageResource(getFeedbackIcon(postTrip));
                }

                TriStateValue adhoc = feedbackEntry.getValue().getAdhocResult();
                if (feedbackEntry.getKey() == InspectorType.DRIVER) {
                    ((ImageView) itemRow.findViewById(R.id.driverAdhocPointFeedbackIv))
                            .setImageResource(getFeedbackIcon(adhoc));
                } else if (feedbackEntry.getKey() == InspectorType.MECHANIC) {
                    ((ImageView) itemRow.findViewById(R.id.mechanicAdhocPointFeedbackIv))
                            .setImageResource(getFeedbackIcon(adhoc));
                } else if (feedbackEntry.getKey() == InspectorType.OTHER) {
                    ((ImageView) itemRow.findViewById(R.id.otherAdhocPointFeedbackIv))
                            .setImageResource(getFeedbackIcon(adhoc));
                }
            }
            column.addView(itemRow);

            // Flushing on the last item stops an odd final item from being lost. Clearing
            // itemsWrapper makes the next item inflate a fresh wrapper.
            if (index % 2 == 0 || index == items.size()) {
                itemsWrapper.findViewById(R.id.wrapperDivider)
                        .setVisibility(index == items.size() ? View.VISIBLE : View.GONE);
                writer.addToPage(itemsWrapper);
                itemsWrapper = null;
            }
        }
    }

    /**
     * Fills the closing block from lastDvir: its general comments, one equipment-condition
     * checkbox and its signature. The post-trip signature is added separately.
     */
    private void addFinishSection() {

        View finishSectionLayout =
                getInflater().inflate(R.layout.hos_pdf_dvir_finish_layout, null);

        ((TextView)finishSectionLayout.findViewById(R.id.remarksTv)).setText(lastDvir.getGeneralComments());

        int checkboxResId = R.drawable.insp_checked;
        // Only the matching checkbox gets the checked image; the other two keep the layout's
        // default.
        switch (lastDvir.getEquipmentCondition()) {
        case DEFECTS_CORRECTED:
            ((ImageView)finishSectionLayout.findViewById(R.id.dvirDefectsCorrectedIv))
                    .setImageResource(checkboxResId);
            break;
        case UNSATISFACTORY:
            ((ImageView)finishSectionLayout.findViewById(R.id.dvirConditionUnsatisfactoryIv))
                    .setImageResource(checkboxResId);
            break;
        case SATISFACTORY:
            ((ImageView)finishSectionLayout.findViewById(R.id.dvirConditionSatisfactoryIv))
                    .setImageResource(checkboxResId);
            break;
        }

        // BitmapFactory.decodeFile returns null when the file cannot be decoded, which leaves the
        // signature image empty.
        Bitmap signatureBmp = BitmapFactory.decodeFile(lastDvir.getSignature().getAbsolutePath(), null);
        // Any inspector type other than DRIVER, OTHER included, goes in the mechanic signature and
        // date slots.
        if (lastDvir.getInspectorType() == InspectorType.DRIVER) {
            ((ImageView)finishSectionLayout.findViewById(R.id.dvirDriverSignatureIv)).setImageBitmap(signatureBmp);
            ((TextView)finishSectionLayout.findViewById(R.id.dvirDriverSignatureDateTv))
                    .setText(lastDvir.getEndTime().toString("MM/dd/YY"));
        } else {
            ((ImageView)finishSectionLayout.findViewById(R.id.dvirMechanicSignatureIv)).setImageBitmap(signatureBmp);
            ((TextView)finishSectionLayout.findViewById(R.id.dvirMechanicSignatureDateTv))
                    .setText(lastDvir.getEndTime().toString("MM/dd/YY"));
        }

        // The post-trip signature slot is filled only for a driver post-trip. Its date is not set
        // here.
        if (postTripDvir != null && postTripDvir.getInspectorType() == InspectorType.DRIVER) {
            Bitmap postSignatureBmp = BitmapFactory.decodeFile(postTripDvir.getSignature().getAbsolutePath(), null);
            ((ImageView) finishSectionLayout.findViewById(R.id.dvirPostTripDriverSignature)).setImageBitmap(postSignatureBmp);
        }

        writer.addToPage(finishSectionLayout);
    }

    /**
     * Writes nothing when no point was noted. Otherwise it adds a title, then for each noted point
     * a text block followed by its photos, so photos always follow their point.
     */
    private void addNotes()
    {
        if (!notedPoints.isEmpty()) {
            writer.startNewPage();
            View notesHeaderView = getInflater().inflate(R.layout.hos_pdf_dvir_notes_photos_title, null);
            writer.addToPage(notesHeaderView);
            for (DvirPoint point : notedPoints) {
                View notesView = getInflater().inflate(R.layout.hos_pdf_dvir_notes, null);
                TextView pName = (TextView) notesView.findViewById(R.id.pointName);
                TextView pCondition = (TextView) notesView.findViewById(R.id.pointCondition);
                TextView pNote = (TextView) notesView.findViewById(R.id.pointNote);

                // NEUTRAL matches no case, so the condition text stays empty.
                String value = "";
                TriStateValue triStateValue = TriStateValue.NEUTRAL;
                if (!TextUtils.isEmpty(point.getValue())) {
                    triStateValue = TriStateValue.fromText(point.getValue());
                }
                switch (triStateValue) {
                case PASSED:
                    value = "PassedInspection";
                    break;
                case DEFECTIVE:
                    value = "FailedInspection";
                    break;
                case NA:
                    value = "NotApplicable";
                    break;
                }

                pName.setText(point.getName());
                pCondition.setText(value);
                pNote.setText(point.getComment());
                writer.addToPage(notesView);
                addPointPhotos(point);
            }
        }
    }

    /**
     * Points without media get one placeholder row with the image container hidden and the
     * no-image legend shown.
     */
    private void addPointPhotos(DvirPoint point)
    {
        List<Media> mediaList = point.getMedia();
        if (mediaList.isEmpty()) {
            View photoLayout =
                    getInflater().inflate(R.layout.hos_pdf_dvir_photos, null);
            TextView noMediaLegendView = (TextView) photoLayout.findViewById(R.id.dvirNoImageLegend);
            LinearLayout imageContainer =
                    (LinearLayout) photoLayout.findViewById(R.id.imageContainer);
            imageContainer.setVisibility(View.GONE);
            noMediaLegendView.setVisibility(View.VISIBLE);
            writer.addToPage(photoLayout);
        } else {
            View mediaRow = null;
            // photosShifted counts photos in the current row and resets on each flush; photosAdded
            // counts all photos of the point. With 6 photos, rows of 4 and 2 are written, and only
            // the second row's divider is visible.
            int photosShifted = 0;
            int photosAdded = 0;
            for (Media media : mediaList) {
                photosShifted++;
                photosAdded++;
                if (mediaRow == null) {
                    mediaRow = getInflater().inflate(R.layout.hos_pdf_dvir_photos, null);
                }
                View photoLayout =
                        getInflater().inflate(R.layout.hos_pdf_dvir_photo, null);
                ImageView mediaView = (ImageView) photoLayout.findViewById(R.id.dvirPointPhoto);
                LinearLayout imageContainer = (LinearLayout) mediaRow.findViewById(R.id.imageContainer);
                // Each image is rotated by the degrees MediaUtils reads for that media item before
                // it is shown.
                int rotationDegree = MediaUtils.getRotationDegrees(media);
                Bitmap bmp = MediaUtils.rotateBitmap(BitmapFactory.decodeFile(new File(media.getAbsolutePath()).getPath()), rotationDegree);
                mediaView.setImageBitmap(bmp);

                imageContainer.addView(photoLayout);
                // a row holds at most four photos; the divider goes under the last row
                if (photosShifted == 4 || photosAdded == mediaList.size()) {
                    mediaRow.findViewById(R.id.dvirImageDivider)
                            .setVisibility(photosAdded == mediaList.size() ? View.VISIBLE : View.GONE);
                    writer.addToPage(mediaRow);
                    mediaRow = null;
                    photosShifted = 0;
                }
            }
        }
    }

    /**
     * Maps a result to its icon. NEUTRAL, and any value without a case, keeps the neutral icon.
     */
    private int getFeedbackIcon(TriStateValue triStateValue)
    {
        int resId = R.drawable.insp_neutral;
        switch (triStateValue) {
        case PASSED:
            resId = R.drawable.insp_checked;
            break;
        case DEFECTIVE:
            resId = R.drawable.insp_xmarked;
            break;
        case NA:
            resId = R.drawable.insp_na;
            break;
        }
        return resId;
    }

    /**
     * Skips forms without an equipment id and asset ids that the repository cannot resolve. It
     * keeps assets of the requested type and joins their descriptions with commas, so descriptions
     * A and B give "A,B". The result is an empty string when nothing matches.
     */
    private String getAssetIds(Dvir dvir, AssetType type)
    {
        AssetRepository assetRepository = getAppComponent().getEventBus();
        return StreamSupport.stream(dvir.getDvirForms())
                .filter((Predicate<DvirForm>) form -> form.getEquipmentId() != null)
                .map((Function<DvirForm, IAsset>) form ->
                        assetRepository.getAssetById(form.getEquipmentId().longValue()))
                .filter((Predicate<IAsset>) asset ->
                        asset != null && asset.getAssetType() == type)
                .map((Function<IAsset, String>) IAsset::getDescription)
                .collect(Collectors.joining(","));
    }

    /**
     * Same filtering as getAssetIds, but it joins serials instead of descriptions.
     */
    private String getAssetNumbers(Dvir dvir, AssetType type)
    {
        AssetRepository assetRepository = getAppComponent().getEventBus();
        return StreamSupport.stream(dvir.getDvirForms())
                .filter((Predicate<DvirForm>) form -> form.getEquipmentId() != null)
                .map((Function<DvirForm, IAsset>) form ->
                        assetRepository.getAssetById(form.getEquipmentId().longValue()))
                .filter((Predicate<IAsset>) asset ->
                        asset != null && asset.getAssetType() == type)
                .map((Function<IAsset, String>) IAsset::getSerial)
                .collect(Collectors.joining(","));
    }

    /**
     * Equality and hashCode use the name only, which is what lets indexOf in indexDvirs find the
     * existing area. getItems returns the live list, and callers add to it directly.
     */
    private class InspectionArea {

        private String name;
        private List<DvirReportBuilder.InspectionItem> items;

        InspectionArea(String name)
        {
            this.items = new ArrayList<>();
            this.name = name;
        }

        /**
         * The instanceof check comes first, so null returns false before the identity check.
         */
        @Override public boolean equals(Object obj)
        {
            if (!(obj instanceof DvirReportBuilder.InspectionArea)) {
                return false;
            }
            if (obj == this) {
                return true;
            }
            DvirReportBuilder.InspectionArea rhs = (DvirReportBuilder.InspectionArea) obj;
            return new EqualsBuilder()
                    .append(name, rhs.getName())
                    .isEquals();
        }

        @Override public int hashCode()
        {
            // Hashes only the name, matching equals.
            return new HashCodeBuilder(17, 31).
                    append(name)
                    .toHashCode();
        }

        String getName()
        {
            return name;
        }

        List<DvirReportBuilder.InspectionItem> getItems()
        {
            return items;
        }
    }

    /**
     * Matched by name only; description and feedback play no part in equals or hashCode. The
     * feedback map holds at most one entry per InspectorType and is returned live, so it is
     * changed in place.
     */
    private class InspectionItem {

        private String name;
        private String description;
        private HashMap<InspectorType, DvirReportBuilder.InspectionFeedback> feedbackByInspector;

        InspectionItem(String name, String description)
        {
            this.feedbackByInspector = new HashMap<>();
            this.name = name;
            this.description = description;
        }

        String getName()
        {
            return name;
        }

        public HashMap<InspectorType, DvirReportBuilder.InspectionFeedback> getFeedbackByInspector()
        {
            return feedbackByInspector;
        }

        @Override public boolean equals(Object obj)
        {
            if (!(obj instanceof DvirReportBuilder.InspectionItem)) {
                return false;
            }
            if (obj == this) {
                return true;
            }
            DvirReportBuilder.InspectionItem rhs = (DvirReportBuilder.InspectionItem) obj;
            return new EqualsBuilder()
                    .append(name, rhs.getName())
                    .isEquals();
        }

        @Override public int hashCode()
        {
            return new HashCodeBuilder(17, 31).
                    append(name)
                    .toHashCode();
        }
    }

    /**
     * One inspector's results for one item. Each of the three inspection slots starts as NEUTRAL,
     * so a slot that no Dvir set shows the neutral icon.
     */
    private class InspectionFeedback {

        private InspectorType inspector;
        private TriStateValue preTripResult;
        private TriStateValue postTripResult;
        private TriStateValue adhocResult;

        InspectionFeedback(InspectorType inspector)
        {
            this.preTripResult = TriStateValue.NEUTRAL;
            this.postTripResult = TriStateValue.NEUTRAL;
            this.adhocResult = TriStateValue.NEUTRAL;
            this.inspector = inspector;
        }

        TriStateValue getPreTripResult()
        {
            return preTripResult;
        }

        void setPreTripResult(TriStateValue preTripResult)
        {
            this.preTripResult = preTripResult;
        }

        TriStateValue getPostTripResult()
        {
            return postTripResult;
        }

        void setPostTripResult(TriStateValue postTripResult)
        {
            this.postTripResult = postTripResult;
        }

        TriStateValue getAdhocResult()
        {
            return adhocResult;
        }

        void setAdhocResult(TriStateValue adhocResult)
        {
            this.adhocResult = adhocResult;
        }
    }
}
