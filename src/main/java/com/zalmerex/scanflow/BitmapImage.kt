/*
 * Displays an image file as a bitmap, sized to fit inside given bounds while keeping the image's
 * aspect ratio. Loading is delegated to a BitmapHandler read from a composition local, which
 * defaults to ProductionBitmapHandler and which previews replace through
 * ProvidePreviewBitmapHandler. AdjustedBitmapImage asks the handler for an aspect ratio, fits it
 * into the width and height bounds, sizes a Box to the result and fills it with BitmapImage.
 * BitmapImage feeds its own measured size back into state, so the handler gets a decode size once
 * layout has run.
 */
package com.zalmerex.scanflow

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.zalmerex.BitmapLoader
import com.zalmerex.Size
import java.io.File

@Composable
private fun rememberAdjustedBitmapSize(
    file: File,
    width: Dp,
    height: Dp,
    loader: BitmapLoader
): DpSize {
    // Dividing Dp by Dp gives a plain Float, so 200.dp by 100.dp gives 2f; this bounds ratio is
    // the default handed to the handler.
    val maxAspectRatio = width / height
    val bitmapHandler = LocalBitmapHandler.current

    val aspectRatio = bitmapHandler.rememberAspectRatio(
        imageFile = file,
        defaultAspectRatio = maxAspectRatio,
        bitmapLoader = loader
    )

    return fitBitmapSize(aspectRatio, width, height)
}

// Falls back to the bounds' own aspect ratio when the image's one is unknown (not positive).
private fun fitBitmapSize(
    aspectRatio: Float,
    maxWidth: Dp,
    maxHeight: Dp
): DpSize {
    val maxAspectRatio = maxWidth / maxHeight
    val selectedAspectRatio = if (aspectRatio > 0f) aspectRatio else maxAspectRatio
    val fittedWidth: Dp = maxWidth
    val fittedHeight: Dp = maxWidth / selectedAspectRatio

    // The image is first fitted to the full width, and the height is used as the limit only if
    // that overflows. In a 200x200 box, ratio 0.5 gives a height of 400, so the result is 100x200;
    // ratio 2 gives 200x100.
    return if (fittedHeight > maxHeight) {
        DpSize(
            width = maxHeight * selectedAspectRatio,
            height = maxHeight,
        )
    } else {
        DpSize(
            width = fittedWidth,
            height = fittedHeight,
        )
    }
}

@Composable
fun AdjustedBitmapImage(imageFile: File, contentDescription: String?, width: Dp, height: Dp, modifier : Modifier = Modifier, transformation: BitmapTransformation? = null, loader: BitmapLoader = remember { BitmapLoader() }) {
    // The size is computed before layout, so the Box is given its final size directly.
    val size = rememberAdjustedBitmapSize(imageFile, width, height, loader)
    Box(
        modifier = modifier.size(size),
        contentAlignment = Alignment.TopStart,
        propagateMinConstraints = false,
    ) {
        // No explicit size is passed, so the decode size comes from the measured size of the
        // filled Box.
        BitmapImage(imageFile, contentDescription, Modifier.fillMaxSize(), ContentScale.Fit, transformation = transformation, loader = loader)
    }
}

@Preview
@Composable
private fun AdjustedBitmapImagePreview() {
    // Swaps in the preview handler for everything composed inside this block.
    ProvidePreviewBitmapHandler {
        AdjustedBitmapImage(
            imageFile = File("preview.jpg"),
            contentDescription = null,
            width = 200.dp,
            height = 200.dp,
        )
    }
}

/**
 * A Composable that efficiently scales and displays a bitmap to fit within the given constraints.
 *
 * @param imageFile The image file to display.
 * @param contentDescription The content description for accessibility.
 * @param modifier The modifier to apply to the image.
 * @param scale The content scale mode (default is [ContentScale.Fit]).
 * @param size The target size for the image. If null, the measured size of the composable is used
 *   once it is known.
 */
@Composable
fun BitmapImage(imageFile: File, contentDescription: String?, modifier : Modifier = Modifier, scale: ContentScale = ContentScale.Fit, size: Size? = null, transformation: BitmapTransformation? = null, loader: BitmapLoader = remember { BitmapLoader() }) {
    // Starts at zero, so scaleSize stays null until the first layout reports a positive width and
    // height.
    val targetSize = remember { mutableStateOf(IntSize.Zero) }
    // An explicit size always wins over the measured one.
    val scaleSize = size ?: if (targetSize.value.width > 0 && targetSize.value.height > 0) {
        Size(width = targetSize.value.width, height = targetSize.value.height)
    } else {
        null
    }

    val bitmapHandler = LocalBitmapHandler.current
    // The first call gets a null size; after layout, writing targetSize triggers recomposition and
    // a second call with the measured size.
    val imageBitmap = bitmapHandler.rememberBitmap(
        imageFile = imageFile,
        size = scaleSize,
        transformation = transformation,
        bitmapLoader = loader,
    )

    // Until a bitmap exists, a transparent painter keeps the Image in the layout, so onSizeChanged
    // still fires and can supply the size needed to load it.
    val imagePainter: Painter = imageBitmap?.asImageBitmap()?.let { BitmapPainter(it) } ?: ColorPainter(Color.Transparent)
    Image(
        modifier = modifier.onSizeChanged { size -> targetSize.value = size },
        painter = imagePainter,
        contentDescription = contentDescription,
        contentScale = scale
    )
}

@Preview
@Composable
private fun BitmapImagePreview_Fit() {
    ProvidePreviewBitmapHandler {
        BitmapImage(
            imageFile = File("preview.jpg"),
            contentDescription = null,
            modifier = Modifier.size(200.dp),
            scale = ContentScale.Fit,
        )
    }
}

@Preview
@Composable
private fun BitmapImagePreview_CropAndClip() {
    ProvidePreviewBitmapHandler {
        BitmapImage(
            imageFile = File("preview.jpg"),
            contentDescription = null,
            modifier = Modifier.size(200.dp).clip(RoundedCornerShape(16.dp)),
            scale = ContentScale.Crop,
        )
    }
}

/**
 * Static local. Every composable that does not sit inside a provider uses ProductionBitmapHandler,
 * and changing the provided value recomposes the whole subtree.
 */
private val LocalBitmapHandler: ProvidableCompositionLocal<BitmapHandler> = staticCompositionLocalOf { ProductionBitmapHandler }

@Composable
fun ProvidePreviewBitmapHandler(content: @Composable () -> Unit) {
    val resources = LocalResources.current
    // Keyed on resources, so a new PreviewBitmapHandler is built only when the resources object
    // changes.
    val previewBitmapHandler = remember(resources) { PreviewBitmapHandler(resources) }

    CompositionLocalProvider(
        LocalBitmapHandler provides previewBitmapHandler,
        content = content,
    )
}
