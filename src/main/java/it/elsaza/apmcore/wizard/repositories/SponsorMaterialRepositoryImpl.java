/*
 * Builds one lazily created, in-memory catalogue of sponsor materials for the wizard. Each entry
 * pairs a string key with two texts read from Android string resources and an array of six floats.
 * getInstance creates the single instance on its first call, and the private constructor fills the
 * list in a fixed order by reading resources through MyApplication.getContext().
 * getSponsorMaterials then hands out that same list on every call. Nothing rebuilds the list
 * afterwards, so the texts come from the context as it was at that first call, and later
 * configuration changes do not refresh them.
 */
package it.elsaza.apmcore.wizard.repositories;

import it.elsaza.apmcore.R;
import it.elsaza.apmcore.common.utils.MyApplication;
import it.elsaza.apmcore.wizard.beans.SponsorMaterialBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The constructor is private and the only way in is the static accessor, so the list is built only
 * through getInstance.
 */
public class SponsorMaterialRepositoryImpl implements SponsorMaterialRepository {

    /**
     * Null until the first getInstance call and then never reassigned; the accessor returns it
     * typed by the interface.
     */
    private static SponsorMaterialRepository sponsorMaterialRepository;
    /**
     * Filled once in the constructor with 28 beans, in the order of the add calls below; that
     * order is what callers get back, because this field is the very list that getSponsorMaterials
     * returns.
     */
    private List<SponsorMaterialBean> sponsorMaterials = new ArrayList<>();
    /**
     * Each key constant is passed as the first constructor argument of its bean, so callers can
     * match an entry against a constant instead of a literal; every constant's value is its own
     * name spelled out.
     */
    public static final String VIPACUSTICO_21_2_30 = "VIPACUSTICO_21_2_30";
    public static final String VIPACUSTICO_21_3_30 = "VIPACUSTICO_21_3_30";
    public static final String VIPACUSTICO_21_3_300 = "VIPACUSTICO_21_3_300";
    public static final String CELENIT_AB_55 = "CELENIT_AB_55";
    public static final String CELENIT_AB_65 = "CELENIT_AB_65";
    public static final String CELENIT_AB_300 = "CELENIT_AB_300";
    public static final String CELENIT_AB_A2_300 = "CELENIT_AB_A2_300";
    public static final String CELENIT_AB_F_95 = "CELENIT_AB_F_95";
    public static final String CELENIT_ABE_55 = "CELENIT_ABE_55";
    public static final String CELENIT_ABE_200 = "CELENIT_ABE_200";
    public static final String CELENIT_ABE_235 = "CELENIT_ABE_235";
    public static final String CELENIT_L2ABE25_225 = "CELENIT_L2ABE25_225";
    public static final String CELENIT_L2ABE25C_100 = "CELENIT_L2ABE25C_100";
    public static final String PHONOLOOK30_20 = "PHONOLOOK30_20";
    public static final String PHONOLOOK30_40 = "PHONOLOOK30_40";
    public static final String PHONOLOOK30_60 = "PHONOLOOK30_60";
    public static final String PHONOLOOK50_20 = "PHONOLOOK50_20";
    public static final String PHONOLOOK50_40 = "PHONOLOOK50_40";
    public static final String PHONOLOOK50_60 = "PHONOLOOK50_60";
    public static final String PHONOLOOK30 = "PHONOLOOK30";
    public static final String PHONOLOOK50 = "PHONOLOOK50";
    public static final String ISOLDESIGN_INTERCAPEDINE = "ISOLDESIGN_INTERCAPEDINE";
    public static final String ISOLDESIGN_WALL_CEILING = "ISOLDESIGN_WALL_CEILING";
    public static final String GIOVANARDI_SOUNDFLAT = "GIOVANARDI_SOUNDFLAT";
    public static final String GIOVANARDI_SOUNDFLEX = "GIOVANARDI_SOUNDFLEX";
    public static final String SERGEFERRARI_ALPHALIA = "SERGEFERRARI_ALPHALIA";
    public static final String SERGEFERRARI_SOLTIS = "SERGEFERRARI_SOLTIS";
    public static final String GIOVANARDI_VELVETY = "GIOVANARDI_VELVETY";
    public static final String ROCKFON_COLORALL = "ROCKFON_COLORALL";
    public static final String ROCKFON_MEDICARE = "ROCKFON_MEDICARE";
    public static final String ROCKFON_MONO = "ROCKFON_MONO";
    public static final String ROCKFON_EKLA = "ROCKFON_EKLA";
    public static final String ROCKFON_ISOLE_20 = "ROCKFON_ISOLE_20";
    public static final String ROCKFON_ISOLE_40 = "ROCKFON_ISOLE_40";
    public static final String ROCKFON_ISOLE_60 = "ROCKFON_ISOLE_60";



