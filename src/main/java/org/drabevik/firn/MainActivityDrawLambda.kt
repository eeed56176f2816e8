package org.drabevik.firn

import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * All fields are read-only vals fixed at construction; the DrawScope passed to invoke is the only
 * input that varies per call.
 */
class MainActivityDrawLambda(
  val dashes: List<Dash>,
  val items: List<GifItem>,
  val gradientStartX: Long,
  val gradientEndX: Long,
  val strokeColorInt: Int,
  val dashSpeedPxPerSecond: Long,
  val scrolledPx: List<*>,
) : Function1<DrawScope, Unit> {
  override operator fun invoke(scope: DrawScope) {
    drawContent(
      dashes,
      items,
      gradientStartX,
      gradientEndX,
      strokeColorInt,
      dashSpeedPxPerSecond,
      scrolledPx,
      scope,
    )
  }
}
