/*
 * Declares a fixed set of feature identifiers as plain enum constants with no fields or methods,
 * so each carries only its name and position.
 */
package it.elsaza.apmcore.common.utils;

/**
 * Declaration order sets each constant's ordinal, so inserting or reordering entries changes
 * ordinal() and compareTo results wherever those are used.
 */
public enum VersionSpecificFeatures {
    DEFAULT_D50,
    DEFAULT_C50,
    CHANGE_IMPULSE_MEASUREMENT_POSITION,
    SWEEP_TUNING_SETTINGS,
    INTELLIGIBILITY_ALERT,
    ADDITIONAL_ROOM_PURPOSES,
    DEFAULT_TARGET_ROOM_MATERIALS,
    MEASUREMENT_UNIT_CHOICE,
    ACOUSTICAL_PARAM_CHOICE,
    OPTIMAL_ROOM_SURFACE_TO_COVER,
    MAX_RT60_ALLOWED_FOR_ROOM,
    MEASUREMENT_ADVICES,
    ADDITIONAL_WIZARD_ADVICES,
    SWEEP_INFO_VISUALIZATION,
    SPONSOR_BANNERS,
    ELSAZA_BANNERS
}
