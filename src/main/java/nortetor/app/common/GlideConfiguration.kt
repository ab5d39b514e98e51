/*
 * Registers the app's Glide module through the annotation, with no custom options.
 */
package nortetor.app.common

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

@GlideModule
class GlideConfiguration : AppGlideModule()
