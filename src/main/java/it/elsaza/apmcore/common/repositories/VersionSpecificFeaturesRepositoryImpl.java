/*
 * Decides whether a feature is available in the running app build by looking it up in a fixed
 * table. The table maps each feature to the application versions allowed to use it. It is filled
 * once in the private constructor, and the single instance is obtained through getInstance. At
 * query time the current version name comes from ActivitiesUtils and is turned into an
 * ApplicationVersions constant, so that name must match a constant exactly. Features missing from
 * the table are reported as disabled.
 */
package it.elsaza.apmcore.common.repositories;

import it.elsaza.apmcore.common.utils.ActivitiesUtils;
import it.elsaza.apmcore.common.utils.ApplicationVersions;
import it.elsaza.apmcore.common.utils.VersionSpecificFeatures;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class VersionSpecificFeaturesRepositoryImpl implements VersionSpecificFeaturesRepository {

    /**
     * Single instance returned by getInstance, created on the first call and reused afterwards.
     */
    private static VersionSpecificFeaturesRepository versionSpecificFeaturesRepository;

    /**
     * Maps each feature to the versions that enable it; in the table built below every entry lists
     * exactly one version.
     */
    private Map<VersionSpecificFeatures, ApplicationVersions[]> versionSpecificFeatures;

    /**
     * Private so the table is only built through getInstance. Enabling a feature for another
     * version means adding that version to its array here.
     */
    private VersionSpecificFeaturesRepositoryImpl() {
        this.versionSpecificFeatures = new HashMap<>();
        this.versionSpecificFeatures.put(
                VersionSpecificFeatures.DEFAULT_D50,
                new ApplicationVersions[]{ApplicationVersions.APM_TOOL_LITE});
        this.versionSpecificFeatures.put(
                VersionSpecificFeatures.DEFAULT_C50,
                new ApplicationVersions[]{ApplicationVersions.APM_SWEEP});
        this.versionSpecificFeatures.put(
                VersionSpecificFeatures.CHANGE_IMPULSE_MEASUREMENT_POSITION,
                new ApplicationVersions[]{ApplicationVersions.APM_SWEEP});
        this.versionSpecificFeatures.put(
                VersionSpecificFeatures.SWEEP_TUNING_SETTINGS,
                new ApplicationVersions[]{ApplicationVersions.APM_SWEEP});
        this.versionSpecificFeatures.put(
                VersionSpecificFeatures.INTELLIGIBILITY_ALERT,
                new ApplicationVersions[]{ApplicationVersions.APM_SWEEP});
        this.versionSpecificFeatures.put(
                VersionSpecificFeatures.ADDITIONAL_ROOM_PURPOSES,
                new ApplicationVersions[]{ApplicationVersions.APM_SWEEP});
        this.versionSpecificFeatures.put(
                VersionSpecificFeatures.DEFAULT_TARGET_ROOM_MATERIALS,
                new ApplicationVersions[]{ApplicationVersions.APM_SWEEP});
        this.versionSpecificFeatures.put(
                VersionSpecificFeatures.MEASUREMENT_UNIT_CHOICE,
                new ApplicationVersions[]{ApplicationVersions.APM_SWEEP});
        this.versionSpecificFeatures.put(
                VersionSpecificFeatures.ACOUSTICAL_PARAM_CHOICE,
                new ApplicationVersions[]{ApplicationVersions.APM_SWEEP});
        this.versionSpecificFeatures.put(
                VersionSpecificFeatures.OPTIMAL_ROOM_SURFACE_TO_COVER,
                new ApplicationVersions[]{ApplicationVersions.APM_SWEEP});
        this.versionSpecificFeatures.put(
                VersionSpecificFeatures.MAX_RT60_ALLOWED_FOR_ROOM,
                new ApplicationVersions[]{ApplicationVersions.APM_SWEEP});
        this.versionSpecificFeatures.put(
                VersionSpecificFeatures.MEASUREMENT_ADVICES,
                new ApplicationVersions[]{ApplicationVersions.APM_SWEEP});
        this.versionSpecificFeatures.put(
                VersionSpecificFeatures.ADDITIONAL_WIZARD_ADVICES,
                new ApplicationVersions[]{ApplicationVersions.APM_SWEEP});
        this.versionSpecificFeatures.put(
                VersionSpecificFeatures.SWEEP_INFO_VISUALIZATION,
                new ApplicationVersions[]{ApplicationVersions.APM_TOOL_LITE});
        this.versionSpecificFeatures.put(
                VersionSpecificFeatures.SPONSOR_BANNERS,
                new ApplicationVersions[]{ApplicationVersions.APM_TOOL_LITE});
        this.versionSpecificFeatures.put(
                VersionSpecificFeatures.ELSAZA_BANNERS,
                new ApplicationVersions[]{ApplicationVersions.APM_TOOL_LITE});
    }

    public static VersionSpecificFeaturesRepository getInstance() {
        if (versionSpecificFeaturesRepository == null) {
            versionSpecificFeaturesRepository = new VersionSpecificFeaturesRepositoryImpl();
        }
        return versionSpecificFeaturesRepository;
    }

    @Override
    public boolean isFeatureEnabledForAppVersion(VersionSpecificFeatures versionSpecificFeatures) {
        // Read on every call rather than cached, so the answer follows whatever version
        // ActivitiesUtils reports at that moment.
        String appVersion = ActivitiesUtils.getInstance().getAppVersion();
        // Linear scan over the entries; map keys are unique, so at most one entry matches and it
        // alone decides the result.
        for (Map.Entry<VersionSpecificFeatures, ApplicationVersions[]> versionFeatureEntry : this.versionSpecificFeatures.entrySet()) {
            if (versionFeatureEntry.getKey().equals(versionSpecificFeatures)) {
                // Enum.valueOf throws IllegalArgumentException when the version string names no
                // ApplicationVersions constant, and NullPointerException when it is null; neither
                // is caught here. It is only evaluated for features found in the table. Example:
                // DEFAULT_C50 is enabled only when the version string is exactly APM_SWEEP.
                return Arrays.asList(versionFeatureEntry.getValue()).contains(ApplicationVersions.valueOf(appVersion)) ? true : false;
            }
        }
        // Reached when the feature has no table entry, including a null argument, since equals
        // against null is false.
        return false;
    }
}
