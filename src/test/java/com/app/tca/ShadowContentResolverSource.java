package com.app.tca;

import android.content.ContentResolver;
import android.graphics.ImageDecoder;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Robolectric's native image decoder cannot decode from a file descriptor (it gives no decoder),
 * which is how Android decodes a file: or content: Uri for ImageView.setImageURI. This decodes
 * the same Uri from its stream, which Robolectric's decoder reads. Use with @Config(shadows = ...).
 */
@Implements(className = "android.graphics.ImageDecoder$ContentResolverSource", minSdk = 28, isInAndroidSdk = false)
public class ShadowContentResolverSource {
    @RealObject
    private Object real;

    @Implementation
    protected ImageDecoder createImageDecoder(boolean preferAnimation) throws IOException {
        ContentResolver resolver = ReflectionHelpers.getField(real, "mResolver");
        Uri uri = ReflectionHelpers.getField(real, "mUri");
        InputStream in = resolver.openInputStream(uri);
        if (in == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ReflectionHelpers.callStaticMethod(ImageDecoder.class, "createFromStream",
                ClassParameter.from(InputStream.class, in), ClassParameter.from(boolean.class, true),
                ClassParameter.from(boolean.class, preferAnimation), ClassParameter.from(ImageDecoder.Source.class, real));
    }
}
