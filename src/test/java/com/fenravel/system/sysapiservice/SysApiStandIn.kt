/*
 * Test helper called once per setup with the Application. It returns the created service, so tests
 * can drive it directly while app code reaches the same instance through bindService.
 */
package com.fenravel.system.sysapiservice

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Hands the device system service stand-in to Robolectric's bindService: the service package is
 * installed, the bind intent resolves to it, and packages it installs or removes go through
 * ShadowPackageManager.
 */
object SysApiStandIn {
    const val PACKAGE = "com.fenravel.system.sysapiservice"

    fun register(app: Application, serial: String = "SN-STANDIN-01"): SysApiStandInService {
        val packageManager = shadowOf(app.packageManager)
        packageManager.installPackage(PackageInfo().apply { packageName = PACKAGE; versionName = "2.0" })
        // setPackage makes the intent explicit; the same intent object is used for resolution and
        // for the bindService mapping.
        val intent = Intent(SysApiStandInService.ACTION_BIND).setPackage(PACKAGE)
        val component = ComponentName(PACKAGE, SysApiStandInService::class.java.name)
        packageManager.addResolveInfoForIntent(intent, ResolveInfo().apply {
            serviceInfo = ServiceInfo().apply { packageName = PACKAGE; name = component.className }
        })
        // create() runs the service's onCreate before the serial number and the package store are
        // set.
        val service = Robolectric.buildService(SysApiStandInService::class.java).create().get()
        service.setSerialNo(serial)
        service.setPackageStore(object : SysApiStandInService.PackageStore {
            // installPackage makes the package visible to later PackageManager lookups in the
            // test.
            override fun add(info: PackageInfo) = packageManager.installPackage(info)
            override fun addActivityFilter(activity: ComponentName, filter: IntentFilter) {
                // addActivityIfNotPresent registers the activity only when it is absent, then the
                // filter is added to it.
                packageManager.addActivityIfNotPresent(activity)
                packageManager.addIntentFilterForActivity(activity, filter)
            }
            override fun remove(packageName: String) = packageManager.removePackage(packageName)
        })
        // Binding with this intent delivers the component and the binder returned by the service's
        // onBind.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent))
        return service
    }
}
