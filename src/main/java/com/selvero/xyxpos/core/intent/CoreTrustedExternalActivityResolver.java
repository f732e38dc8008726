/*
 * Rewrites an implicit Intent so it names one exact activity, picking only a handler from a system
 * or updated-system app.
 */
package com.selvero.xyxpos.core.intent;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public final class CoreTrustedExternalActivityResolver {
    private CoreTrustedExternalActivityResolver() {

    }

    public static boolean isTrustedSystemAppFlags(int flags) {
        // Either flag is enough: an app updated over its system image still passes.
        return (flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
    }

    public static Intent bindToSystemHandler(Context context, Intent intent) {
        PackageManager pm = context.getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities accepting CATEGORY_DEFAULT, as an implicit
        // start would.
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resolveInfos) {
            if (resolveInfo == null || resolveInfo.activityInfo == null) {
                continue;
            }
            ApplicationInfo applicationInfo = resolveInfo.activityInfo.applicationInfo;
            String packageName = resolveInfo.activityInfo.packageName;
            String activityName = resolveInfo.activityInfo.name;
            // ComponentName needs both a package and a class name, so incomplete entries are
            // skipped.
            if (applicationInfo == null || packageName == null
                    || packageName.length() == 0
                    || activityName == null
                    || activityName.length() == 0) {
                continue;
            }
            if (isTrustedSystemAppFlags(applicationInfo.flags)) {
                // The first system handler in query order wins; the caller's intent stays
                // unchanged because a copy is targeted.
                return new Intent(intent).setComponent(new ComponentName(packageName, activityName));
            }

        }
        // Null when nothing resolves or no handler is a system app, so callers must check.
        return null;
    }


}
