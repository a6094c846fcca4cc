package com.prilavio.toolrecordercall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;

import java.io.File;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppComponentsTest {

  /** Every activity, service and receiver the app can be started through is in the manifest. */
  @Test
  public void everyComponentClassIsDeclared() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    PackageManager pm = context.getPackageManager();
    List<Class<?>> types = new ArrayList<>();
    Path classes = Paths.get(System.getProperty("project.classes", "target/classes"));
    try (Stream<Path> files = Files.walk(classes)) {
      for (Path path : (Iterable<Path>) files::iterator) {
        String name = classes.relativize(path).toString();
        if (name.endsWith(".class") && (name.startsWith("com/prilavio") || name.startsWith("com/solsalia"))) {
          types.add(Class.forName(name.replace(File.separatorChar, '.').replace(".class", ""), false,
              getClass().getClassLoader()));
        }
      }
    }
    Set<Class<?>> bases = new HashSet<>();
    for (Class<?> type : types) {
      bases.add(type.getSuperclass());
    }
    List<String> undeclared = new ArrayList<>();
    for (Class<?> type : types) {
      if (Modifier.isAbstract(type.getModifiers()) || bases.contains(type) || !hasPublicNoArgConstructor(type)) {
        // A base class of a declared one, or registered at run time by the code that builds it.
        continue;
      }
      ComponentName component = new ComponentName(context, type);
      try {
        if (Activity.class.isAssignableFrom(type)) {
          pm.getActivityInfo(component, 0);
        } else if (Service.class.isAssignableFrom(type)) {
          pm.getServiceInfo(component, 0);
        } else if (BroadcastReceiver.class.isAssignableFrom(type)) {
          pm.getReceiverInfo(component, 0);
        }
      } catch (PackageManager.NameNotFoundException e) {
        undeclared.add(type.getName());
      }
    }
    assertEquals(new ArrayList<String>(), undeclared);
  }

  private static boolean hasPublicNoArgConstructor(Class<?> type) {
    try {
      return Modifier.isPublic(type.getModifiers()) && type.getConstructor() != null;
    } catch (NoSuchMethodException e) {
      return false;
    }
  }

  /** Every layout of the app inflates in an activity under both of the app's themes. */
  @Test
  public void everyLayoutInflatesInBothThemes() throws Exception {
    int inflated = 0;
    for (int theme : new int[] {R.style.Theme_CallRecorder, R.style.Theme_CallRecorder_Light}) {
      ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
      controller.get().setTheme(theme);
      AppCompatActivity themed = controller.setup().get();
      for (String file : new File("src/main/res/layout").list()) {
        String name = file.replace(".xml", "");
        try {
          themed.getLayoutInflater().inflate(R.layout.class.getField(name).getInt(null),
              new FrameLayout(themed), false);
          inflated++;
        } catch (RuntimeException e) {
          throw new AssertionError("layout " + name, e);
        }
      }
    }
    assertTrue(inflated > 0);
  }
}
