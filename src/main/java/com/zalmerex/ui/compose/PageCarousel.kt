/*
 * Shows scanned pages in a horizontal pager and speaks page changes to accessibility services. An
 * effect watches the caller's PagerState and announces the settled page, and the same page-number
 * string is each image's content description.
 */
package com.zalmerex.ui.compose

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zalmerex.R
import com.zalmerex.scanflow.BitmapImage
import com.zalmerex.scanflow.Page
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map

@Composable
internal fun PageCarousel(
  pages: List<Page>,
  state: PagerState,
  modifier: Modifier = Modifier,
) {
  val pagePadding = 24.dp
  val spacing = 8.dp
  val view = LocalView.current

  // Announces each newly settled page to accessibility services, skipping the initial one.
  LaunchedEffect(state, pages, view) {
    // Empty lists are filtered before clamping because coerceIn(0, -1) would throw; clamping keeps
    // the index valid after pages shrink, and the effect restarts whenever pages change, so
    // drop(1) also skips each restart's first value.
    snapshotFlow { state.settledPage }
      .filter { pages.isNotEmpty() }
      .map { it.coerceIn(0, pages.lastIndex) }
      .distinctUntilChanged()
      .drop(1)
      .collectLatest { page ->
        view.announceForAccessibility(
          view.context.getString(R.string.gssdk_page_count, page + 1, pages.size),
        )
      }
  }

  // Spacing of -(8 + 24) = -32dp overlaps neighbours, so image gaps are 24 + 24 - 32 = 16dp and
  // the next image shows 8dp.
  HorizontalPager(
    state = state,
    modifier = modifier,
    pageSpacing = -(spacing + pagePadding),
  ) { page ->
    Box(
      modifier = Modifier
        .fillMaxSize()
        .padding(horizontal = pagePadding, vertical = 16.dp),
      contentAlignment = Alignment.Center,
    ) {
      // Prefers the enhanced image, falling back to the original when it is null.
      BitmapImage(
        imageFile = pages[page].enhancedImage ?: pages[page].originalImage,
        contentDescription = stringResource(
          R.string.gssdk_page_count,
          page + 1,
          pages.size,
        ),
        modifier = Modifier.fillMaxSize(),
      )
    }
  }
}
