/*
 * Reads the Glide modules declared in the app manifest, the way Glide itself does, hands each of
 * them a builder that records its decode format, and expects ARGB_8888 to be chosen.
 */
package com.calmera.mp3.alquran.offline;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void manifestModuleSetsArgb8888() {
        // As Glide does: its ManifestParser finds the modules in the manifest, and each is handed
        // the builder.
        final Application app = RuntimeEnvironment.getApplication();
        // A one-element array lets the anonymous builder store a value, because the local
        // variables it captures must be effectively final.
        final DecodeFormat[] format = new DecodeFormat[1];
        final GlideBuilder builder = new GlideBuilder(app) {
            @Override
            public GlideBuilder setDecodeFormat(DecodeFormat decodeFormat) {
                format[0] = decodeFormat;
                // The call to super keeps the builder's own behaviour while the value is recorded.
                return super.setDecodeFormat(decodeFormat);
            }
        };
        for (GlideModule module : new ManifestParser(app).parse()) {
            module.applyOptions(app, builder);
        }
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format[0]);
    }
}
