/*
 * Prints the current flow step's receipt. It registers with DeviceHelper, wraps the helper's
 * printer in an IngenicoUsdkWriter, and passes the step's template text and the view model's
 * response attributes through a TemplateParser. It then flushes the writer. getDirectives supplies
 * the marker strings the parser is given.
 */
package com.drabevo.vsuite.android.agency.omari.activity;

import com.drabevo.vsuite.android.agency.omari.pos.DeviceHelper;
import com.drabevo.vsuite.android.agency.omari.pos.parser.TemplateParser;
import com.drabevo.vsuite.android.agency.omari.pos.writer.IngenicoUsdkWriter;
import com.drabevo.vsuite.android.core.view.activity.FlowActivity;
import com.usdk.apiservice.aidl.printer.UPrinter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class OmariFlowActivity extends FlowActivity {
    @Override
    public Object printReceipt() {
        // Registration happens before the printer is fetched from the same singleton on the next
        // line.
        DeviceHelper.getInstance().register(true);
        UPrinter printer = DeviceHelper.getInstance().getPrinter();
        String templateData = getViewModel().getCurrentStep().getReceipt().getTemplateData();
        IngenicoUsdkWriter writer = new IngenicoUsdkWriter(printer, getApplicationContext());
        LinkedHashMap<String, Object> attributes = getViewModel().getResponse();
        // The parser writes into the writer, so flush below must run after parsing finishes.
        new TemplateParser(writer, getDirectives(), attributes).parseTemplate(templateData);
        try {
            writer.flush();
            System.out.println("COMPLETED PRINT");
            return null;
        } catch (IOException e) {
            // An IOException from flush is rethrown unchecked, because printReceipt declares no
            // checked exceptions.
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds a new list on every call, in insertion order. Most markers end in a space or a dash;
     * "PT" has neither.
     */
    private List<String> getDirectives() {
        List<String> directives = new ArrayList<>();
        directives.add("PT");
        directives.add("#LT ");
        directives.add("#CT ");
        directives.add("#RT ");
        directives.add("#LT-");
        directives.add("#CT-");
        directives.add("#RT-");
        directives.add("#BF ");
        directives.add("#MT ");
        directives.add("#MT-");
        directives.add("#NL-");
        return directives;
    }
}
