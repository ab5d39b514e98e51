/*
 * Resolves data-binding objects for seventeen app layouts. getDataBinder turns a layout resource
 * id into a case number through layoutIds, checks the root view's tag string and builds the
 * matching binding class. getLayoutId goes the other way, from a tag string to a layout id through
 * InnerLayoutIdLookup. convertBrIdToString names binding variable ids through InnerBrLookup.
 * collectDependencies adds the library's base-adapters mapper as the single dependency.
 */
package nortetor.app;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import nortetor.app.databinding.AlbumItemBinding;
import nortetor.app.databinding.ChoosePhotoBinding;
import nortetor.app.databinding.ChooseProfilePhotoBinding;
import nortetor.app.databinding.ChoosePhotosFromBinding;
import nortetor.app.databinding.CountryItemBinding;
import nortetor.app.databinding.FolderMoreItemBinding;
import nortetor.app.databinding.GalleryBinding;
import nortetor.app.databinding.LanguageDialogBinding;
import nortetor.app.databinding.LoginBinding;
import nortetor.app.databinding.LoginOtpVerifyBinding;
import nortetor.app.databinding.PhotoItemBinding;
import nortetor.app.databinding.PhotoViewBinding;
import nortetor.app.databinding.SplashBinding;
import nortetor.app.databinding.UploadItemBinding;
import nortetor.app.databinding.UploadListBinding;
import nortetor.app.databinding.WebLoaderBinding;
import nortetor.app.databinding.WebViewBinding;

