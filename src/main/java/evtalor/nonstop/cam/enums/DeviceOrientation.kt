/*
 * Maps device orientations to rotation angles; portrait angles are swapped between the back and
 * front cameras.
 */
package evtalor.nonstop.cam.enums

enum class DeviceOrientation(val backCamAngle: Int, val frontCamAngle: Int) {
    LANDSCAPE_0(0, 0),
    LANDSCAPE_180(180, 180),
    PORTRAIT_90(270, 90),
    PORTRAIT_270(90, 270)
}
