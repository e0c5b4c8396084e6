package com.calmera.mp3.alquran.offline;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void manifestModuleSetsArgb8888() throws Exception {
        // As the image loader does: each meta-data entry valued GlideModule names a module class.
        final Application app = RuntimeEnvironment.getApplication();
        final ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
        final GlideBuilder builder = new GlideBuilder();
        for (String name : info.metaData.keySet()) {
            if ("GlideModule".equals(info.metaData.getString(name))) {
                ((a) Class.forName(name).getConstructor().newInstance()).a(builder);
            }
        }
        assertEquals(DecodeFormat.PREFER_ARGB_8888, builder.g);
    }
}
