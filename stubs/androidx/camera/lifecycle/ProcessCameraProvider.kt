// Stand-in for CameraX's ProcessCameraProvider (androidx.camera:camera-lifecycle), the members that
// com.zalmerex.camera calls. The only camera is StandInCamera, which shows the image file named by the
// system property "zalmerex.camera.image"; without a readable image there is no camera to bind.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.StandInCamera
import androidx.camera.core.UseCase
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.io.File

class ProcessCameraProvider private constructor() {
    private var bound: StandInCamera? = null

    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase): Camera {
        val image = System.getProperty(IMAGE_PROPERTY)?.let(::File)?.takeIf { it.canRead() }
            ?: throw IllegalArgumentException("Provided camera selector unable to resolve a camera for the given use case")
        unbindAll()
        val camera = StandInCamera(image, useCases.toList())
        bound = camera
        camera.open()
        lifecycleOwner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                if (bound === camera) unbindAll()
            }
        })
        return camera
    }

    fun unbindAll() {
        bound?.close()
        bound = null
    }

    companion object {
        const val IMAGE_PROPERTY = "zalmerex.camera.image"
        private val instance = ProcessCameraProvider()

        suspend fun awaitInstance(context: Context): ProcessCameraProvider = instance
    }
}
