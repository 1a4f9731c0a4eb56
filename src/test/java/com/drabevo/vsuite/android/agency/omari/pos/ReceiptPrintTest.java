/*
 * Checks receipt rendering with a UPrinter whose printed lines the test can read back.
 * TemplateParser reads the template one line at a time, expands {{...}} values from a response map
 * and passes each directive to IngenicoUsdkWriter. The expected lines show a paper width of 32
 * characters. The default time zone is shared by the whole process, so setUp switches it to GMT
 * and tearDown restores the saved zone.
 */
package com.drabevo.vsuite.android.agency.omari.pos;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.drabevo.vsuite.android.agency.omari.pos.parser.TemplateParser;
import com.drabevo.vsuite.android.agency.omari.pos.writer.IngenicoUsdkWriter;
import com.drabevo.vsuite.android.core.util.JsonUtil;
import com.usdk.apiservice.aidl.printer.UPrinter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A receipt template goes through TemplateParser into IngenicoUsdkWriter and reaches the
 * printer only on flush, laid out line by line.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptPrintTest {

    /** The directive list OmariFlowActivity.getDirectives() gives the parser. */
    private static final List<String> DIRECTIVES = Arrays.asList(
            "PT", "#LT ", "#CT ", "#RT ", "#LT-", "#CT-", "#RT-", "#BF ", "#MT ", "#MT-", "#NL-");

    /**
     * The zone in force before each test; tearDown restores it so that later tests in the same JVM
     * keep it.
     */
    private TimeZone timeZone;

    @Before
    public void setUp() {
        timeZone = TimeZone.getDefault();
        // GMT makes the rendered time independent of the machine: 10:15 at +02:00 prints as 08:15.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(timeZone);
    }

    @Test
    public void printsTheRenderedTemplateOnFlush() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UPrinter printer = new UPrinter();
        IngenicoUsdkWriter writer = new IngenicoUsdkWriter(printer, context);
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("amount", "1,500.00");
        response.put("reference", "TX42");
        response.put("timestamp", "2024-05-01T10:15:00+02:00");

        // Each template line maps to one expected line below. #BF prints a bitmap, #CT centres and
        // #NL- fills the width with dashes. #MT splits at the comma into a left part and a right
        // part, #LT- pads left-aligned text with dashes and #RT right-aligns. An unknown directive
        // prints an error line followed by its source text, and a line without a directive prints
        // as it is.
        new TemplateParser(writer, DIRECTIVES, response).parseTemplate(
                "#BF android:drawable/star_big_on\n"
                + "#CT Cash Deposit\n"
                + "#NL-\n"
                + "#MT Amount,{{amount}}\n"
                + "#LT-Ref {{reference}}\n"
                + "#RT {{#date}}{{timestamp}}{{/date}}\n"
                + "#XX oops\n"
                + "Thank you\n");
        // Parsing alone sends nothing to the printer.
        assertTrue(printer.getPrintedLines().isEmpty());

        writer.flush();
        // The image line carries the drawable's intrinsic size, so the expected size is read from
        // the same resource.
        Drawable image = context.getDrawable(android.R.drawable.star_big_on);
        // Width arithmetic for 32 columns: the 12-character title gets (32-12)/2 = 10 leading
        // spaces. Amount (6 characters) and 1,500.00 (8 characters) are separated by 18 spaces.
        // The 8-character text Ref TX42 is followed by 24 dashes.
        assertEquals(Arrays.asList(
                "[image " + image.getIntrinsicWidth() + "x" + image.getIntrinsicHeight() + "]",
                "          Cash Deposit",
                "--------------------------------",
                "Amount                  1,500.00",
                "Ref TX42------------------------",
                "                2024-05-01 08:15",
                "Unknown directive. - #XX oops",
                "Thank you"), printer.getPrintedLines());
    }

    @Test
    public void theParserWithItsOwnDirectiveListKnowsTheJustifyAndBitmapDirectives() throws Exception {
        UPrinter printer = new UPrinter();
        IngenicoUsdkWriter writer = new IngenicoUsdkWriter(printer, RuntimeEnvironment.getApplication());

        // No directive list is passed here, yet #CT is still centred the same way.
        new TemplateParser(writer, new LinkedHashMap<>()).parseTemplate("#CT Cash Deposit\n");
        writer.flush();

        assertEquals(Arrays.asList("          Cash Deposit"), printer.getPrintedLines());
    }

    @Test
    public void printsTheRequestTimeThatJsonUtilWroteInLocalTime() throws Exception {
        // the device's own zone (Africa/Harare: surefire's argLine)
        TimeZone.setDefault(timeZone);
        Map<String, Object> request = new LinkedHashMap<>();
        // Built from local fields in the device's zone and then turned into a map by
        // JsonUtil.toMap, so 23:29 prints again only if the serialised value keeps the local
        // wall-clock time.
        request.put("created", new GregorianCalendar(2026, Calendar.DECEMBER, 17, 23, 29).getTime());
        UPrinter printer = new UPrinter();
        IngenicoUsdkWriter writer = new IngenicoUsdkWriter(printer, RuntimeEnvironment.getApplication());

        new TemplateParser(writer, DIRECTIVES, JsonUtil.toMap(request))
                .parseTemplate("#LT {{#date}}{{created}}{{/date}}\n");
        writer.flush();

        assertEquals(Arrays.asList("2026-12-17 23:29"), printer.getPrintedLines());
    }
}
