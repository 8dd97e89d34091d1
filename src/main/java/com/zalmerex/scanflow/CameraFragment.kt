package com.zalmerex.scanflow

import android.content.res.Configuration
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.PhotoLibrary
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.tooling.preview.PreviewParameter
import androidx.compose.ui.unit.dp
import com.zalmerex.R
import java.io.File

@Composable
internal fun CameraTopBar(
    onCloseClick: () -> Unit,
    flashMode: ScanFlowConfiguration.FlashMode?,
    nextFlashMode: ScanFlowConfiguration.FlashMode?,
    onFlashToggle: () -> Unit,
) {
    val orientation = LocalConfiguration.current.orientation
    // Portrait places controls in a top app bar. Landscape stacks them vertically, with close at
    // the top and flash at the bottom.
    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
        TopAppBar(
            title = { /* No title */ },
            navigationIcon = { CloseButton(onCloseClick) },
            actions = { if (flashMode != null) FlashButton(flashMode, nextFlashMode, onFlashToggle) }
        )
    } else {
        Surface {
            Column(
                modifier = Modifier.fillMaxHeight(),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                CloseButton(onCloseClick)
                if (flashMode != null) FlashButton(flashMode, nextFlashMode, onFlashToggle)
            }
        }
    }
}

@Composable
private fun CloseButton(onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        Icon(Icons.Rounded.Close, null)
    }
}

@Composable
private fun FlashButton(
    flashMode: ScanFlowConfiguration.FlashMode,
    nextFlashMode: ScanFlowConfiguration.FlashMode?,
    onFlashToggle: () -> Unit
) {
    val flash = stringResource(flashMode.label)
    val nextFlash = nextFlashMode?.let { stringResource(it.label) }
    // The click action's label is the name of the next flash mode, not the current one, so
    // accessibility services announce what a tap will switch to. A null next mode leaves the label
    // unset.
    val modifier = Modifier.semantics(mergeDescendants = false) {
        onClick(nextFlash, null)
    }
    IconButton(onClick = onFlashToggle, modifier = modifier) {
        Icon(
            painterResource(flashMode.iconResId),
            contentDescription = "${stringResource(R.string.gssdk_flash_mode)} $flash"
        )
    }
}

@Composable
internal fun CameraBottomBar(
    scanConfiguration: ScanFlowConfiguration,
    pageCount: Int,
    isCaptureButtonAnimated: State<Boolean>,
    onCaptureClicked: () -> Unit,
    onLibraryClicked: () -> Unit,
    onValidateClicked: () -> Unit,
) {
    Surface {
        val orientation = LocalConfiguration.current.orientation
        // Landscape turns the bar into a column ordered library, shutter, validate from top to
        // bottom.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(32.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PhotoLibraryButton(
                    modifier = Modifier.weight(1f),
                    alignment = Alignment.CenterStart,
                    configuration = scanConfiguration,
                    onClick = onLibraryClicked,
                )
                ShutterButton(isCaptureButtonAnimated, onCaptureClicked)
                ValidateButton(
                    modifier = Modifier
                        .weight(1f)
                        .testTag("done${pageCount}_button"),
                    alignment = Alignment.CenterEnd,
                    configuration = scanConfiguration,
                    pageCount = pageCount,
                    onClick = onValidateClicked
                )
            }
        } else {
            Column(
                modifier = Modifier
                    .fillMaxHeight()
                    .padding(32.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                PhotoLibraryButton(
                    modifier = Modifier.weight(1f),
                    alignment = Alignment.TopCenter,
                    configuration = scanConfiguration,
                    onClick = onLibraryClicked,
                )
                ShutterButton(isCaptureButtonAnimated, onCaptureClicked)
                ValidateButton(
                    modifier = Modifier
                        .weight(1f)
                        .testTag("done${pageCount}_button"),
                    alignment = Alignment.BottomCenter,
                    configuration = scanConfiguration,
                    pageCount = pageCount,
                    onClick = onValidateClicked
                )
            }
        }
    }
}

