/*
 * Checks the XML that PdfInspXmlSerializer builds from a list of inspections and the driver's
 * daily log. Each test serializes two otherwise identical inspections, one certified and one in
 * progress. The first test reads the full document from toXmlString. The second writes only the
 * embedded section through writeTo and checks that only the certified inspection appears there.
 */
package com.solnonia.vtlib.form.pdf;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.model.IDriverDaily;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.form.model.DvirPointType;
import com.solnonia.vtlib.form.model.DvirStatus;
import com.solnonia.vtlib.form.model.InspectionType;
import com.solnonia.vtlib.form.model.InspectorType;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.Dvir;
import com.solnonia.vtlib.model.impl.DvirArea;
import com.solnonia.vtlib.model.impl.DvirForm;
import com.solnonia.vtlib.model.impl.DvirPoint;

import java.util.Arrays;
import java.util.Collections;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The XML the DVIR PDF is made from: each inspection with its type, status, remarks, and its
 * forms, areas and points with their answers; only certified ones when the daily-log report embeds
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfInspXmlSerializerTest {

    /**
     * Builds an inspection with a single form, area and point, so that an element sequence can be
     * matched as one exact string. Only the status and the remarks vary between calls. The point
     * is a tri-state answered "false" with a comment, and the inspection ran for 20 minutes with
     * an odometer of 1234.5.
     */
    private static Dvir dvir(DvirStatus status, String remarks) {
        DvirPoint brakes = new DvirPoint().setName("Brakes").setType(DvirPointType.TRISTATE).setValue("false")
                .setComment("worn pads").setTimestamp(DateTime.now());
        DvirArea cab = new DvirArea().setName("Cab").setDvirPoints(Collections.singletonList(brakes));
        DvirForm form = new DvirForm().setName("Tractor").setAreas(Collections.singletonList(cab));
        return new Dvir().setStatus(status).setInspectionType(InspectionType.PRE_TRIP)
                .setInspectorType(InspectorType.DRIVER).setGeneralComments(remarks)
                .setStartTime(DateTime.now().minusMinutes(20)).setEndTime(DateTime.now()).setOdometerKm(1234.5)
                .setDvirForms(Collections.singletonList(form));
    }

    @Test
    public void inspectionsCarryTheirFormsAreasAndAnsweredPoints() {
        Context context = RuntimeEnvironment.getApplication();
        IUserSession session = LoggedInDriver.login("driver@example.com", 5L);
        IDriverDaily daily = session.getHosAlgorithm().getDailyForDate(session.getHosAlgorithm().getLocalDate(DateTime.now()));
        Dvir certified = dvir(DvirStatus.CERTIFIED, "ok to drive");
        Dvir open = dvir(DvirStatus.IN_PROGRESS, "still checking");

        // The full document covers every inspection in the list whatever its status. The CERTIFIED
        // status comes from the first inspection, and the "still checking" remarks can only come
        // from the in-progress one.
        String xml = new PdfInspXmlSerializer(context, session,
                VtApplication.Companion.getAppComponent().getEventBus(), Arrays.asList(certified, open), daily,
                "token-1", "(c) test").toXmlString();

        assertTrue(xml, xml.contains("<accountToken>token-1</accountToken>"));
        assertTrue(xml, xml.contains("<inspectionType>PRE_TRIP</inspectionType>"));
        assertTrue(xml, xml.contains("<status>CERTIFIED</status>"));
        assertTrue(xml, xml.contains("<remarks>still checking</remarks>"));
        // Matching one literal string fixes both the nesting (form, areas, area, items, item) and
        // the child order name, triStateItem, comment. It also requires that no whitespace appear
        // between the tags, so indenting the output would fail this check.
        assertTrue(xml, xml.contains("<form><name>Tractor</name><areas><area><name>Cab</name><items><item><name>Brakes</name>"
                + "<triStateItem>false</triStateItem><comment>worn pads</comment>"));
        // Only the presence of the end odometer element is checked here, not its value.
        assertTrue(xml, xml.contains("<endOdometer>"));
    }

    @Test
    public void theEmbeddedSectionLeavesOutInspectionsNotCertified() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        IUserSession session = LoggedInDriver.login("driver@example.com", 5L);
        IDriverDaily daily = session.getHosAlgorithm().getDailyForDate(session.getHosAlgorithm().getLocalDate(DateTime.now()));
        PdfInspXmlSerializer serializer = new PdfInspXmlSerializer(context, session,
                VtApplication.Companion.getAppComponent().getEventBus(),
                Arrays.asList(dvir(DvirStatus.CERTIFIED, "ok to drive"), dvir(DvirStatus.IN_PROGRESS, "still checking")),
                daily, "token-1", "(c) test");

        // The test opens and closes the XML document itself around writeTo, so the output holds
        // only what the embedded section writes.
        java.io.StringWriter out = new java.io.StringWriter();
        org.xmlpull.v1.XmlSerializer xml = android.util.Xml.newSerializer();
        xml.setOutput(out);
        xml.startDocument("UTF-8", false);
        // Passing true selects the daily-log embedding that the test name describes. The false
        // case is covered by toXmlString in the other test.
        serializer.writeTo(xml, true);
        xml.endDocument();

        assertTrue(out.toString(), out.toString().contains("<remarks>ok to drive</remarks>"));
        // The check searches for the bare remark text, not the element, so the in-progress
        // inspection must leave no trace anywhere in the section.
        assertFalse(out.toString(), out.toString().contains("still checking"));
    }
}
