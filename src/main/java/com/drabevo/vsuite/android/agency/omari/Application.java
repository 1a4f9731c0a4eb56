/*
 * Application subclass whose context hook calls IocUtil.initNg; onTerminate only defers to the
 * parent class.
 */
package com.drabevo.vsuite.android.agency.omari;

import com.drabevo.vsuite.android.core.CoreApplication;
import com.drabevo.vsuite.android.core.util.IocUtil;

public class Application extends CoreApplication {

    @Override protected void initContext() {
        IocUtil.initNg();
    }

    @Override public void onTerminate() {
        super.onTerminate();
    }
}
