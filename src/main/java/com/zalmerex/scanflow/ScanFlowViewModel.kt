/*
 * Holds the scanned pages as a StateFlow and passes page work to helpers that share one FileStore:
 * importing, document detection for crop validation, filter processing and result preparation.
 * Every change to the list goes through _pages.update. When OCR is configured, adds, replacements
 * and deletions are mirrored into the background OCR processor so it tracks the same pages. The
 * document detector is created lazily and closed in onCleared only if it was ever used, while the
 * page processor is always closed. Factory passes the Application and configuration into the
 * constructor.
 */
package com.zalmerex.scanflow

import android.app.Application
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.zalmerex.core.DocumentDetector
import com.zalmerex.core.ScanProcessor
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class ScanFlowViewModel(
    application: Application,
    internal val scanConfiguration: ScanFlowConfiguration,
) : AndroidViewModel(application) {

    /**
     * One FileStore is shared by the importer, processor, result preparation and
     * generateImageFile, so their files all use the same output folder.
     */
    private val fileStore = FileStore(getApplication(), scanConfiguration)
    private val pageImporter = PageImporter(getApplication(), fileStore, scanConfiguration)
    /**
     * Keeping the Lazy delegate lets onCleared check isInitialized and avoid creating a detector
     * only to close it.
     */
    private val pageDocumentDetectorDelegate = lazy { PageDocumentDetector(DocumentDetector.create(getApplication())) }
    private val pageDocumentDetector by pageDocumentDetectorDelegate
    private val pageProcessor = PageProcessor(fileStore, ScanProcessor(getApplication()), scanConfiguration)

    private val _pages = MutableStateFlow<List<Page>>(emptyList())
    val pages: StateFlow<List<Page>> = _pages.asStateFlow()

    /**
     * This is null when ocrConfiguration is null, and every use goes through ?. so OCR steps are
     * skipped. It receives viewModelScope, which is cancelled when the ViewModel is cleared.
     */
    val ocrBackgroundProcessor by lazy {
        scanConfiguration.ocrConfiguration?.let { ocrConfiguration ->
            OcrBackgroundProcessor(getApplication(), ocrConfiguration, viewModelScope)
        }
    }

    /**
     * An existing path is accepted as is. ScanFlowError is thrown only when mkdirs returns false.
     */
    @Throws(ScanFlowError::class)
    fun createOutputDirectoryIfNeeded() {
        val directory = fileStore.outputFolder
        if (directory.exists()) {
            Log.d(TAG, "outputDirectory exist, skip creation")
        } else {
            if (directory.mkdirs()) {
                Log.d(TAG, "outputDirectory successfully created")
            } else {
                throw ScanFlowError.internal("outputDirectory can not be created")
            }
        }
    }

    suspend fun processPage(page: Page): Page = pageProcessor.processPage(page)

    suspend fun importPageFromUri(uri: Uri): Page = pageImporter.importPageFromUri(uri)

    suspend fun importPageFromFile(sourceImage: File): Page = pageImporter.importPageFromFile(sourceImage)

    /**
     * With CropValidation.Never, detection is skipped and the page comes back unchanged with a
     * null result, so the lazy detector is not created. Otherwise callers should use the returned
     * page, which may differ from the input.
     */
    suspend fun prepareCropValidation(page: Page): CropValidationData {
        if (scanConfiguration.showCropValidation == ScanFlowConfiguration.CropValidation.Never) {
            return CropValidationData(page, null)
        }

        val (updatedPage, detectionResult) = pageDocumentDetector.detectDocument(page)
        return CropValidationData(updatedPage, detectionResult)
    }

    /**
     * A new ResultPreparation is made for each call. It reads pages.value once, so pages added
     * afterwards are not included.
     */
    suspend fun prepareResult(onProgress: (ResultPreparation.Progress) -> Unit): ScanFlowResult {
        val resultPreparation = ResultPreparation(
            getApplication(),
            ocrBackgroundProcessor,
            fileStore,
            scanConfiguration,
        )

        return resultPreparation.prepareResult(pages.value, onProgress)
    }

    fun createFilterPreviewTransformation(page: Page, filter: ScanFlowConfiguration.Filter): BitmapTransformation =
        PageProcessingTransformation(pageProcessor, page, filter)

    /**
     * For example, with multiPage false and one page, 1 < 1 is false. Any source other than CAMERA
     * always gives false.
     */
    fun canAddPageFromCamera(): Boolean {
        val maxPages = if (scanConfiguration.multiPage) Int.MAX_VALUE else 1
        return scanConfiguration.source == ScanFlowConfiguration.Source.CAMERA && pages.value.size < maxPages
    }

    fun addPage(page: Page) {
        _pages.update { currentPages ->
            currentPages + page
        }

        ocrBackgroundProcessor?.addPage(page)
    }

    /**
     * An out-of-range index returns false. Removal is then by id, so every page sharing that id is
     * removed too.
     */
    fun deletePageAt(index: Int): Boolean {
        val page = pages.value.getOrNull(index) ?: return false
        return deletePages(setOf(page.id)) > 0
    }

    /**
     * Returns the number of pages removed, or 0 with no state change for an empty set or no
     * matches. Images are deleted and OCR entries removed before the list is updated.
     */
    fun deletePages(pageIds: Set<String>): Int {
        if (pageIds.isEmpty()) return 0
        val deletedPages = pages.value.filter { it.id in pageIds }
        if (deletedPages.isEmpty()) return 0

        deletedPages.forEach { page ->
            ocrBackgroundProcessor?.removePage(page)
            page.deleteImages()
        }

        _pages.update { currentPages -> currentPages.filterNot { it.id in pageIds } }
        return deletedPages.size
    }

    /**
     * With current [a,b,c]: [c,a,b] gives true, [a,a,b] fails the set-size check, [a,b,d] fails
     * containsKey, and [a,b,c] returns false. The update lambda may rerun, and its last run sets
     * changed.
     */
    fun reorderPages(pageIdsInOrder: List<String>): Boolean {
        var changed = false
        _pages.update { currentPages ->
            // Only a permutation of the current page ids is accepted
            if (pageIdsInOrder.size != currentPages.size || pageIdsInOrder.toSet().size != currentPages.size) {
                return@update currentPages
            }

            val pagesById = currentPages.associateBy { it.id }
            if (!pageIdsInOrder.all(pagesById::containsKey)) return@update currentPages
            val reordered = pageIdsInOrder.map(pagesById::getValue)
            changed = reordered != currentPages
            reordered
        }
        return changed
    }

    /**
     * The index is found before update, and the page is replaced at that position. OCR removes the
     * old page and then adds the new one.
     */
    fun updatePage(page: Page): Boolean {
        val index = pages.value.indexOfFirst { it.id == page.id }
        if (index < 0) return false

        val previousPage = pages.value[index]
        _pages.update { currentPages ->
            currentPages.toMutableList().apply {
                set(index, page)
            }
        }

        ocrBackgroundProcessor?.removePage(previousPage)
        ocrBackgroundProcessor?.addPage(page)
        return true
    }

    /**
     * Only image files are deleted, and _pages keeps its entries.
     */
    fun discardPages() {
        pages.value.forEach { page ->
            page.deleteImages()
        }
    }

    fun generateImageFile(extension: String): File = fileStore.generateOutputFile(extension)

    override fun onCleared() {
        if (pageDocumentDetectorDelegate.isInitialized()) {
            pageDocumentDetector.close()
        }

        pageProcessor.close()
        super.onCleared()
    }

    companion object {
        private val TAG: String = ScanFlowViewModel::class.java.simpleName
    }

    class Factory(
        private val application: Application,
        private val scanConfiguration: ScanFlowConfiguration,
    ) : ViewModelProvider.Factory {
        /**
         * isAssignableFrom also accepts a supertype of ScanFlowViewModel as the requested class.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass.isAssignableFrom(ScanFlowViewModel::class.java)) {
                @Suppress("UNCHECKED_CAST")
                return ScanFlowViewModel(application, scanConfiguration) as T
            }
            throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
        }
    }
}
