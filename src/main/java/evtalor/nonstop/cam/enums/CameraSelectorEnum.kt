package evtalor.nonstop.cam.enums

/**
 * Resolution options that can be selected for the camera.
 * */
enum class CameraSelectorEnum(val value: Int) {
    /**
     * The numeric value, not the ordinal, identifies each resolution, starting at 1.
     */
    HD(1),
    FHD(2),
    UHD(3)
}
