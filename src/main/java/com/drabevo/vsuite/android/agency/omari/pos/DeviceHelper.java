/*
 * Keeps one process-wide binding to the terminal's device service, which is found by the action
 * and package "com.usdk.apiservice", and hands out its printer. Calls must come in order: init
 * with a context, then bindService. The service proxy is set only when the system later calls
 * onServiceConnected, so register and getPrinter throw IllegalStateException until the connection
 * is made, and again after a disconnect. A RemoteException from a call on the service is rethrown
 * unchecked as IllegalStateException.
 */
package com.drabevo.vsuite.android.agency.omari.pos;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.usdk.apiservice.aidl.UDeviceService;
import com.usdk.apiservice.aidl.printer.UPrinter;

/**
 * Binds the terminal's device service and hands out its devices (the printer).
 */
public class DeviceHelper {

    private static final String SERVICE_ACTION = "com.usdk.apiservice";
    private static final String SERVICE_PACKAGE = "com.usdk.apiservice";

    /**
     * Created eagerly; every caller shares this instance and its binding state.
     */
    private static final DeviceHelper INSTANCE = new DeviceHelper();

    /**
     * Application context, so the binding does not hold on to an activity; bindService uses it and
     * needs init first.
     */
    private Context context;
    /**
     * Null until the connection arrives and again after it drops; service() checks it on each use.
     */
    private UDeviceService deviceService;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Stub.asInterface wraps the raw binder in the AIDL proxy that register and getPrinter
            // call through.
            deviceService = UDeviceService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so that later calls fail at once with "Device service not bound" instead of
            // using a dead binder.
            deviceService = null;
        }
    };

    public static DeviceHelper getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public void bindService() {
        Intent intent = new Intent(SERVICE_ACTION);
        // The package makes the intent explicit, which Android requires for bindService since 5.0;
        // implicit service intents throw IllegalArgumentException.
        intent.setPackage(SERVICE_PACKAGE);
        // BIND_AUTO_CREATE starts the service if it is not running; the connection comes back
        // asynchronously through serviceConnection.
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Registers the application with the device service, which it needs before using a device.
     *
     * @param useEpayModule whether the payment module is used
     */
    public void register(boolean useEpayModule) {
        Bundle param = new Bundle();
        param.putBoolean("useEpayModule", useEpayModule);
        try {
            service().register(param, new Binder());
        } catch (RemoteException e) {
            // The checked remote failure is wrapped so callers need no RemoteException handling.
            throw new IllegalStateException(e);
        }
    }

    public UPrinter getPrinter() {
        try {
            return service().getPrinter();
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    private UDeviceService service() {
        if (deviceService == null)
            throw new IllegalStateException("Device service not bound");
        return deviceService;
    }
}
