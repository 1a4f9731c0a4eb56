package com.drabevo.vsuite.android.agency.omari.pos.commands;

import android.os.RemoteException;

import com.drabevo.vsuite.android.agency.omari.pos.parser.commands.AbstractCommand;
import com.usdk.apiservice.aidl.printer.AlignMode;
import com.usdk.apiservice.aidl.printer.UPrinter;

import java.io.IOException;

/**
 * One line of text laid out on the receipt's width for its directive: "#LT ", "#CT " and "#RT "
 * justify it left, centre or right; "#MT " puts the part before the first comma on the left and
 * the rest on the right; "#NL-" is a separator line. The "-" variants fill the free space with
 * dashes instead of spaces. Plain text ("PT") is printed as it is. Trailing spaces are dropped.
 */
public class StringCommand implements AbstractCommand {

    /**
     * Characters per line of the terminal's printer at its normal font size.
     */
    public static final int LINE_WIDTH = 32;

    private final String text;
    private final String command;
    private final UPrinter printer;

    public StringCommand(String text, String command, UPrinter printer) {
        this.text = text;
        this.command = command;
        this.printer = printer;
    }

    @Override
    public void flush() throws IOException {
        try {
            printer.addText(AlignMode.LEFT, layout().replaceAll(" +$", ""));
        } catch (RemoteException e) {
            throw new IOException(e);
        }
    }

    private String layout() {
        char fill = command.endsWith("-") ? '-' : ' ';
        int free = Math.max(0, LINE_WIDTH - text.length());
        if (command.startsWith("#LT")) {
            return text + repeat(fill, free);
        } else if (command.startsWith("#CT")) {
            return repeat(fill, free / 2) + text + repeat(fill, free - free / 2);
        } else if (command.startsWith("#RT")) {
            return repeat(fill, free) + text;
        } else if (command.startsWith("#MT")) {
            int comma = text.indexOf(',');
            String left = comma < 0 ? text : text.substring(0, comma);
            String right = comma < 0 ? "" : text.substring(comma + 1);
            return left + repeat(fill, Math.max(1, LINE_WIDTH - left.length() - right.length())) + right;
        } else if (command.startsWith("#NL")) {
            return repeat(fill, LINE_WIDTH);
        }
        return text;
    }

    private static String repeat(char c, int count) {
        return new String(new char[count]).replace('\0', c);
    }
}
