/*
 * Checks that the application Robolectric creates from the manifest is the object
 * CoreApplication.getInstance returns. It also checks that IocUtil hands out a single DocumentDao
 * instance that stores documents and filters out the pending ones.
 */
package com.drabevo.vsuite.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.drabevo.vsuite.android.core.model.dao.DocumentDao;
import com.drabevo.vsuite.android.core.model.entity.Document;
import com.drabevo.vsuite.android.core.util.IocUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreApplicationTest {

    @Test
    public void applicationStartsFromTheManifestAndServesWorkingDaos() {
        // Robolectric has run Application.onCreate from the manifest: the context is set and the
        // injection context serves one shared DAO backed by the app's preferences.
        assertSame(RuntimeEnvironment.getApplication(), CoreApplication.getInstance());
        DocumentDao dao = IocUtil.inject(DocumentDao.class);
        // Repeated injection gives back the same object.
        assertSame(dao, IocUtil.inject(DocumentDao.class));

        Document pending = new Document();
        pending.setId("file:///photo.jpg");
        pending.setStatus("PENDING_UPLOAD");
        Document invalid = new Document();
        invalid.setStatus("INVALID");
        // The second document has no id; replace fills one in, so both are counted (2) while only
        // the PENDING_UPLOAD one is pending (1).
        dao.replace(pending, invalid);

        assertEquals(2, dao.count());
        assertEquals(1, dao.getPending().size());
        assertEquals("file:///photo.jpg", dao.getPending().get(0).getId());
    }
}
