package nortetor.app.view.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import nortetor.app.NBAppApplication;
import nortetor.app.R;
import nortetor.app.common.AppUtils;
import nortetor.app.databinding.UploadPhotosBindingBase;
import nortetor.app.model.PrefsManager;
import nortetor.app.model.entity.GalleryItem;
import nortetor.app.model.entity.PhotoUpload;
import nortetor.app.view.HomeScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The photo screens: choosing a source, the photos of an album, the ID-proof sheet, the preview and the main-photo choice. */
@RunWith(RobolectricTestRunner.class)
public class PhotoScreensTest {
    private final Application context = ApplicationProvider.getApplicationContext();

    private static void idleUntil(BooleanSupplier done) {
        long until = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < until) shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void folderTilesOpenTheirAlbumAndTheFourthOpensTheAlbumList() {
        FakeMediaStore.hold(new Object[] {5L, "A", 5}, new Object[] {4L, "B", 4}, new Object[] {3L, "C", 3},
                new Object[] {2L, "D", 2}, new Object[] {1L, "E", 1});
        shadowOf(context).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        Intent intent = new Intent(context, ChoosePhotosFromActivity.class)
                .putExtra("PhotoPageSource", "add_photo").putExtra("addPhotoBackPress", "editAddPhoto");
        ChoosePhotosFromActivity activity = Robolectric.buildActivity(ChoosePhotosFromActivity.class, intent).setup().get();
        idleUntil(() -> activity.viewModel.getAllPhotos().size() == 4);
        shadowOf(Looper.getMainLooper()).idle();
        // the strip shows its tiles side by side: the fourth is on the screen too
        RecyclerView strip = chooserBinding(activity).recyclerView;
        strip.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent album = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChoosePhotoActivity.class.getName(), album.getComponent().getClassName());
        assertEquals("B", album.getStringExtra("SelectedAlbumName"));
        strip.findViewHolderForAdapterPosition(3).itemView.performClick();
        Intent albums = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChooseGalleryAlbumActivity.class.getName(), albums.getComponent().getClassName());
        assertEquals(5, albums.getParcelableArrayListExtra("AlbumsList").size());
    }

    @Test
    public void onlyTheFourthFolderTileIsTheMoreTile() {
        ContextThemeWrapper themed = new ContextThemeWrapper(context, R.style.AppTheme);
        RecyclerView parent = new RecyclerView(themed);
        parent.setLayoutManager(new LinearLayoutManager(themed));
        for (int count : new int[] {2, 4}) {
            ArrayList<GalleryItem> folders = new ArrayList<>();
            for (int i = 0; i < count; i++) folders.add(new GalleryItem());
            GalleryFoldersAdapter adapter = new GalleryFoldersAdapter(themed, folders);
            GalleryFoldersAdapter.VhGalleryFolder holder = adapter.onCreateViewHolder(parent, 0);
            adapter.onBindViewHolder(holder, count - 1);
            assertEquals(count == 4 ? View.VISIBLE : View.GONE, holder.getBinding().layoutMore.getVisibility());
        }
    }

    @Test
    public void selectionStopsAtTheMaximumPhotoCount() {
        FakeMediaStore.hold(new Object[] {3L, "Camera", 300}, new Object[] {2L, "Camera", 200}, new Object[] {1L, "Camera", 100});
        PrefsManager prefs = PrefsManager.Companion.getInstance(context);
        prefs.putValue("MaximumPhotoCount", 3, 0);
        prefs.putValue("AddedPhotoCount", 1, 0);
        Intent intent = new Intent(context, ChoosePhotoActivity.class)
                .putExtra("PhotoPageSource", "add_photo").putExtra("SelectedAlbumName", "Camera");
        ChoosePhotoActivity activity = Robolectric.buildActivity(ChoosePhotoActivity.class, intent).setup().get();
        idleUntil(() -> activity.getMViewModel().getPhotoList() != null);
        activity.onItemClick(0);
        activity.onItemClick(1);
        activity.onItemClick(2);
        assertTrue(activity.getMViewModel().getPhotoList().get(0).isSeleted());
        assertTrue(activity.getMViewModel().getPhotoList().get(1).isSeleted());
        assertFalse(activity.getMViewModel().getPhotoList().get(2).isSeleted());
    }

    /** Writes a small JPEG, as a camera does. */
    static void takePhoto(OutputStream out) {
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }

    private static UploadPhotosBindingBase chooserBinding(ChoosePhotosFromActivity activity) {
        return DataBindingUtil.getBinding(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
    }

    /** Home's page sends add_photo; the photo chooser opens. */
    private ChoosePhotosFromActivity chooserFromHome() {
        PrefsManager prefs = PrefsManager.Companion.getInstance(context);
        prefs.putValue("MaximumPhotoCount", 10, 0);
        prefs.putValue("AddedPhotoCount", 0, 0);
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        ((HomeScreenActivity.WebAppInterface) shadowOf(home.binding.wvWebApps).getJavascriptInterface("onWebAppsClick"))
                .onResponse("{\"event_name\":\"add_photo\"}");
        Intent chooser = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(ChoosePhotosFromActivity.class, chooser).setup().get();
    }

    /** The preview's submit uploads the compressed photo. */
    private static void previewUploads(Intent preview) {
        assertEquals(AddPhotoFullImageActivity.class.getName(), preview.getComponent().getClassName());
        AddPhotoFullImageActivity activity = Robolectric.buildActivity(AddPhotoFullImageActivity.class, preview).setup().get();
        activity.mBinding.frameLayout.performClick();
        Intent upload = shadowOf(activity).getNextStartedService();
        assertEquals(ImageUploadService.class.getName(), upload.getComponent().getClassName());
        ArrayList<String> paths = upload.getStringArrayListExtra("ImagesPathList");
        assertEquals(1, paths.size());
        assertTrue(new File(paths.get(0)).length() > 0);
    }

    @Test
    public void cameraPhotoFromHomeGoesThroughThePreviewToTheUpload() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ChoosePhotosFromActivity chooser = chooserFromHome();
        chooserBinding(chooser).layoutRoot.performClick();
        Intent camera = shadowOf(chooser).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the chooser reads the photo back through this URI, which names the file the camera writes
        assertEquals("content", camera.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getScheme());
        try (OutputStream out = new FileOutputStream(((NBAppApplication) context).getCacheFile())) {
            takePhoto(out);
        }
        shadowOf(chooser).receiveResult(camera, Activity.RESULT_OK, null);
        previewUploads(shadowOf(chooser).getNextStartedActivity());
    }

    @Test
    public void galleryPhotoFromHomeGoesThroughThePreviewToTheUpload() {
        FakeMediaStore.hold(new Object[] {1L, "Camera", 100});
        shadowOf(context).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        ChoosePhotosFromActivity chooser = chooserFromHome();
        idleUntil(() -> chooser.viewModel.getAllPhotos().size() == 1);
        shadowOf(Looper.getMainLooper()).idle();
        chooserBinding(chooser).recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent album = shadowOf(chooser).getNextStartedActivity();
        ChoosePhotoActivity photos = Robolectric.buildActivity(ChoosePhotoActivity.class, album).setup().get();
        idleUntil(() -> photos.getMViewModel().getPhotoList() != null);
        photos.onItemClick(0);
        photos.mBinding.frameLayout.performClick();
        previewUploads(shadowOf(photos).getNextStartedActivity());
    }

    @Test
    public void albumGridStartsWithTheCameraCell() {
        FakeMediaStore.hold(new Object[] {2L, "A", 2}, new Object[] {1L, "B", 1});
        shadowOf(context).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        Intent intent = new Intent(context, ChooseGalleryAlbumActivity.class).putExtra("PhotoPageSource", "add_photo");
        ChooseGalleryAlbumActivity activity = Robolectric.buildActivity(ChooseGalleryAlbumActivity.class, intent).setup().get();
        idleUntil(() -> activity.getAlbums().size() == 2);
        assertEquals(3, activity.binding.gridView.getAdapter().getCount());
        activity.onAlbumClick(2);
        Intent album = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChoosePhotoActivity.class.getName(), album.getComponent().getClassName());
        assertEquals("B", album.getStringExtra("SelectedAlbumName"));
    }

    @Test
    public void aGalleryWithNoAlbumsIsLoadedOnceAndKeepsTheCameraCell() {
        FakeMediaStore.hold();
        shadowOf(context).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        Intent intent = new Intent(context, ChooseGalleryAlbumActivity.class).putExtra("PhotoPageSource", "add_photo");
        ChooseGalleryAlbumActivity activity = Robolectric.buildActivity(ChooseGalleryAlbumActivity.class, intent).setup().get();
        idleUntil(() -> activity.binding.progressBar.getVisibility() == View.GONE);
        assertEquals(View.GONE, activity.binding.progressBar.getVisibility());
        assertEquals(1, activity.binding.gridView.getAdapter().getCount());
    }

    @Test
    public void whatsAppIsRefusedOnceThePhotoCapIsReached() {
        PrefsManager prefs = PrefsManager.Companion.getInstance(context);
        prefs.putValue("MaximumPhotoCount", 2, 0);
        prefs.putValue("AddedPhotoCount", 2, 0);
        Intent intent = new Intent(context, ChoosePhotosFromActivity.class)
                .putExtra("PhotoPageSource", "registrationAddPhoto").putExtra("addPhotoBackPress", "registrationAddPhoto");
        ChoosePhotosFromActivity activity = Robolectric.buildActivity(ChoosePhotosFromActivity.class, intent).setup().get();
        chooserBinding(activity).layoutBottom.performClick();
        assertEquals("You can add up to 2 photos", ShadowToast.getTextOfLatestToast().toString());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    /** The front-and-back upload screen of a PAN card, both sides asked for. */
    private ActivityController<ChooseGalleryAlbumActivity> idProofSheet() {
        AppUtils.Companion.setBuildNumber(0);
        Intent intent = new Intent(context, ChooseGalleryAlbumActivity.class).putExtra("PhotoPageSource", "TrustBadgeUpload")
                .putExtra("ProofName", "pan").putExtra(AppUtils.Companion.getFrontAndBackKey(), 1)
                .putExtra("TrustBadgeObject", "{\"DOCNAME\":\"pan\",\"WHATSAPP\":\"\"}");
        return Robolectric.buildActivity(ChooseGalleryAlbumActivity.class, intent).setup();
    }

    @Test
    public void idProofSheetSendsFrontAndBackTogether() {
        ActivityController<ChooseGalleryAlbumActivity> screen = idProofSheet();
        ChooseGalleryAlbumActivity activity = screen.get();
        assertTrue(activity.bottomSheetDialog.isShowing());
        for (String side : new String[] {"/front.jpg", "/back.jpg"}) {
            activity.setFrontSide(side.equals("/front.jpg"));
            activity.onActivityResult(activity.getGalleryRequest(), Activity.RESULT_OK,
                    new Intent().putStringArrayListExtra("PhotoPath", new ArrayList<>(Arrays.asList(side))));
        }
        activity.submitLayout.performClick();
        Intent upload = shadowOf(activity).getNextStartedService();
        assertEquals(ImageUploadService.class.getName(), upload.getComponent().getClassName());
        assertEquals(Arrays.asList("/front.jpg", "/back.jpg"), upload.getStringArrayListExtra("ImagesPathList"));
        assertEquals(1, upload.getIntExtra(AppUtils.Companion.getFrontAndBackKey(), 0));
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("TrustBadgeUploadCompleted").putExtra("UploadStatus", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        screen.destroy();
    }

    @Test
    public void aCameraReturnWithNoPhotoAsksAgainOnTheSheet() {
        shadowOf(context).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        ActivityController<ChooseGalleryAlbumActivity> screen = idProofSheet();
        ChooseGalleryAlbumActivity activity = screen.get();
        activity.getBackSideLayout().performClick();
        ((NBAppApplication) context).setPendingUri(null); // the process was recreated while the camera ran
        activity.onActivityResult(activity.getUploadRequest(), Activity.RESULT_OK, null);
        assertEquals("Temporarily Issue, pls try again", ShadowToast.getTextOfLatestToast().toString());
        assertTrue(activity.bottomSheetDialog.isShowing());
        screen.destroy();
    }

    @Test
    public void failedIdProofUploadKeepsTheSheetOpen() {
        ActivityController<ChooseGalleryAlbumActivity> screen = idProofSheet();
        ChooseGalleryAlbumActivity activity = screen.get();
        activity.registerUploadReceiver(); // as the sheet's submit does
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("TrustBadgeUploadCompleted")
                .putExtra("UploadStatus", false).putExtra("UploadMessage", "Session expired"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertTrue(activity.bottomSheetDialog.isShowing());
        screen.destroy();
    }

    @Test
    public void previewSubmitUploadsThePhoto() {
        Intent intent = new Intent(context, AddPhotoFullImageActivity.class).putExtra("PhotoPageSource", "add_photo")
                .putStringArrayListExtra("PhotoPath", new ArrayList<>(Arrays.asList("/photo.jpg")));
        AddPhotoFullImageActivity activity = Robolectric.buildActivity(AddPhotoFullImageActivity.class, intent).setup().get();
        activity.mBinding.frameLayout.performClick();
        Intent upload = shadowOf(activity).getNextStartedService();
        assertEquals(Arrays.asList("/photo.jpg"), upload.getStringArrayListExtra("ImagesPathList"));
        assertEquals("add_photo", upload.getStringExtra("PhotoPageSource"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void previewListsUploadsAndCancelsOneNotYetUploaded() throws Exception {
        ArrayList<PhotoUpload> photos = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            PhotoUpload photo = new PhotoUpload();
            photo.setSdcardPath(Uri.fromFile(File.createTempFile("photo", ".jpg")));
            photos.add(photo);
        }
        ArrayList<Integer> removed = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) {
                removed.add(intent.getIntExtra("ImageUploadedPosition", -1));
            }
        }, new IntentFilter("RemoveImageUploadedAt"));
        Intent intent = new Intent(context, ImagePreviewActivity.class).putExtra("PhotoPageSource", "add_photo")
                .putParcelableArrayListExtra("PhotosList", photos);
        ActivityController<ImagePreviewActivity> screen = Robolectric.buildActivity(ImagePreviewActivity.class, intent).setup();
        ImagePreviewActivity activity = screen.get();
        assertEquals(2, shadowOf(activity).getNextStartedService().getStringArrayListExtra("ImagesPathList").size());
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ImageUploadedAt").putExtra("ImageUploadedPosition", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.adapter.getImages().get(0).isUploaded());
        ImagePreviewAdapter.ImageViewHolder holder = (ImagePreviewAdapter.ImageViewHolder)
                activity.mBinding.rvUploadList.findViewHolderForAdapterPosition(1);
        holder.getBinding().imageViewCancel.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(1), removed);
        assertEquals(1, activity.adapter.getImages().size());
        screen.destroy();
    }
}
