/*
 * Checks that the Glide module declared in the manifest sets the decode format to ARGB_8888. It
 * parses the manifest the way Glide does, applies the single module's options to a fresh builder
 * and reads the result back from the builder.
 */
package com.dorvano.the.nature.healing;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void manifestModuleMakesGlideDecodeArgb8888() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Glide finds its modules in the manifest, as it does when it starts.
        List<GlideModule> modules = new ManifestParser(context).parse();
        // Exactly one module, so get(0) below is the app's.
        assertEquals(1, modules.size());
        GlideBuilder builder = new GlideBuilder(context);
        modules.get(0).applyOptions(context, builder);
        // The format is read by reflection from the builder's private field.
        Field format = GlideBuilder.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(builder));
    }
}
