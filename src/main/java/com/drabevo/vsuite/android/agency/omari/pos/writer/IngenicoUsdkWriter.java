/*
 * Collects rendered lines as print commands and sends them to a USDK printer. write looks up the
 * command class for the directive and reflectively builds an instance with the text, directive,
 * printer and optionally the Android context, then appends it to instructions. flush clears the
 * printer, flushes each command in write order, cuts the paper and starts printing. flush does not
 * empty instructions, so each flush replays every command written to this writer.
 */
package com.drabevo.vsuite.android.agency.omari.pos.writer;

import android.content.Context;
import android.os.RemoteException;

import com.drabevo.vsuite.android.agency.omari.pos.commands.BitmapCommand;
import com.drabevo.vsuite.android.agency.omari.pos.commands.StringCommand;
import com.drabevo.vsuite.android.agency.omari.pos.parser.commands.AbstractCommand;
import com.drabevo.vsuite.android.agency.omari.pos.parser.commands.CommandTypes;
import com.drabevo.vsuite.android.agency.omari.pos.parser.writers.VsuiteWriter;
import com.usdk.apiservice.aidl.printer.OnPrintListener;
import com.usdk.apiservice.aidl.printer.UPrinter;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class IngenicoUsdkWriter implements VsuiteWriter {

    private final UPrinter printer;
    private final Map<String, Class<? extends AbstractCommand>> commands;
    private final Context context;
    private final List<AbstractCommand> instructions = new ArrayList<>();

    public IngenicoUsdkWriter(UPrinter printer, Context context) {
        this.printer = printer;
        this.commands = constructCommands();
        this.context = context;
    }

    @Override
    public void write(String data, String command) throws IOException {
        // A directive missing from the map leaves commandClass null, and the NullPointerException
        // from getConstructors is not among the caught types.
        Class<? extends AbstractCommand> commandClass = commands.get(command);
        try {
            // Signatures are compared exactly, so a constructor taking CharSequence or Object for
            // the text does not match.
            Class[] simpleParameterTypes = {data.getClass(), command.getClass(), UPrinter.class};
            Class[] advanceParameterTypes = {data.getClass(), command.getClass(), UPrinter.class, Context.class};
            Constructor<?> suitableConstructor = null;
            // Every public constructor is checked, so a class offering both signatures yields two
            // instructions for the same line.
            for(Constructor constructor : commandClass.getConstructors()) {
                if(Arrays.equals(constructor.getParameterTypes(), simpleParameterTypes)) {
                    instructions.add((AbstractCommand) constructor.newInstance(data, command, printer));
                    suitableConstructor = constructor;
                } else if (Arrays.equals(constructor.getParameterTypes(), advanceParameterTypes)) {
                    instructions.add((AbstractCommand) constructor.newInstance(data, command, printer, context));
                    suitableConstructor = constructor;
                }
            }
            if(suitableConstructor == null) {
                throw new NoSuchMethodException("Cannot find appropriate constructor for directive");
            }
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void flush() throws IOException {
        try {
            // RemoteException from the printer service becomes IOException; an IOException from a
            // command's flush propagates directly, leaving the paper uncut and printing not
            // started.
            printer.clear();
            for(AbstractCommand command : instructions) {
                command.flush();
            }
            printer.cutPaper();
            printer.startPrint(new OnPrintListener.Default());
        } catch (RemoteException e) {
            throw new IOException(e);
        }
    }

    /**
     * Besides the CommandTypes prefixes this maps "#MT ", "#MT-" and "#NL-", which
     * TemplateParser's default list never yields, and it has no BITMAP_TEXT entry. PLAIN_TEXT is
     * mapped, so plain lines and error messages print as StringCommand.
     */
    private Map<String, Class<? extends AbstractCommand>> constructCommands() {
        Map<String, Class<? extends AbstractCommand>> supportedCommands = new HashMap<>();
        supportedCommands.put(CommandTypes.PLAIN_TEXT, StringCommand.class);
        supportedCommands.put(CommandTypes.LEFT_JUSTIFY_TEXT, StringCommand.class);
        supportedCommands.put(CommandTypes.CENTER_JUSTIFY_TEXT, StringCommand.class);
        supportedCommands.put(CommandTypes.RIGHT_JUSTIFY_TEXT, StringCommand.class);
        supportedCommands.put(CommandTypes.LEFT_JUSTIFY_TEXT_EXTRA, StringCommand.class);
        supportedCommands.put(CommandTypes.CENTER_JUSTIFY_TEXT_EXTRA, StringCommand.class);
        supportedCommands.put(CommandTypes.RIGHT_JUSTIFY_TEXT_EXTRA, StringCommand.class);
        supportedCommands.put("#MT ", StringCommand.class);
        supportedCommands.put("#MT-", StringCommand.class);
        supportedCommands.put(CommandTypes.BITMAP_FILE, BitmapCommand.class);
        supportedCommands.put("#NL-", StringCommand.class);
        return supportedCommands;
    }
}
