/*
 * Checks both ends of the daily-log PDF path. The first test serializes one empty day for a
 * signed-in driver with a fixed chart string and searches the XML for the header, chart, cycle,
 * start hour, empty period and recap. The second test gives an OkHttpHelper a client whose
 * interceptor records each URL and answers 200 with the body "pdf". It then posts through
 * PdfSender and checks both the returned body and the scheme the protocol preference picks.
 */
package com.solnonia.vtlib.form.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;

import android.content.Context;

import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.model.IDriverDaily;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.di.AppComponent;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.network.OkHttpHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The XML the daily-log PDF server is sent: the account header, then one driverDailyLog per day
 * with its chart, cycle, period start and the recap totals.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfDtXmlSerializerTest {

    @Test
    public void aDayWithoutEventsStillGivesItsHeaderChartAndRecap() {
        Context context = RuntimeEnvironment.getApplication();
        IUserSession session = LoggedInDriver.login("driver@example.com", 5L);
        // Today's daily, in the driver's local date, with no events recorded.
        IDriverDaily daily = session.getHosAlgorithm().getDailyForDate(session.getHosAlgorithm().getLocalDate(DateTime.now()));
        AppComponent app = VtApplication.Companion.getAppComponent();

        // One day's model with no events and the chart text "CHART", which must appear as is in
        // the XML.
        String xml = new PdfDtXmlSerializer(app.getClock(), "token-1", "(c) test", app.getNetworkUtil(),
                app.getEventBus(), false, context, session)
                .setDailyLogs(Collections.singletonList(
                        new PdfDriverTraqFragment.PdfDriverDailyLogsModel(daily, Collections.emptyList(), "CHART")))
                .serializeReport();

        assertTrue(xml, xml.contains("encoding='ISO-8859-1'") && xml.contains("<reports><copyright>(c) test</copyright>"
                + "<accountToken>token-1</accountToken>"));
        assertTrue(xml, xml.contains("<chart>CHART</chart>"));
        // The cycle is the daily's, resolved for the driver's country.
        assertTrue(xml, xml.contains("<cycle>" + daily.resolveCycle(session.getPreferenceUtil().getCountry()).name() + "</cycle>"));
        // The day's start time, formatted as HHmmss.
        assertTrue(xml, xml.contains("<startHourOfDay>" + daily.getStartTime().toString("HHmmss") + "</startHourOfDay>"));
        // Either form an empty element may take is accepted, as the period has no bounds.
        assertTrue(xml, xml.contains("<from></from><to></to>") || xml.contains("<from /><to />"));
        assertTrue(xml, xml.contains("<recap><A>"));
    }

    @Test
    public void thePdfIsPostedWithTheSchemeOfTheServerSetting() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppComponent app = VtApplication.Companion.getAppComponent();
        // The use-http preference is false, so the post is expected over https.
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.preference_use_http_protocol_key), false).commit();
        List<String> urls = new ArrayList<>();
        // The interceptor answers every request itself and records its URL, so no network is used.
        OkHttpClient server = new OkHttpClient.Builder().addInterceptor(chain -> {
            urls.add(chain.request().url().toString());
            return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                    .body(ResponseBody.create(MediaType.parse("application/pdf"), "pdf")).build();
        }).build();
        OkHttpHelper client = new OkHttpHelper("127.0.0.1", "api", server, app.getAppPreferences(),
                AccountManager.get(context), null);

        String answer = new PdfSender(client, "pdf.example.com", "pdf/", "(c) test", context.getCacheDir().getPath())
                .postPdf(new Account("driver@example.com", context.getString(R.string.account_type)), "<reports/>");

        assertEquals("pdf", answer);
        // Exactly one request, to https with the given host and path.
        assertEquals(Collections.singletonList("https://pdf.example.com/pdf/"), urls);
    }
}
