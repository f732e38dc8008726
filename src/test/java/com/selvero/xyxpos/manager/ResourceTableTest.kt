/*
 * Checks, under a plain Application, that ids from this module's committed R class and from the
 * core and update modules resolve to the expected resources.
 */
package com.selvero.xyxpos.manager

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.selvero.xyxpos.corebase.R as CoreR
import com.selvero.xyxpos.update.R as UpdateR
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The committed R classes and the compiled resource table agree. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourceTableTest {

    @Test
    fun committedIdsResolveToTheirResources() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        assertEquals("App Manager", app.getString(R.string.app_manager_name))
        // The argument fills the format, so the whole resolved text is compared.
        assertEquals("Version 2.0", app.getString(R.string.manager_version_format, "2.0"))
        // The entry name maps an id back to its resource, so an id that points at another entry
        // fails here.
        assertEquals("core_glide_model_tag", app.resources.getResourceEntryName(CoreR.id.core_glide_model_tag))
        assertEquals("update_cancel", app.resources.getResourceEntryName(UpdateR.string.update_cancel))
        assertEquals("Theme.AppManager", app.resources.getResourceEntryName(R.style.Theme_AppManager))
    }
}
