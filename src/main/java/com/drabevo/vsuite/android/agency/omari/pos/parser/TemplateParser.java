/*
 * Turns a multi-line template into one writer call per line. parseTemplate splits the template on
 * newlines and trims each line. parseLine then asks getCommand for a leading directive prefix,
 * strips it, renders the rest as a Mustache template against the shared context map and passes the
 * text with its directive to the VsuiteWriter. The context map is written to on every line,
 * because parseLine registers a "date" function in it before rendering. A bad directive does not
 * stop parsing: its error message is written as that line's text under PLAIN_TEXT.
 */
package com.drabevo.vsuite.android.agency.omari.pos.parser;

import com.drabevo.vsuite.android.agency.omari.pos.parser.commands.CommandException;
import com.drabevo.vsuite.android.agency.omari.pos.parser.commands.CommandTypes;
import com.drabevo.vsuite.android.agency.omari.pos.parser.writers.VsuiteWriter;
import com.github.mustachejava.DefaultMustacheFactory;
import com.github.mustachejava.Mustache;
import com.github.mustachejava.MustacheFactory;
import com.github.mustachejava.TemplateFunction;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

@SuppressWarnings("unused")
public class TemplateParser {

    protected final MustacheFactory mf = new DefaultMustacheFactory();
    protected final VsuiteWriter writer;
    protected final List<String> commandTypes;
    protected final Map<String, Object> context;

    /**
     * Uses the caller's directive prefixes as given; their order does not matter, because
     * getCommand rejects a line matched by more than one.
     */
    public TemplateParser(VsuiteWriter writer, List<String> commandTypes, Map<String, Object> context) {
        this.writer = writer;
        this.commandTypes = commandTypes;
        this.context = context;
    }

    /**
     * The default list has no BITMAP_TEXT entry, so a line starting "#BT " is reported as an
     * unknown directive.
     */
    public TemplateParser(VsuiteWriter writer, Map<String, Object> context) {
        this.writer = writer;
        this.context = context;
        commandTypes = constructCommandTypes();
    }

    private List<String> constructCommandTypes() {
        List<String> commandTypes = new ArrayList<>();
        commandTypes.add(CommandTypes.PLAIN_TEXT);
        commandTypes.add(CommandTypes.LEFT_JUSTIFY_TEXT);
        commandTypes.add(CommandTypes.CENTER_JUSTIFY_TEXT);
        commandTypes.add(CommandTypes.RIGHT_JUSTIFY_TEXT);
        commandTypes.add(CommandTypes.LEFT_JUSTIFY_TEXT_EXTRA);
        commandTypes.add(CommandTypes.CENTER_JUSTIFY_TEXT_EXTRA);
        commandTypes.add(CommandTypes.RIGHT_JUSTIFY_TEXT_EXTRA);
        commandTypes.add(CommandTypes.BITMAP_FILE);
        return commandTypes;
    }

    public void parseTemplate(String template) {
        for (String line : template.split("\n")) {
            // Strips any run of commas or whitespace at both ends, so " ,#CT Total, " becomes "#CT
            // Total"; a bare "#CT " is cut to "#CT", matches no four-character prefix and is
            // reported as unknown.
            parseLine(line.replaceAll("^(,|\\s)*|(,|\\s)*$", ""));
        }
    }

    public void parseLine(String line) {
        String commandType = CommandTypes.PLAIN_TEXT;
        String result;
        try {
            commandType = getCommand(line);
            // PLAIN_TEXT is a tag, not a prefix, so lines without a directive keep all their text,
            // while "#LT-Name" becomes "Name".
            line = !commandType.equals(CommandTypes.PLAIN_TEXT) ? line.substring(commandType.length()) : line;
            Mustache template = mf.compile(new StringReader(line), "line.content");
            // This Mustache lambda renders its section body against the context and reads the
            // first 19 characters as yyyy-MM-ddTHH:mm:ss. It appends the rest to "GMT" as the
            // zone, so a suffix "+02:00" gives GMT+02:00 and no suffix gives GMT. Output is
            // yyyy-MM-dd HH:mm in the default time zone, and a value shorter than 19 characters
            // throws StringIndexOutOfBoundsException.
            context.put("date", (TemplateFunction) dateTemplate -> {
                Mustache dateMustache = mf.compile(new StringReader(dateTemplate), "");
                Writer tempWriter = new StringWriter();
                dateMustache.execute(tempWriter, context);
                String dateValue = tempWriter.toString();
                final TimeZone timeZone = TimeZone.getTimeZone("GMT" + dateValue.substring(19));
                Date parsedDate;
                SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                parser.setTimeZone(timeZone);
                try {
                    parsedDate = parser.parse(dateValue.substring(0, 19));
                } catch (ParseException e) {
                    throw new RuntimeException("Cannot parse date - ", e);
                }
                return MessageFormat.format("{0,date,yyyy-MM-dd HH:mm}", parsedDate);
            });
            Writer resultWriter = new StringWriter();
            template.execute(resultWriter, context).flush();
            result = resultWriter.toString();
        } catch (CommandException e) {
            result = e.getMessage();
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        }
        try {
            write(result, commandType);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    protected void write(String text, String commandType) throws IOException {
        writer.write(text, commandType);
    }

    private String getCommand(String line) throws CommandException {
        // Lines under three characters or not starting with '#' are plain text, so "#" or "#A"
        // pass through unchanged.
        if (line.length() < 3 || line.charAt(0) != '#') {
            return CommandTypes.PLAIN_TEXT;
        }
        List<String> matches = new ArrayList<>();
        for(String commandType : commandTypes) {
            if(line.startsWith(commandType)) {
                matches.add(commandType);
            }
        }
        // With the default list every prefix differs within its four characters, so at most one
        // can match; ambiguity needs a custom list such as "#L" together with "#LT ".
        if(matches.size() > 1) {
            throw new CommandException(CommandException.MULTIPLE_MATCHED_DIRECTIVES_EXCEPTION);
        }
        if(matches.isEmpty()) {
            throw new CommandException(MessageFormat.format(CommandException.UNKNOWN_DIRECTIVE_EXCEPTION, line));
        }
        return matches.get(0);
    }
}
