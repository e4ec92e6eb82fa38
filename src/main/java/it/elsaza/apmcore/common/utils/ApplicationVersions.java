/*
 * App variants; getAuthority maps each stored name to a provider authority.
 */
package it.elsaza.apmcore.common.utils;

public enum ApplicationVersions {
    APM_TOOL_LITE, APM_SWEEP
}
