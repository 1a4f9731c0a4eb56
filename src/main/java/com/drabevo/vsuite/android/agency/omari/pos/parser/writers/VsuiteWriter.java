/*
 * Receives each rendered line with its directive tag, plus a final flush call.
 */
package com.drabevo.vsuite.android.agency.omari.pos.parser.writers;

import java.io.IOException;

public interface VsuiteWriter {

    void write(String text, String command) throws IOException;
    void flush() throws IOException;
}
