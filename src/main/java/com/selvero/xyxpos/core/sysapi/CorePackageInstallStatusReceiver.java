/*
 * Hands each PackageInstaller status broadcast to CoreNativePackageInstaller.onResult, which
 * matches it to its pending request by the data URI token.
 */
package com.selvero.xyxpos.core.sysapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives PackageInstaller status callbacks. */
public class CorePackageInstallStatusReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        CoreNativePackageInstaller.onResult(context, intent);
    }
}
