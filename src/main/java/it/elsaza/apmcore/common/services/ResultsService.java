/*
 * Declares the results operations: saving and loading serialized results, exporting CSV, checking
 * intelligibility and setting CSV separators.
 */
package it.elsaza.apmcore.common.services;

import android.content.Context;

public interface ResultsService {
    boolean saveResults(Context context);
    boolean deserializeResults(String file);
    boolean exportCsvResults(Context context, boolean sendByMail);
    boolean isIntellegibilityOk(Context context);
    void setValueSeparator(String separator);
    void setRowSeparator(String separator);
}