/**
 * Three tables here must agree: layoutIds for case numbers, InnerLayoutIdLookup for tag strings
 * and InnerBrLookup for variable names. A new layout needs layoutIds, the switch and
 * InnerLayoutIdLookup changed together.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Maps each layout resource id to a dense case number, 1 to 17, used by the switch in getDataBinder.
   * SparseIntArray.get returns 0 for any id not put here, and the callers treat 0 as not handled.
   */
  public static final SparseIntArray layoutIds;

  static {
    // The initial capacity equals the seventeen entries below. A new layout needs an entry here
    // and a matching case in getDataBinder.
    layoutIds = new SparseIntArray(17);
    layoutIds.put(R.layout.activity_add_photo_full_image, 1);
    layoutIds.put(R.layout.activity_choose_gallery_album, 2);
    layoutIds.put(R.layout.activity_choose_photo, 3);
    layoutIds.put(R.layout.activity_choose_photos_from, 4);
    layoutIds.put(R.layout.activity_choose_profile_photo, 5);
    layoutIds.put(R.layout.activity_home_screen, 6);
    layoutIds.put(R.layout.activity_image_preview, 7);
    layoutIds.put(R.layout.activity_language_web_view, 8);
    layoutIds.put(R.layout.activity_login, 9);
    layoutIds.put(R.layout.activity_login_otp_verify, 10);
    layoutIds.put(R.layout.activity_splash, 11);
    layoutIds.put(R.layout.country_code_list_item, 12);
    layoutIds.put(R.layout.dialog_change_language, 13);
    layoutIds.put(R.layout.vh_choose_photo, 14);
    layoutIds.put(R.layout.vh_gallery_album, 15);
    layoutIds.put(R.layout.vh_gallery_folders, 16);
    layoutIds.put(R.layout.vh_image_preview, 17);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Sized 1 to match the single base-adapters mapper added below.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * The layout id selects a case, and the root view's tag must equal that case's expected string.
   * An id outside layoutIds falls through to null instead of throwing.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
    // Example: R.layout.activity_login yields 9, so case 9 expects the tag layout/activity_login_0
    // and returns a LoginBinding.
    int localizedLayoutId = layoutIds.get(layoutId);
    // Only known layouts reach the tag check; an unknown id returns null below even when the view
    // has no tag.
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A known layout with an untagged root throws, since the tag comparison is the only way a
      // case below confirms the view.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Each case compares the tag to one string and otherwise throws IllegalArgumentException
      // naming the layout and the received tag. A view paired with the wrong layout id therefore
      // fails instead of getting a mismatched binding.
      switch(localizedLayoutId) {
        case  1: {
          // Calling equals on the literal works for a tag of any type; a non-String tag simply
          // fails to match and throws.
          if ("layout/activity_add_photo_full_image_0".equals(tag)) {
            return new PhotoViewBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_add_photo_full_image is invalid. Received: " + tag);
        }
        case  2: {
          if ("layout/activity_choose_gallery_album_0".equals(tag)) {
            return new GalleryBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_choose_gallery_album is invalid. Received: " + tag);
        }
        case  3: {
          if ("layout/activity_choose_photo_0".equals(tag)) {
            return new ChoosePhotoBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_choose_photo is invalid. Received: " + tag);
        }
        case  4: {
          if ("layout/activity_choose_photos_from_0".equals(tag)) {
            return new ChoosePhotosFromBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_choose_photos_from is invalid. Received: " + tag);
        }
        case  5: {
          if ("layout/activity_choose_profile_photo_0".equals(tag)) {
            return new ChooseProfilePhotoBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_choose_profile_photo is invalid. Received: " + tag);
        }
        case  6: {
          if ("layout/activity_home_screen_0".equals(tag)) {
            // Binding class names do not follow layout names: activity_home_screen yields
            // WebLoaderBinding, just as activity_add_photo_full_image yields PhotoViewBinding in
            // case 1.
            return new WebLoaderBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_home_screen is invalid. Received: " + tag);
        }
        case  7: {
          if ("layout/activity_image_preview_0".equals(tag)) {
            // activity_image_preview yields UploadListBinding, while its item layout
            // vh_image_preview yields UploadItemBinding in case 17.
            return new UploadListBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_image_preview is invalid. Received: " + tag);
        }
        case  8: {
          if ("layout/activity_language_web_view_0".equals(tag)) {
            return new WebViewBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_language_web_view is invalid. Received: " + tag);
        }
        case  9: {
          if ("layout/activity_login_0".equals(tag)) {
            return new LoginBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_login is invalid. Received: " + tag);
        }
        case  10: {
          if ("layout/activity_login_otp_verify_0".equals(tag)) {
            return new LoginOtpVerifyBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_login_otp_verify is invalid. Received: " + tag);
        }
        case  11: {
          if ("layout/activity_splash_0".equals(tag)) {
            return new SplashBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_splash is invalid. Received: " + tag);
        }
        case  12: {
          if ("layout/country_code_list_item_0".equals(tag)) {
            return new CountryItemBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for country_code_list_item is invalid. Received: " + tag);
        }
        case  13: {
          if ("layout/dialog_change_language_0".equals(tag)) {
            return new LanguageDialogBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for dialog_change_language is invalid. Received: " + tag);
        }
        case  14: {
          if ("layout/vh_choose_photo_0".equals(tag)) {
            return new PhotoItemBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for vh_choose_photo is invalid. Received: " + tag);
        }
        case  15: {
          if ("layout/vh_gallery_album_0".equals(tag)) {
            return new AlbumItemBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for vh_gallery_album is invalid. Received: " + tag);
        }
        case  16: {
          if ("layout/vh_gallery_folders_0".equals(tag)) {
            return new FolderMoreItemBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for vh_gallery_folders is invalid. Received: " + tag);
        }
        case  17: {
          if ("layout/vh_image_preview_0".equals(tag)) {
            return new UploadItemBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for vh_image_preview is invalid. Received: " + tag);
        }
      }
    }
    // Reached only when layoutIds has no entry for layoutId, because each case from 1 to 17 either
    // returns or throws.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
    // A null or empty array returns null before any lookup, so views[0] below always exists.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = layoutIds.get(layoutId);
    // For a known layout, a missing tag on the first view still throws. No case follows, though,
    // so a tagged view also gets null: none of the seventeen layouts is bound through this array
    // path.
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  /**
   * Maps a tag such as layout/vh_gallery_album_0 back to R.layout.vh_gallery_album, with 0 meaning
   * unknown.
   */
  @Override
  public int getLayoutId(String tag) {
    // A null tag returns 0 directly; the map lookup would also miss it, so both paths give the
    // same answer.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    // Unboxing a missing null Integer would throw NullPointerException, so an unknown tag is
    // turned into 0 explicitly.
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get returns null for any id other than _all and viewModel.
    return InnerBrLookup.sKeys.get(localId);
  }

  /**
   * Nesting the table in its own class delays building it until convertBrIdToString first reads
   * sKeys, through Java's lazy class initialization.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(2);

    static {
      sKeys.put(BR._all, "_all");
      sKeys.put(BR.viewModel, "viewModel");
    }
  }

  /**
   * Built lazily in the same way, on the first getLayoutId call with a non-null tag.
   */
  private static class InnerLayoutIdLookup {
    /**
     * Keys are the same strings the switch compares, so this map and layoutIds must list the same
     * seventeen layouts.
     */
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(17);

    static {
      sKeys.put("layout/activity_add_photo_full_image_0", R.layout.activity_add_photo_full_image);
      sKeys.put("layout/activity_choose_gallery_album_0", R.layout.activity_choose_gallery_album);
      sKeys.put("layout/activity_choose_photo_0", R.layout.activity_choose_photo);
      sKeys.put("layout/activity_choose_photos_from_0", R.layout.activity_choose_photos_from);
      sKeys.put("layout/activity_choose_profile_photo_0", R.layout.activity_choose_profile_photo);
      sKeys.put("layout/activity_home_screen_0", R.layout.activity_home_screen);
      sKeys.put("layout/activity_image_preview_0", R.layout.activity_image_preview);
      sKeys.put("layout/activity_language_web_view_0", R.layout.activity_language_web_view);
      sKeys.put("layout/activity_login_0", R.layout.activity_login);
      sKeys.put("layout/activity_login_otp_verify_0", R.layout.activity_login_otp_verify);
      sKeys.put("layout/activity_splash_0", R.layout.activity_splash);
      sKeys.put("layout/country_code_list_item_0", R.layout.country_code_list_item);
      sKeys.put("layout/dialog_change_language_0", R.layout.dialog_change_language);
      sKeys.put("layout/vh_choose_photo_0", R.layout.vh_choose_photo);
      sKeys.put("layout/vh_gallery_album_0", R.layout.vh_gallery_album);
      sKeys.put("layout/vh_gallery_folders_0", R.layout.vh_gallery_folders);
      sKeys.put("layout/vh_image_preview_0", R.layout.vh_image_preview);
    }
  }
}
