/*
 * Lazily created singleton that builds the four floor materials in its private constructor. Each
 * gets a key from FloorMaterialRepository, a name from Android string resources and six
 * coefficients, and every getFloorMaterials call returns that list.
 */
package it.elsaza.apmcore.wizard.repositories;

import it.elsaza.apmcore.R;
import it.elsaza.apmcore.common.utils.MyApplication;
import it.elsaza.apmcore.wizard.beans.FloorMaterialBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FloorMaterialRepositoryImpl implements Serializable, FloorMaterialRepository {

    private static FloorMaterialRepositoryImpl floorMaterialRepository;
    private List<FloorMaterialBean> floorMaterials = new ArrayList<>();

    private FloorMaterialRepositoryImpl() {
        // Insertion order differs from the interface's declaration order: PAVIMENTO_IN_GOMMA is
        // third and PARQUET_SU_SOTTOFONDO_CEMENTIZIO fourth.
        floorMaterials.add(new FloorMaterialBean(MARMO_LUCIDATO_O_PIASTRELLE, MyApplication.getContext().getResources().getText(R.string.marmo_lucidato_o_piastrelle).toString(), new float[]{0.01f, 0.01f, 0.01f, 0.01f, 0.01f, 0.01f}));
        floorMaterials.add(new FloorMaterialBean(MOQUETTE, MyApplication.getContext().getResources().getText(R.string.moquette).toString(), new float[]{0.05f, 0.10f, 0.25f, 0.40f, 0.60f, 0.70f}));
        floorMaterials.add(new FloorMaterialBean(PAVIMENTO_IN_GOMMA, MyApplication.getContext().getResources().getText(R.string.pavimento_in_gomma).toString(), new float[]{0.04f, 0.04f, 0.06f, 0.06f, 0.08f, 0.08f}));
        floorMaterials.add(new FloorMaterialBean(PARQUET_SU_SOTTOFONDO_CEMENTIZIO, MyApplication.getContext().getResources().getText(R.string.parquet_su_sottofondo_cementizio).toString(), new float[]{0.04f, 0.04f, 0.07f, 0.07f, 0.07f, 0.07f}));
    }

    /**
     * The first call finds the field null and builds the instance, reading four resources; later
     * calls return the same object.
     */
    public static FloorMaterialRepository getInstance() {
        if (floorMaterialRepository == null) {
            floorMaterialRepository = new FloorMaterialRepositoryImpl();
        }
        return floorMaterialRepository;
    }

    /**
     * Hands out the internal list itself, so a caller's changes persist for everyone.
     */
    @Override
    public List<FloorMaterialBean> getFloorMaterials() {
        return this.floorMaterials;
    }
}
