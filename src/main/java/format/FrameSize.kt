/*
 * Pixel sizes: a video frame's, and a track's with its MIME type.
 */
package format

class FrameSize(val width: Int, val height: Int)

class TrackFormat(val mimeType: String?, val width: Int, val height: Int)
