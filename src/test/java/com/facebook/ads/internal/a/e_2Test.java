package com.facebook.ads.internal.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class e_2Test {

  private Context context;
  private final List<String> invalidatedTokens = new ArrayList<>();

  @Before
  public void installOnePackage() {
    context = RuntimeEnvironment.getApplication();
    PackageInfo info = new PackageInfo();
    info.packageName = "com.example.installed";
    shadowOf(context.getPackageManager()).installPackage(info);
  }

  private boolean invalidated(d_2 state, String token, String... packages) {
    e_2.a_2 ad = new e_2.a_2() {
      public d_2 a() { return state; }
      public Collection<String> b() { return e_2.a(new JSONArray(Arrays.asList(packages))); }
      public String getClientToken() { return token; }
    };
    return e_2.a(context, ad, (clientToken, extra) -> invalidatedTokens.add(clientToken));
  }

  @Test
  public void invalidatesWhenTheInstallStateMatches() {
    assertTrue(invalidated(d_2.INSTALLED, "t1", "com.example.missing", "com.example.installed"));
    assertTrue(invalidated(d_2.NOT_INSTALLED, "t2", "com.example.missing"));
    assertFalse(invalidated(d_2.INSTALLED, "t3", "com.example.missing"));
    assertFalse(invalidated(d_2.NOT_INSTALLED, "t4", "com.example.installed"));
    assertEquals(Arrays.asList("t1", "t2"), invalidatedTokens);
  }

  @Test
  public void withoutTokenStillInvalidatesButHandsNothingOn() {
    assertTrue(invalidated(d_2.INSTALLED, "", "com.example.installed"));
    assertTrue(invalidatedTokens.isEmpty());
  }

  @Test
  public void noStateOrNoPackagesNeverInvalidates() {
    assertFalse(invalidated(d_2.NONE, "t", "com.example.installed"));
    assertFalse(invalidated(null, "t", "com.example.installed"));
    assertFalse(invalidated(d_2.NOT_INSTALLED, "t"));
    assertNull(e_2.a(new JSONArray()));
    assertFalse(e_2.a(context, ""));
  }
}
