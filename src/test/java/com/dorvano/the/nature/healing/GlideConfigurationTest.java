package com.dorvano.the.nature.healing;

import static org.junit.Assert.assertEquals;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void manifestModuleMakesGlideDecodeArgb8888() throws Exception {
        ApplicationInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .getApplicationInfo("com.dorvano.the.nature.healing", PackageManager.GET_META_DATA);
        String module = null;
        for (String key : info.metaData.keySet()) {
            if ("GlideModule".equals(info.metaData.get(key))) {
                module = key;
            }
        }
        f_2 builder = new f_2();
        ((a) Class.forName(module).getDeclaredConstructor().newInstance()).a(builder);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, builder.g);
    }
}
