/*
 * Stand-in for the support library's ExifInterface (com.android.support:exifinterface 27.1.0, not
 * served), which Picasso 2.71828 reads a file's orientation with: the served AndroidX
 * ExifInterface under the old name.
 */
package android.support.media;

import java.io.IOException;

public class ExifInterface extends androidx.exifinterface.media.ExifInterface {

    public ExifInterface(String filename) throws IOException {
        super(filename);
    }
}
