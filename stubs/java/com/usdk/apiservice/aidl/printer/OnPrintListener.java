/*
 * Stand-in for the USDK printer's print-result callback (an AIDL interface): the printer stand-in
 * calls onFinish when a print is done. Default does nothing, like the AIDL-generated one.
 */
package com.usdk.apiservice.aidl.printer;

import android.os.RemoteException;

public interface OnPrintListener {

    void onFinish() throws RemoteException;

    class Default implements OnPrintListener {

        @Override
        public void onFinish() {
        }
    }
}
