/*
 * Checked exception whose getMessage returns the text given to the constructor; the
 * unknown-directive text has a {0} that TemplateParser fills with the line via MessageFormat.
 */
package com.drabevo.vsuite.android.agency.omari.pos.parser.commands;

public class CommandException extends Exception {

    public static final String MULTIPLE_MATCHED_DIRECTIVES_EXCEPTION =
        "Multiple directives matched start of this command";
    public static final String UNKNOWN_DIRECTIVE_EXCEPTION =
        "Unknown directive. - {0}";
    private final String msg;

    public CommandException(String msg) {
        this.msg = msg;
    }

    @Override
    public String getMessage() {
        return msg;
    }
}