@Composable
private fun PhotoLibraryButton(
    modifier: Modifier = Modifier,
    alignment: Alignment,
    configuration: ScanFlowConfiguration,
    onClick: () -> Unit,
) {
    Box(modifier, alignment) {
        // The Box is kept even when the button is hidden, so its weight still balances the
        // validate side and the shutter does not shift.
        if (configuration.photoLibraryButtonHidden.not()) {
            IconButton(onClick) {
                Icon(Icons.Rounded.PhotoLibrary, null)
            }
        }
    }
}

@Composable
private fun ShutterButton(state: State<Boolean>, onClick: () -> Unit) {
    // Reading state.value here subscribes this composable, so toggling the state recomposes the
    // shutter with the new animation flag.
    ShutterButton(
        modifier = Modifier.testTag("shutter_button"),
        contentDescription = stringResource(R.string.gssdk_action_capture),
        animateShutter = state.value,
        color = MaterialTheme.colorScheme.onSurface,
        circleColor = MaterialTheme.colorScheme.onSurface,
        onClick = onClick,
    )
}

@Composable
private fun ValidateButton(
    modifier: Modifier = Modifier,
    alignment: Alignment,
    configuration: ScanFlowConfiguration,
    pageCount: Int,
    onClick: () -> Unit,
) {
    Box(modifier, alignment) {
        // The button shows only in multi-page mode once at least one page exists. The weighted Box
        // is laid out either way, so the shutter stays centered when the button is absent.
        if (configuration.multiPage && pageCount > 0) {
            Button(onClick, modifier = Modifier.testTag("validate_button")) {
                Text(stringResource(R.string.gssdk_flow_done, pageCount))
            }
        }
    }
}

@Composable
internal fun PreviewCarousel(
    list: List<Page>,
    onPageClick: (Int) -> Unit,
) {
    val listState = rememberLazyListState()

    // Scroll to the newest page whenever the page count changes
    LaunchedEffect(list.size) {
        // Guards the empty list, where size - 1 would be -1.
        if (list.isNotEmpty()) {
            listState.animateScrollToItem(list.size - 1)
        }
    }
    LazyRow(
        contentPadding = PaddingValues(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        state = listState,
    ) {
        itemsIndexed(list) { index, page ->
            PreviewItem(
                page = page,
                index = index,
                modifier = Modifier.clickable {
                    // The index is the page's position in the list passed in, so callers must look
                    // it up in that same list.
                    onPageClick(index)
                }
            )
        }
    }
}

@Preview
@Composable
private fun CameraTopBarPreview() {
    ScanFlowTheme(configuration = ScanFlowConfiguration()) {
        CameraTopBar(
            onCloseClick = {},
            flashMode = ScanFlowConfiguration.FlashMode.ON,
            nextFlashMode = ScanFlowConfiguration.FlashMode.OFF,
            onFlashToggle = {}
        )
    }
}

@Preview
@Composable
private fun CameraBottomBarPreview() {
    val configuration = ScanFlowConfiguration()
    ScanFlowTheme(configuration = configuration) {
        // Starts as true so the preview renders the animated shutter.
        val isCaptureButtonAnimated = remember { mutableStateOf(true) }
        // Page count 0 here means the validate button is not shown in this preview.
        CameraBottomBar(
            scanConfiguration = configuration,
            pageCount = 0,
            isCaptureButtonAnimated = isCaptureButtonAnimated,
            onCaptureClicked = { },
            onLibraryClicked = { },
            onValidateClicked = { }
        )
    }
}

@Preview
@Composable
private fun PreviewCarouselPreview(
    @PreviewParameter(provider = PageCountProvider::class) pageCount: Int
) {
    val configuration = ScanFlowConfiguration()
    // Only index 1 gets the "_land" suffix, so three pages use enhanced.jpg, enhanced_land.jpg and
    // enhanced.jpg.
    val pages = List(pageCount) { page ->
        Page(File("original.jpg"), File("enhanced${if (page == 1) "_land" else ""}.jpg"))
    }
    ProvidePreviewBitmapHandler {
        ScanFlowTheme(configuration = configuration) {
            PreviewCarousel(list = pages, onPageClick = { })
        }
    }
}
