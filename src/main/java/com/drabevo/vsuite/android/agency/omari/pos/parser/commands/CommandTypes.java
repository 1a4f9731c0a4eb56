/*
 * Directive prefixes matched against the start of template lines; each is four characters ending
 * in a space or hyphen, so TemplateParser strips exactly four characters. PLAIN_TEXT only tags
 * lines without a prefix and is never matched.
 */
package com.drabevo.vsuite.android.agency.omari.pos.parser.commands;

@SuppressWarnings("unused")
public final class CommandTypes {

    public static final String PLAIN_TEXT = "PT";
    public static final String LEFT_JUSTIFY_TEXT = "#LT ";
    public static final String CENTER_JUSTIFY_TEXT = "#CT ";
    public static final String RIGHT_JUSTIFY_TEXT = "#RT ";
    public static final String LEFT_JUSTIFY_TEXT_EXTRA = "#LT-";
    public static final String CENTER_JUSTIFY_TEXT_EXTRA = "#CT-";
    public static final String RIGHT_JUSTIFY_TEXT_EXTRA = "#RT-";
    public static final String BITMAP_TEXT = "#BT ";
    public static final String BITMAP_FILE = "#BF ";

    private CommandTypes() {}
}
