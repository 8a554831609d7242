/*
 * Checks that CoviaInstallationIdentityStore.getOrCreate gives the same identifier and fingerprint
 * from two separate store objects on one context. It gives a different identifier once the
 * contents of the no-backup files folder are removed. So the identity outlives any one store
 * object, but not that folder's contents.
 */
package net.zendalor.iptv.dev.licensing

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CoviaInstallationIdentityStoreTest {
    @Test
    fun identityIsCreatedOnceAndKeptAcrossStores() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val first = CoviaInstallationIdentityStore(context).getOrCreate()
        val again = CoviaInstallationIdentityStore(context).getOrCreate()
        assertEquals(first.identifier, again.identifier)
        assertEquals(first.fingerprint, again.fingerprint)

        // Deletes what is inside noBackupFilesDir, not the folder itself; if listFiles returns
        // null, nothing is deleted.
        context.noBackupFilesDir.listFiles()?.forEach(File::deleteRecursively)
        assertNotEquals(first.identifier, CoviaInstallationIdentityStore(context).getOrCreate().identifier)
    }
}
