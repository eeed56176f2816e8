package org.drabevik.firn

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import java.io.File

/**
 * Bundles everything lazyListContent needs into one object usable as a LazyListScope receiver
 * lambda; the MutableState fields are forwarded as the same objects, so the caller's state is
 * shared rather than copied.
 */
class MainActivityLazyListLambda(
  val items: List<File>,
  val selectedFolder: MutableState<File?>,
  val context: Context,
  val isSelectingImages: Boolean,
  val selectedImages: MutableState<List<Uri>>,
  val folderPickerLauncher: ManagedActivityResultLauncher<Uri?, Uri?>,
  val folderImages: MutableState<List<File>>,
  val downloadProgress: MutableState<Float?>,
  val clipImageOnDownloadFailed: MutableState<Uri?>,
  val gifImageOnDownloadFailed: MutableState<Uri?>,
) : Function1<LazyListScope, Unit> {
  override operator fun invoke(scope: LazyListScope) {
    lazyListContent(
      items,
      selectedFolder,
      context,
      isSelectingImages,
      selectedImages,
      folderPickerLauncher,
      folderImages,
      downloadProgress,
      clipImageOnDownloadFailed,
      gifImageOnDownloadFailed,
      scope,
    )
  }
}
