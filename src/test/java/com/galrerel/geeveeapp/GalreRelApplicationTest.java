/*
 * Checks that starting GalreRelApplication sets appContext and creates each directory it exposes,
 * with a trailing slash, since callers append file names straight to these paths.
 */
package com.galrerel.geeveeapp;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = GalreRelApplication.class)
public class GalreRelApplicationTest {

    @Test(timeout = 60000)
    public void startCreatesTheDirectoriesFileNamesAreAppendedTo() throws Exception {
        // appContext must be the very instance Robolectric created, set during the application's
        // start.
        assertSame(RuntimeEnvironment.getApplication(), GalreRelApplication.appContext);
        String[] dirs = { GalreRelApplication.PRIVATE_FILES_DIR, GalreRelApplication.FILES_TRANSFER_DIR,
                GalreRelApplication.FILES_TRANSFER_PRIVATE_DIR, GalreRelApplication.FILES_THUMBNAILS_TRANSFER_DIR,
                GalreRelApplication.FILES_TEMP_DIR, GalreRelApplication.EXPORT_VCARD_DIR };
        for (String dir : dirs) {
            assertTrue(dir, dir.endsWith("/"));
            File probe = new File(dir + "probe.txt");
            // createNewFile fails if the directory is missing, and is false if probe.txt already
            // exists there.
            assertTrue(dir, probe.createNewFile());
        }
    }
}
