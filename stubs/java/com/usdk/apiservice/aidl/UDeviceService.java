package com.usdk.apiservice.aidl;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.usdk.apiservice.aidl.printer.UPrinter;

/**
 * Stand-in for the POS terminal's device service (the USDK's AIDL interface that DeviceHelper binds
 * to). No terminal service runs off the device, so {@link Stub#asInterface(IBinder)} gives an
 * in-process service for whatever binder the binding delivers. Its printer is the printer
 * stand-in, which keeps what is printed.
 */
public class UDeviceService {

    private final UPrinter printer = new UPrinter();

    public void register(Bundle param, IBinder lifeToken) throws RemoteException {
    }

    public UPrinter getPrinter() throws RemoteException {
        return printer;
    }

    public static class Stub {
        public static UDeviceService asInterface(IBinder binder) {
            return new UDeviceService();
        }
    }
}
