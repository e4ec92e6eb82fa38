/*
 * Builds the fixed list of default ceiling materials lazily and hands it out. A singleton runs the
 * private constructor on the first getInstance call. That constructor creates one
 * DefaultCeilingMaterialBean per material, pairing a constant key with a display name read from
 * Android string resources and a six-entry coefficient array. Later calls return the same instance
 * and the same list, so callers share one mutable ArrayList.
 */
package it.elsaza.apmcore.wizard.repositories;

import it.elsaza.apmcore.R;
import it.elsaza.apmcore.common.utils.MyApplication;
import it.elsaza.apmcore.wizard.beans.DefaultCeilingMaterialBean;

import java.util.ArrayList;
import java.util.List;

public class DefaultCeilingMaterialRepositoryImpl implements DefaultCeilingMaterialRepository {

    /**
     * Null until the first getInstance call, then the instance every later call returns.
     */
    private static DefaultCeilingMaterialRepository defaultCeilingMaterialRepository;
    /**
     * Filled entirely in the constructor and never cleared here. The list keeps insertion order,
     * so index 0 is MURATURA_INTONACATA unless a caller changes the list.
     */
    private List<DefaultCeilingMaterialBean> defaultMaterials = new ArrayList<>();

    /**
     * Private, so instances come only from getInstance. MyApplication.getContext() must return a
     * usable context, because each entry's name is resolved here. The text is stored as a String,
     * so it reflects the locale at construction and does not follow later locale changes.
     */
    private DefaultCeilingMaterialRepositoryImpl() {
        // Each entry gets the constant key as its label, localized text from the matching R.string
        // resource via getText(...).toString(), and six coefficients in a fixed order; for
        // example, getCoefficients()[3] for this entry is 0.05f.
        defaultMaterials.add(new DefaultCeilingMaterialBean(DefaultCeilingMaterialRepositoryImpl.MURATURA_INTONACATA, MyApplication.getContext().getResources().getText(R.string.muratura_intonacata).toString(), new float[]{0.02f, 0.03f, 0.04f, 0.05f, 0.04f, 0.03f}));
        defaultMaterials.add(new DefaultCeilingMaterialBean(DefaultCeilingMaterialRepositoryImpl.CONTROSOFFITTO_FIBRA_25mm_SU_PLENUM_300mm, MyApplication.getContext().getResources().getText(R.string.controsoffitto_fibra_25mm_su_plenum).toString(), new float[]{0.25f, 0.8f, 0.8f, 0.9f, 0.9f, 0.99f}));
        defaultMaterials.add(new DefaultCeilingMaterialBean(DefaultCeilingMaterialRepositoryImpl.CARTONGESSO_LASTRA_SINGOLA, MyApplication.getContext().getResources().getText(R.string.cartongesso_lastra_singola).toString(), new float[]{0.29f, 0.10f, 0.05f, 0.04f, 0.07f, 0.09f}));
        defaultMaterials.add(new DefaultCeilingMaterialBean(DefaultCeilingMaterialRepositoryImpl.CARTONGESSO_DOPPIA_LASTRA, MyApplication.getContext().getResources().getText(R.string.cartongesso_doppia_lastra).toString(), new float[]{0.15f, 0.10f, 0.06f, 0.04f, 0.04f, 0.05f}));
        defaultMaterials.add(new DefaultCeilingMaterialBean(DefaultCeilingMaterialRepositoryImpl.FIBRA_DI_POLIESTERE_INCOLLATA_50mm, MyApplication.getContext().getResources().getText(R.string.fibra_di_poliestere_incollata_50mm).toString(), new float[]{0.27f, 0.49f, 0.70f, 0.80f, 0.83f, 0.81f}));
        defaultMaterials.add(new DefaultCeilingMaterialBean(DefaultCeilingMaterialRepositoryImpl.FIBRA_DI_LEGNO_MINERALIZZATA_25mm_INTERCAPEDINE_40mm_E_LANA_40mm, MyApplication.getContext().getResources().getText(R.string.fibra_di_legno_mineralizzata_25mm_intercapedine_40mm_e_lana_40mm).toString(), new float[]{0.25f, 0.67f, 0.99f, 0.86f, 0.81f, 0.99f}));
        defaultMaterials.add(new DefaultCeilingMaterialBean(DefaultCeilingMaterialRepositoryImpl.DOGA_DI_LEGNO_FORATO_CAVITA_DA_40mm_CON_FIBRA_DA_30mm, MyApplication.getContext().getResources().getText(R.string.doga_di_legno_forato_cavita_da_40mm_con_fibra_da_30mm).toString(), new float[]{0.15f, 0.60f, 0.98f, 0.95f, 0.70f, 0.55f}));
        defaultMaterials.add(new DefaultCeilingMaterialBean(DefaultCeilingMaterialRepositoryImpl.DOGA_DI_LEGNO_FORATO_CAVITA_DA_200mm_CON_FIBRA_DA_50mm, MyApplication.getContext().getResources().getText(R.string.doga_di_legno_forato_cavita_da_200mm_con_fibra_da_50mm).toString(), new float[]{0.35f, 0.80f, 0.93f, 0.90f, 0.70f, 0.55f}));
        defaultMaterials.add(new DefaultCeilingMaterialBean(DefaultCeilingMaterialRepositoryImpl.FIBRA_CELLULOSA_SPRUZZATA_DA_25mm, MyApplication.getContext().getResources().getText(R.string.fibra_cellulosa_spruzzata_da_25mm).toString(), new float[]{0.08f, 0.29f, 0.75f, 0.98f, 0.93f, 0.96f}));
        // Coefficients need not rise or fall together: this entry goes 0.71, 0.99, then down to
        // 0.39, so no ordering across positions can be assumed.
        defaultMaterials.add(new DefaultCeilingMaterialBean(DefaultCeilingMaterialRepositoryImpl.CARTONGESSO_FORATO_11PERCENTO_PLENUM_DA_100mm, MyApplication.getContext().getResources().getText(R.string.cartongesso_forato_11percento_plenum_da_100mm).toString(), new float[]{0.71f, 0.99f, 0.83f, 0.54f, 0.43f, 0.39f}));
        defaultMaterials.add(new DefaultCeilingMaterialBean(DefaultCeilingMaterialRepositoryImpl.POLIURETANO_ESPANSO_INCOLLATO_PIRAMIDE_50mm, MyApplication.getContext().getResources().getText(R.string.poliuretano_espanso_incollato_piramide_50mm).toString(), new float[]{0.10f, 0.24f, 0.37f, 0.72f, 0.66f, 0.64f}));
        defaultMaterials.add(new DefaultCeilingMaterialBean(DefaultCeilingMaterialRepositoryImpl.PERLINE_INTERCAPEDINE_DA_ALMENO_50mm, MyApplication.getContext().getResources().getText(R.string.perline_intercapedine_da_almeno_50mm).toString(), new float[]{0.24f, 0.19f, 0.14f, 0.08f, 0.13f, 0.10f}));
        defaultMaterials.add(new DefaultCeilingMaterialBean(DefaultCeilingMaterialRepositoryImpl.SUGHERO_BIONDO_INCOLLATO_DA_40mm, MyApplication.getContext().getResources().getText(R.string.sughero_biondo_incollato_da_40mm).toString(), new float[]{0.22f, 0.38f, 0.50f, 0.45f, 0.53f, 0.68f}));
        defaultMaterials.add(new DefaultCeilingMaterialBean(DefaultCeilingMaterialRepositoryImpl.NATURTHERM_KE_FIBRA_VEGETALE_SPES30mm_DENS50, MyApplication.getContext().getResources().getText(R.string.naturtherm_ke_fibra_vegetale_spes30mm_dens50).toString(), new float[]{0.05f, 0.10f, 0.21f, 0.40f, 0.54f, 0.81f}));
        defaultMaterials.add(new DefaultCeilingMaterialBean(DefaultCeilingMaterialRepositoryImpl.NATURTHERM_WO_LANA_DI_PECORA_SPES80mm_DENS20, MyApplication.getContext().getResources().getText(R.string.naturtherm_wo_lana_di_pecora_spes80mm_dens20).toString(), new float[]{0.36f, 0.76f, 0.90f, 0.89f, 0.88f, 0.90f}));
        defaultMaterials.add(new DefaultCeilingMaterialBean(DefaultCeilingMaterialRepositoryImpl.SINTHERM_FR_FIBRA_IGNIFUGA_ANALLERGICA_SPES90mm_DENS15, MyApplication.getContext().getResources().getText(R.string.sintherm_fr_fibra_ignifuga_anallergica_spes90mm_dens15).toString(), new float[]{0.36f, 0.63f, 0.81f, 0.77f, 0.68f, 0.77f}));
        defaultMaterials.add(new DefaultCeilingMaterialBean(DefaultCeilingMaterialRepositoryImpl.SINTHERM_FR_FIBRA_IGNIFUGA_ANALLERGICA_SPES50mm_DENS30, MyApplication.getContext().getResources().getText(R.string.sintherm_fr_fibra_ignifuga_anallergica_spes50mm_dens30).toString(), new float[]{0.18f, 0.45f, 0.68f, 0.77f, 0.77f, 0.81f}));
        // This is the last of eighteen entries. Following this pattern, a new material needs a
        // constant key, a string resource and another add call, and it appears at the end of the
        // list.
        defaultMaterials.add(new DefaultCeilingMaterialBean(DefaultCeilingMaterialRepositoryImpl.RECYCLETHERM_RICICLATI_TESSILI_SPES30mm_DENS80, MyApplication.getContext().getResources().getText(R.string.recycletherm_riciclati_tessili_spes30mm_dens80).toString(), new float[]{0.03f, 0.06f, 0.19f, 0.46f, 0.80f, 0.86f}));
    }

    /**
     * The first call finds the field null and runs the constructor, which reads eighteen
     * resources; every later call skips that and returns the stored object.
     */
    public static DefaultCeilingMaterialRepository getInstance() {
        if (defaultCeilingMaterialRepository == null) {
            defaultCeilingMaterialRepository = new DefaultCeilingMaterialRepositoryImpl();
        }
        return defaultCeilingMaterialRepository;
    }

    /**
     * Returns the internal list itself, not a copy, so an add, remove or set by one caller is seen
     * by every later caller of this singleton.
     */
    @Override
    public List<DefaultCeilingMaterialBean> getDefaultCeilingMaterials() {
        return defaultMaterials;
    }
}
