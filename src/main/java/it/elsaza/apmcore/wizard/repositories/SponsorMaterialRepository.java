/*
 * Declares string codes that identify specific commercial absorbing materials. It also declares
 * one lookup that returns the material beans on offer. Implementations supply the list, and
 * callers can match a bean against these codes to tell one product from another. The codes are
 * plain strings, so a typo in a caller's literal fails silently instead of at compile time.
 */
package it.elsaza.apmcore.wizard.repositories;

import it.elsaza.apmcore.wizard.beans.SponsorMaterialBean;

import java.util.List;

/**
 * Only a getter exists, so the list contents are decided entirely by the implementation.
 */
public interface SponsorMaterialRepository {

    /**
     * Each constant's value equals its own name, which keeps codes stable if they are stored or
     * compared as text.
     */
    public static final String CELENIT_AB_65 = "CELENIT_AB_65";
    public static final String CELENIT_AB_55 = "CELENIT_AB_55";
    public static final String CELENIT_ABE_55 = "CELENIT_ABE_55";
    public static final String CELENIT_ABE_200 = "CELENIT_ABE_200";
    public static final String CELENIT_ABE_235 = "CELENIT_ABE_235";
    public static final String CELENIT_AB_300 = "CELENIT_AB_300";
    public static final String CELENIT_AB_A2_300 = "CELENIT_AB_A2_300";
    public static final String CELENIT_AB_F_95 = "CELENIT_AB_F_95";
    public static final String CELENIT_L2ABE25_225 = "CELENIT_L2ABE25_225";
    public static final String CELENIT_L2ABE25C_100 = "CELENIT_L2ABE25C_100";
    public static final String PHONOLOOK30 = "PHONOLOOK30";
    public static final String PHONOLOOK30_20 = "PHONOLOOK30_20";
    public static final String PHONOLOOK30_40 = "PHONOLOOK30_40";
    public static final String PHONOLOOK30_60 = "PHONOLOOK30_60";
    public static final String PHONOLOOK50 = "PHONOLOOK50";
    public static final String PHONOLOOK50_20 = "PHONOLOOK50_20";
    public static final String PHONOLOOK50_40 = "PHONOLOOK50_40";
    public static final String PHONOLOOK50_60 = "PHONOLOOK50_60";
    public static final String GIOVANARDI_SOUNDFLEX = "GIOVANARDI_SOUNDFLEX";
    public static final String GIOVANARDI_VELVETY = "GIOVANARDI_VELVETY";
    public static final String GIOVANARDI_SOUNDFLAT = "GIOVANARDI_SOUNDFLAT";
    public static final String ROCKFON_MONO = "ROCKFON_MONO";
    public static final String ROCKFON_ISOLE_20 = "ROCKFON_ISOLE_20";
    public static final String ROCKFON_ISOLE_40 = "ROCKFON_ISOLE_40";
    public static final String ROCKFON_ISOLE_60 = "ROCKFON_ISOLE_60";
    public static final String ROCKFON_EKLA = "ROCKFON_EKLA";
    public static final String ROCKFON_COLORALL = "ROCKFON_COLORALL";
    public static final String ROCKFON_MEDICARE = "ROCKFON_MEDICARE";
    public static final String SERGEFERRARI_ALPHALIA = "SERGEFERRARI_ALPHALIA";
    public static final String SERGEFERRARI_SOLTIS = "SERGEFERRARI_SOLTIS";
    public static final String VIPACUSTICO_21_2_30 = "VIPACUSTICO_21_2_30";
    public static final String VIPACUSTICO_21_3_30 = "VIPACUSTICO_21_3_30";
    public static final String VIPACUSTICO_21_3_300 = "VIPACUSTICO_21_3_300";
    public static final String ISOLDESIGN_WALL_CEILING = "ISOLDESIGN_WALL_CEILING";
    public static final String ISOLDESIGN_INTERCAPEDINE = "ISOLDESIGN_INTERCAPEDINE";

    /**
     * Returns the full list of available sponsor materials; the contract places no rule on its
     * order, on duplicates or on whether it may be empty.
     */
    List<SponsorMaterialBean> getSponsorMaterials();
}
