/*
 * Queued output step; IngenicoUsdkWriter calls flush on each in order.
 */
package com.drabevo.vsuite.android.agency.omari.pos.parser.commands;

import java.io.IOException;

public interface AbstractCommand {

    void flush() throws IOException;
}
