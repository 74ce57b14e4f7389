package com.lannovio.hush.ui.camera.filters

import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceLandmark

// Builds FaceGeom from the ML Kit eye and nose landmarks; null if any is missing.
fun Face.toGeom(): FaceGeom? {
    // Any missing landmark drops the face, so callers get null rather than a partial geometry.
    val le = getLandmark(FaceLandmark.LEFT_EYE)?.position ?: return null
    val re = getLandmark(FaceLandmark.RIGHT_EYE)?.position ?: return null
    val ne = getLandmark(FaceLandmark.NOSE_BASE)?.position ?: return null
    // Positions are copied exactly as ML Kit reports them, with no scaling or mirroring here.
    return FaceGeom(lx = le.x, ly = le.y, rx = re.x, ry = re.y, nx = ne.x, ny = ne.y)
}
