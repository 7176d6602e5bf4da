package com.example.smartdigitalsignage.data.scene

/**
 * Represents a video associated with a scene.
 *
 * @property src URL or URI of the video resource.
 * @property mime MIME type of the video, defaulting to MP4.
 */
data class SceneVideo(
    val src: String,
    val mime: String = "video/mp4",
)
