/*
 * Checks that DiskUtil adds up the space of every storage volume and compares a request against
 * the available sum strictly.
 */
package com.brivotia.fliplus.utils.Glog.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Process;
import android.os.storage.StorageManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DiskUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void sumsEveryVolumeAndComparesStrictly() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StorageManager storage = app.getSystemService(StorageManager.class);
        File primary = tmp.newFolder("primary");
        File card = tmp.newFolder("card");
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("primary", primary, "Primary",
                Process.myUserHandle(), "mounted").setIsPrimary(true).build());
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("card", card, "Card",
                Process.myUserHandle(), "mounted").build());
        // registerStats takes total, free and available blocks. The sums use available blocks, 200
        // plus 50 giving 250, and total blocks, 1000 plus 500 giving 1500; free blocks play no
        // part.
        ShadowStatFs.registerStats(primary, 1000, 300, 200);
        ShadowStatFs.registerStats(card, 500, 100, 50);

        long available = 250L * ShadowStatFs.BLOCK_SIZE;
        assertEquals(available, DiskUtil.getSdAvailableSpace(app));
        assertEquals(1500L * ShadowStatFs.BLOCK_SIZE, DiskUtil.getSdTotalSpace(app));
        // The second and third arguments together must stay strictly below the available space.
        // Available minus 100, plus 100, equals it and fails; available minus 101, plus 100, is
        // one byte short of it and passes.
        assertFalse(DiskUtil.hasEnoughSdSpace(app, available - 100, 100));
        assertTrue(DiskUtil.hasEnoughSdSpace(app, available - 101, 100));
    }
}
