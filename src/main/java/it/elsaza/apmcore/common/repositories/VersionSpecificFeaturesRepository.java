/*
 * Declares the check that tells whether a given feature is available in the running application
 * version.
 */
package it.elsaza.apmcore.common.repositories;

import it.elsaza.apmcore.common.utils.VersionSpecificFeatures;

public interface VersionSpecificFeaturesRepository {
    boolean isFeatureEnabledForAppVersion(VersionSpecificFeatures versionSpecificFeatures);
}
