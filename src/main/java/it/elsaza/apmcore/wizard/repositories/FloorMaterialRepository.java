/*
 * Declares four floor material keys, each string equal to its constant's name, and one method
 * returning the floor materials as beans.
 */
package it.elsaza.apmcore.wizard.repositories;

import it.elsaza.apmcore.wizard.beans.FloorMaterialBean;

import java.util.List;

public interface FloorMaterialRepository {
    String MARMO_LUCIDATO_O_PIASTRELLE = "MARMO_LUCIDATO_O_PIASTRELLE";
    String MOQUETTE = "MOQUETTE";
    String PARQUET_SU_SOTTOFONDO_CEMENTIZIO = "PARQUET_SU_SOTTOFONDO_CEMENTIZIO";
    String PAVIMENTO_IN_GOMMA = "PAVIMENTO_IN_GOMMA";

    List<FloorMaterialBean> getFloorMaterials();
}
