/*
 * Decides whether an ad should be invalidated based on whether any of its listed app packages is
 * installed on the device. The first method reads a required state and a package set from an a_2
 * source, probes each package through the PackageManager helper, and hands the ad's client token
 * to the handler's b method when installed-ness matches the state. The JSONArray helper turns a
 * server list into the package set that such a source can return.
 */
package com.facebook.ads.internal.a;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.Collection;
import java.util.HashSet;

import org.json.JSONArray;

public class e_2 {
    public static boolean a(Context context, a_2 ad, com.facebook.ads.internal.s.c_2 invalidationHandler) {
        final d_2 state = ad.a();
        // A null or NONE state means the ad has no install rule, so it is kept and false is
        // returned.
        if (state != null && state != d_2.NONE) {
            Collection<String> packagesNames = ad.b();
            if (packagesNames != null && !packagesNames.isEmpty()) {
                boolean noOfPackagesInstalled = false;
                // Despite its name the flag is a boolean, set as soon as one package is found, so
                // the loop stops at the first hit.
                for (String pkg : packagesNames) {
                    if (a(context, pkg)) {
                        noOfPackagesInstalled = true;
                        break;
                    }
                }
                boolean isInstalled = state == d_2.INSTALLED;
                // For example, state INSTALLED with one listed package present gives true == true
                // and invalidates, and any other non-NONE state with none present gives false ==
                // false and also invalidates.
                if (noOfPackagesInstalled == isInstalled) {
                    String clientToken = ad.getClientToken();
                    if (!TextUtils.isEmpty(clientToken)) {
                        invalidationHandler.b(clientToken, null);
                        return true;
                    } else {
                        // The ad still counts as invalidated here; only the error report differs
                        // from the token path.
                        com.facebook.ads.internal.w.h.a_2.b(context, "api", com.facebook.ads.internal.w.h.b_2.j, new Exception("Ad is invalidated without token."));
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public static boolean a(Context context, String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            PackageManager packageManager = context.getPackageManager();
            try {
                packageManager.getPackageInfo(packageName, 1);
                return true;
            } catch (PackageManager.NameNotFoundException | RuntimeException exception) {
                return false;
            }
        } else return false;
    }

    public static Collection<String> a(JSONArray jsonArray) {
        if (jsonArray != null && jsonArray.length() != 0) {
            // The HashSet collapses duplicate entries; null or empty input yields null rather than
            // an empty set.
            Collection<String> set = new HashSet();
            for (int i = 0; i < jsonArray.length(); i++) {
                set.add(jsonArray.optString(i));
            }
            return set;
        } else {
            return null;
        }
    }

    public interface a_2 {
        d_2 a();

        Collection<String> b();

        String getClientToken();
    }
}
