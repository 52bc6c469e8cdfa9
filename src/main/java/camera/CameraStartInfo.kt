package camera

/** What a started camera reports: its texture, preview size, torch state and camera count. */
class CameraStartInfo(
    val textureId: Long,
    val width: Double,
    val height: Double,
    val torchState: Int,
    val cameraCount: Int,
)