    /**
     * Every text is read through MyApplication.getContext().getResources(), so the context must be
     * non-null when the first getInstance call runs, or the first getResources call throws a
     * NullPointerException. Each bean gets a key, a name resource, a second resource and a float
     * array. Every array here has exactly six entries, so code reading these beans by index can
     * rely on that length.
     */
    private SponsorMaterialRepositoryImpl() {

        // String.valueOf turns the CharSequence from getText into a plain String, which drops any
        // styling the resource text carries; the three VIPACUSTICO entries all share sito_vipres
        // as their second text.
        sponsorMaterials.add(new SponsorMaterialBean(VIPACUSTICO_21_2_30, String.valueOf(MyApplication.getContext().getResources().getText(R.string.VIPacustico_21_2_30)),
                String.valueOf(MyApplication.getContext().getResources().getText(R.string.sito_vipres)),
                new float[]{0f,0.83f,1f,0.71f,0.27f,0.13f}));

        sponsorMaterials.add(new SponsorMaterialBean(VIPACUSTICO_21_3_30, String.valueOf(MyApplication.getContext().getResources().getText(R.string.VIPacustico_21_3_30)),
                String.valueOf(MyApplication.getContext().getResources().getText(R.string.sito_vipres)),
                new float[]{0.25f,0.55f,0.85f,0.9f,0.55f,0.4f}));

        sponsorMaterials.add(new SponsorMaterialBean(VIPACUSTICO_21_3_300, String.valueOf(MyApplication.getContext().getResources().getText(R.string.VIPacustico_21_3_300)),
                String.valueOf(MyApplication.getContext().getResources().getText(R.string.sito_vipres)),
                new float[]{0.6f,0.85f,0.65f,0.6f,0.5f,0.4f}));

        // CELENIT_AB_55 takes celenit_1 and sito_celenit_1, and each following CELENIT entry moves
        // both numbers up by one, ending with celenit_10 for CELENIT_L2ABE25C_100. The
        // key-to-resource pairing is written out in each call rather than derived from position,
        // so reordering these lines keeps each key tied to its own texts.
        sponsorMaterials.add(new SponsorMaterialBean(CELENIT_AB_55, String.valueOf(MyApplication.getContext().getResources().getText(R.string.celenit_1)),
                String.valueOf(MyApplication.getContext().getResources().getText(R.string.sito_celenit_1)),
                new float[]{0.10f,0.15f,0.45f,0.65f,0.5f,0.65f}));

        sponsorMaterials.add(new SponsorMaterialBean(CELENIT_AB_65, String.valueOf(MyApplication.getContext().getResources().getText(R.string.celenit_2)),
                String.valueOf(MyApplication.getContext().getResources().getText(R.string.sito_celenit_2)),
                new float[]{0.25f,0.6f,1f,0.85f,0.75f,0.95f}));

        sponsorMaterials.add(new SponsorMaterialBean(CELENIT_AB_300, String.valueOf(MyApplication.getContext().getResources().getText(R.string.celenit_3)),
                String.valueOf(MyApplication.getContext().getResources().getText(R.string.sito_celenit_3)),
                new float[]{0.50f,0.9f,0.85f,0.90f,0.85f,1f}));

        sponsorMaterials.add(new SponsorMaterialBean(CELENIT_AB_A2_300, String.valueOf(MyApplication.getContext().getResources().getText(R.string.celenit_4)),
                String.valueOf(MyApplication.getContext().getResources().getText(R.string.sito_celenit_4)),
                new float[]{0.50f,0.9f,1f,1f,0.9f,0.9f}));

        sponsorMaterials.add(new SponsorMaterialBean(CELENIT_AB_F_95, String.valueOf(MyApplication.getContext().getResources().getText(R.string.celenit_5)),
                String.valueOf(MyApplication.getContext().getResources().getText(R.string.sito_celenit_5)),
                new float[]{0.20f,0.20f,0.25f,0.45f,0.80f,0.60f}));

        sponsorMaterials.add(new SponsorMaterialBean(CELENIT_ABE_55, String.valueOf(MyApplication.getContext().getResources().getText(R.string.celenit_6)),
                String.valueOf(MyApplication.getContext().getResources().getText(R.string.sito_celenit_6)),
                new float[]{0.25f,0.7f,1f,0.95f,0.85f,0.9f}));

        sponsorMaterials.add(new SponsorMaterialBean(CELENIT_ABE_200, String.valueOf(MyApplication.getContext().getResources().getText(R.string.celenit_7)),
                String.valueOf(MyApplication.getContext().getResources().getText(R.string.sito_celenit_7)),
                new float[]{0.5f,1f,1f,1f,0.95f,1f}));

        sponsorMaterials.add(new SponsorMaterialBean(CELENIT_ABE_235, String.valueOf(MyApplication.getContext().getResources().getText(R.string.celenit_8)),
                String.valueOf(MyApplication.getContext().getResources().getText(R.string.sito_celenit_8)),
                new float[]{0.3f,0.7f,0.6f,0.7f,0.9f,1f}));

        sponsorMaterials.add(new SponsorMaterialBean(CELENIT_L2ABE25_225, String.valueOf(MyApplication.getContext().getResources().getText(R.string.celenit_9)),
                String.valueOf(MyApplication.getContext().getResources().getText(R.string.sito_celenit_9)),
                new float[]{0.4f,0.85f,1f,1f,0.85f,0.9f}));

        sponsorMaterials.add(new SponsorMaterialBean(CELENIT_L2ABE25C_100, String.valueOf(MyApplication.getContext().getResources().getText(R.string.celenit_10)),
                String.valueOf(MyApplication.getContext().getResources().getText(R.string.sito_celenit_10)),
                new float[]{0.45f,1f,1f,1f,0.9f,0.9f}));

        // The three PHONOLOOK30 suffixed rows are the PHONOLOOK30 base row further down scaled by
        // the suffix over 100, that is by 0.2, 0.4 and 0.6; for example, 0.08 becomes 0.016, 0.032
        // and 0.048. Changing a base value therefore means changing the three matching scaled
        // values by hand.
        sponsorMaterials.add(new SponsorMaterialBean(PHONOLOOK30_20, String.valueOf(MyApplication.getContext().getResources().getText(R.string.phonolook30_20)),
                String.valueOf(MyApplication.getContext().getResources().getText(R.string.sito_phonolook)),
                new float[]{0.016f,0.048f,0.086f,0.114f,0.122f,0.128f}));

        sponsorMaterials.add(new SponsorMaterialBean(PHONOLOOK30_40, String.valueOf(MyApplication.getContext().getResources().getText(R.string.phonolook30_40)),
                String.valueOf(MyApplication.getContext().getResources().getText(R.string.sito_phonolook)),
                new float[]{0.032f,0.096f,0.172f,0.228f,0.244f,0.256f}));

        sponsorMaterials.add(new SponsorMaterialBean(PHONOLOOK30_60, String.valueOf(MyApplication.getContext().getResources().getText(R.string.phonolook30_60)),
                String.valueOf(MyApplication.getContext().getResources().getText(R.string.sito_phonolook)),
                new float[]{0.048f,0.144f,0.258f,0.342f,0.366f,0.384f}));

        // The PHONOLOOK50 _40 row is exactly twice the _20 row and the _60 row three times it, for
        // example 0.038 to 0.076 and 0.114.
        sponsorMaterials.add(new SponsorMaterialBean(PHONOLOOK50_20, String.valueOf(MyApplication.getContext().getResources().getText(R.string.phonolook50_20)),
                String.valueOf(MyApplication.getContext().getResources().getText(R.string.sito_phonolook)),
                new float[]{0.038f,0.114f,0.172f,0.192f,0.178f,0.180f}));

        sponsorMaterials.add(new SponsorMaterialBean(PHONOLOOK50_40, String.valueOf(MyApplication.getContext().getResources().getText(R.string.phonolook50_40)),
                String.valueOf(MyApplication.getContext().getResources().getText(R.string.sito_phonolook)),
                new float[]{0.076f,0.228f,0.344f,0.384f,0.356f,0.360f}));

        sponsorMaterials.add(new SponsorMaterialBean(PHONOLOOK50_60, String.valueOf(MyApplication.getContext().getResources().getText(R.string.phonolook50_60)),
                String.valueOf(MyApplication.getContext().getResources().getText(R.string.sito_phonolook)),
                new float[]{0.114f,0.342f,0.516f,0.576f,0.534f,0.540f}));

        // The two base rows are added after the rows derived from them. PHONOLOOK50 times 0.2
        // gives 0.038, 0.114, 0.172, 0.192, 0.178 and 0.180, which is exactly the PHONOLOOK50_20
        // row. All eight PHONOLOOK entries share sito_phonolook as their second text.
        sponsorMaterials.add(new SponsorMaterialBean(PHONOLOOK30, String.valueOf(MyApplication.getContext().getResources().getText(R.string.phonolook30)),
                String.valueOf(MyApplication.getContext().getResources().getText(R.string.sito_phonolook)),
                new float[]{0.08f, 0.24f, 0.43f,0.57f,0.61f,0.64f}));

        sponsorMaterials.add(new SponsorMaterialBean(PHONOLOOK50, String.valueOf(MyApplication.getContext().getResources().getText(R.string.phonolook50)),
                String.valueOf(MyApplication.getContext().getResources().getText(R.string.sito_phonolook)),
                new float[]{0.19f, 0.57f, 0.86f,0.96f,0.89f,0.90f}));


        // Both ISOLDESIGN entries share sito_isoldesign, while each GIOVANARDI and SERGEFERRARI
        // entry below reads its own separate second resource.
        sponsorMaterials.add(new SponsorMaterialBean(ISOLDESIGN_INTERCAPEDINE, String.valueOf(MyApplication.getContext().getResources().getText(R.string.isoldesign_intercapedine)),
                String.valueOf(MyApplication.getContext().getResources().getText(R.string.sito_isoldesign)),
                new float[]{0.57f, 0.68f, 0.79f,0.96f,0.98f,0.93f}));

        sponsorMaterials.add(new SponsorMaterialBean(ISOLDESIGN_WALL_CEILING, String.valueOf(MyApplication.getContext().getResources().getText(R.string.isoldesign_wall_ceiling)),
                String.valueOf(MyApplication.getContext().getResources().getText(R.string.sito_isoldesign)),
                new float[]{0.12f, 0.52f, 0.9f,1.01f,1.0f,0.95f}));

        sponsorMaterials.add(new SponsorMaterialBean(GIOVANARDI_SOUNDFLAT, String.valueOf(MyApplication.getContext().getResources().getText(R.string.giovanardi_soundflat)),
                String.valueOf(MyApplication.getContext().getResources().getText(R.string.sito_giovanardi_soundflat)),
                new float[]{0.15f, 0.55f, 0.95f,1.0f,0.9f,0.90f}));

        sponsorMaterials.add(new SponsorMaterialBean(GIOVANARDI_SOUNDFLEX, String.valueOf(MyApplication.getContext().getResources().getText(R.string.giovanardi_soundflex)),
                String.valueOf(MyApplication.getContext().getResources().getText(R.string.sito_giovanardi_soundflex)),
                new float[]{0.2f, 0.55f, 0.9f,1f,1.0f,1.0f}));

        sponsorMaterials.add(new SponsorMaterialBean(SERGEFERRARI_ALPHALIA, String.valueOf(MyApplication.getContext().getResources().getText(R.string.sergeferrari_aplhalia)),
                String.valueOf(MyApplication.getContext().getResources().getText(R.string.sito_sergeferrari_aplhalia)),
                new float[]{0.25f, 0.55f, 0.55f,0.6f,0.65f,0.7f}));

        sponsorMaterials.add(new SponsorMaterialBean(SERGEFERRARI_SOLTIS, String.valueOf(MyApplication.getContext().getResources().getText(R.string.sergeferrari_soltis)),
                String.valueOf(MyApplication.getContext().getResources().getText(R.string.sito_sergeferrari_soltis)),
                new float[]{0.01f, 0.21f, 0.41f,0.64f,0.49f,0.55f}));

        // Added last, so it is the final element callers see. It is not grouped with the other
        // GIOVANARDI entries because list order follows these calls, not the key names.
        sponsorMaterials.add(new SponsorMaterialBean(GIOVANARDI_VELVETY, String.valueOf(MyApplication.getContext().getResources().getText(R.string.giovanardi_velvety)),
                String.valueOf(MyApplication.getContext().getResources().getText(R.string.sito_giovanardi_velvety)),
                new float[]{0.15f, 0.5f, 0.85f,0.9f,0.85f,0.85f}));

    }

    /**
     * The first call pays for every resource read in the constructor; each later call only
     * compares the field with null and returns the stored object.
     */
    public static SponsorMaterialRepository getInstance(){

        if (sponsorMaterialRepository == null) {
            // The field is assigned only after the constructor finishes, so if a resource lookup
            // throws, it stays null and the next call tries the whole build again.
            sponsorMaterialRepository = new SponsorMaterialRepositoryImpl();
        }
        return sponsorMaterialRepository;
    }

    /**
     * Returns the stored list itself, not a copy, so any add, remove or reorder done by one caller
     * changes what every later caller of this instance gets.
     */
    @Override
    public List<SponsorMaterialBean> getSponsorMaterials(){
        return sponsorMaterials;
    }

}
