/*
 * Exercises the preference-backed DAOs directly, creating them with new rather than through
 * IocUtil. The tests cover a token stored encrypted, how replace fills in ids and dates and
 * overwrites by id, and getSingle refusing more than one record.
 */
package com.drabevo.vsuite.android.core.model.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.drabevo.vsuite.android.core.model.entity.Document;
import com.drabevo.vsuite.android.core.model.entity.Token;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DaoImplTest {

    @Test
    public void encryptedRecordIsNotStoredAsPlainTextAndReadsBack() {
        Token token = new Token();
        token.setToken("header.payload.signature");
        new TokenDao().replace(token);

        // Reads the raw stored value from the preferences file named Token, under the record id
        // that replace assigned.
        String stored = RuntimeEnvironment.getApplication()
                .getSharedPreferences("Token", Context.MODE_PRIVATE).getString(token.getId(), null);
        assertNotNull(stored);
        assertFalse(stored.contains("header.payload.signature"));
        // A new DAO instance reads the token back decrypted, so the check does not rely on the
        // writer's in-memory state.
        assertEquals("header.payload.signature", new TokenDao().getSingle().getToken());
    }

    @Test
    public void replaceFillsIdAndDatesAndKeepsCreated() {
        DocumentDao dao = new DocumentDao();
        Document document = new Document();
        dao.replace(document);
        assertNotNull(document.getId());
        assertNotNull(document.getUpdated());

        Date created = new Date(0);
        document.setCreated(created);
        document.setStatus("PENDING_UPLOAD");
        // The id from the first replace is kept, so this call overwrites rather than adds. The
        // count stays 1, and the created date that was set explicitly reads back unchanged.
        dao.replace(document);

        Document read = dao.get(document.getId());
        assertEquals(created, read.getCreated());
        assertEquals("PENDING_UPLOAD", read.getStatus());
        assertEquals(1, dao.count());
    }

    @Test
    public void getSingleWithTwoRecordsThrows() {
        UserDao dao = new UserDao();
        dao.replace(new com.drabevo.vsuite.android.core.model.entity.User(),
                new com.drabevo.vsuite.android.core.model.entity.User());

        // The two users get separate generated ids and so make two records, more than getSingle
        // accepts.
        assertThrows(RuntimeException.class, dao::getSingle);
    }
}
