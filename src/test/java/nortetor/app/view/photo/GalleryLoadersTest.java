package nortetor.app.view.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.MediaStore;

import androidx.test.core.app.ApplicationProvider;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import nortetor.app.model.entity.GalleryItem;
import nortetor.app.model.entity.PhotoUpload;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The loaders list what MediaStore holds: one entry per album, and the photos of one album. */
@RunWith(RobolectricTestRunner.class)
public class GalleryLoadersTest {
    private final Context context = ApplicationProvider.getApplicationContext();

    @Before
    public void images() {
        FakeMediaStore.hold(new Object[] {7L, "Camera", 300}, new Object[] {5L, "WhatsApp", 200}, new Object[] {3L, "Camera", 100});
    }

    @Test
    public void albumsAreListedOncePerBucketWithTheirCount() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        ArrayList<GalleryItem> albums = new ArrayList<>();
        new PhotosLoader(context, photos -> {
            albums.addAll(photos);
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(2, albums.size());
        assertEquals("Camera", albums.get(0).getBucketName());
        assertEquals(2, albums.get(0).getTotalCount());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("7").build(), albums.get(0).getDataUri());
        assertEquals("WhatsApp", albums.get(1).getBucketName());
    }

    @Test
    public void photosOfOneAlbumAreListed() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        ArrayList<PhotoUpload> photos = new ArrayList<>();
        new AlbumPhotosLoader(context, "Camera", result -> {
            photos.addAll(result);
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(2, photos.size());
        assertEquals("3", photos.get(1).getSdcardPath().getLastPathSegment());
    }
}
