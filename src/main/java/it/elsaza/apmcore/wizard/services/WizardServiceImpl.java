/*
 * Estimates how a room's reverberation time would change if its ceiling, or its ceiling and part
 * of its walls, were covered with an absorbing material, and exports that estimate. The wizard
 * screens first fill the room repository through the setters: floor and initial ceiling materials,
 * purpose, design type, treated fractions, and width and length in the user's unit.
 * isMaterialOkForPurpose works back from the first measured position's mean T20 values to the
 * room's existing absorption. It then predicts five per-band times two ways and stores them in
 * shared arrays and midrange fields. usefulMaterialStringsList runs that check for every
 * candidate, and the report, optimal-area and mail methods read whatever the last check left in
 * those fields.
 */
package it.elsaza.apmcore.wizard.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import it.elsaza.apmcore.R;
import it.elsaza.apmcore.common.engine.ResultsInAPosition;
import it.elsaza.apmcore.common.repositories.VersionSpecificFeaturesRepository;
import it.elsaza.apmcore.common.repositories.VersionSpecificFeaturesRepositoryImpl;
import it.elsaza.apmcore.common.utils.ActivitiesUtils;
import it.elsaza.apmcore.common.utils.MyApplication;
import it.elsaza.apmcore.common.utils.VersionSpecificFeatures;
import it.elsaza.apmcore.wizard.beans.CeilingMaterialBean;
import it.elsaza.apmcore.wizard.beans.DefaultCeilingMaterialBean;
import it.elsaza.apmcore.wizard.beans.FloorMaterialBean;
import it.elsaza.apmcore.wizard.beans.RoomPurposeBean;
import it.elsaza.apmcore.wizard.beans.SponsorMaterialBean;
import it.elsaza.apmcore.wizard.repositories.DefaultCeilingMaterialRepository;
import it.elsaza.apmcore.wizard.repositories.DefaultCeilingMaterialRepositoryImpl;
import it.elsaza.apmcore.wizard.repositories.FloorMaterialRepository;
import it.elsaza.apmcore.wizard.repositories.FloorMaterialRepositoryImpl;
import it.elsaza.apmcore.wizard.repositories.RoomRepository;
import it.elsaza.apmcore.wizard.repositories.RoomRepositoryImpl;
import it.elsaza.apmcore.wizard.repositories.SponsorMaterialRepository;
import it.elsaza.apmcore.wizard.repositories.SponsorMaterialRepositoryImpl;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WizardServiceImpl implements WizardService {

    // designType:
    // 0 -> only ceiling
    public final static int DESIGN_CEILING_ONLY = 0;
    // 1 -> both ceiling and walls
    public final static int DESIGN_CEILING_AND_WALLS = 1;

    /**
     * Holds only DESIGN_CEILING_ONLY or DESIGN_CEILING_AND_WALLS. It picks which branch of the
     * absorption model runs and whether the report lists the surfaces to treat.
     */
    private int designType=DESIGN_CEILING_ONLY;
    /**
     * Fractions of the ceiling and wall area to treat, used only by the ceiling-and-walls branch.
     * That branch subtracts them from 1, so 0.3 stands for 30%. Both stay 0 until their setters
     * run.
     */
    private float ceilingPercentage=0;
    private float wallsPercentage=0;

    /**
     * Treated areas in square meters, set as a side effect of getCeilingSurfaceCovered and
     * getWallSurfaceCovered and written unconverted into the report.
     */
    private float ceilingSurface=0;
    private float wallsSurface=0;

    /**
     * Mean of the predictions at indices 1 and 2 (500 Hz and 1 kHz) from the last material check,
     * one value per model.
     */
    private float rtMidNE = 0;
    private float rtMidArau = 0;
    /**
     * Absorption area set by computeAOptimal; it stays 0 until that method runs.
     */
    private float aOptimal;

    /**
     * Negative of the usual 0.16 Sabine constant, so each k·V/(S·ln(1−α)) divides two negatives
     * and gives a positive time.
     */
    private static final double SABINE_COEFFICIENT =  -0.16;

    /**
     * Per-band working arrays indexed 0 to 4. Every isMaterialOkForPurpose call overwrites all of
     * them, so they describe only the material checked last.
     */
    double alfaTotaleInizialeNE[] = new double[5];
    double aSoffittoIniziale[] = new double[5];
    double aSoffittoNuovo[] = new double[5];
    double aTotaleNuovoNE[] = new double[5];
    float rt60NuovoNE[] = new float[5];
    float[] rt60NuovoArau = new float[5];
    double aIncognitoNE[] = new double[5];
    double aPavimentoIniziale[]= new double[5];
    double alfaMedioPavimentoSoffittoIniziale[] = new double[5];
    double alfaMedioPavimentoSoffittoNuovo[] =new double[5];
    double alfaIncognitoResiduoParetiArau[]=new double[5];

    private static WizardService wizardService = null;
    private SponsorMaterialRepository sponsorMaterialRepository;
    private DefaultCeilingMaterialRepository defaultCeilingMaterialRepository;
    private FloorMaterialRepository floorMaterialRepository;
    private VersionSpecificFeaturesRepository versionSpecificFeaturesRepository;
    private RoomRepository room;
    private SharedPreferences settings=null;

    /**
     * MyApplication's context must already exist, because the private preferences file holding
     * MEASUREMENT_UNIT is opened here.
     */
    private WizardServiceImpl() {

        sponsorMaterialRepository = SponsorMaterialRepositoryImpl.getInstance();
        defaultCeilingMaterialRepository = DefaultCeilingMaterialRepositoryImpl.getInstance();
        floorMaterialRepository =  FloorMaterialRepositoryImpl.getInstance();
        versionSpecificFeaturesRepository = VersionSpecificFeaturesRepositoryImpl.getInstance();
        room = RoomRepositoryImpl.getInstance();
        settings = MyApplication.getContext().getSharedPreferences("T60PrefsFile",Context.MODE_PRIVATE);
    }

    /**
     * Creates the instance on the first call and returns that same one afterwards, so every screen
     * shares the state fields.
     */
    public static WizardService getInstance() {
        if (wizardService == null) {
            wizardService = new WizardServiceImpl();
        }
        return wizardService;
    }

    @Override
    public void setFloorMaterialSelected(String floorMaterialString) {
        for (FloorMaterialBean mat : floorMaterialRepository.getFloorMaterials()) {
            if (floorMaterialString.equals(mat.getName())) {
                room.setFloorMaterialSelected(mat);
            }
        }
    }

    /**
     * Same exact-name lookup, but against the default ceiling list, so the initial ceiling must be
     * one of those materials.
     */
    @Override
    public void setAnteOperamCeilingMaterial(String anteOperamCeilingMaterialString) {
        for (DefaultCeilingMaterialBean mat : defaultCeilingMaterialRepository.getDefaultCeilingMaterials()) {
            if (anteOperamCeilingMaterialString.equals(mat.getName())) {
                room.setAnteOperamCeilingMaterial(mat);
            }
        }
    }

    /**
     * Values other than the two constants are ignored, and the previous design type stays.
     */
    @Override
    public void setDesignType(int designType) {
        if(designType==DESIGN_CEILING_ONLY)
            this.designType=DESIGN_CEILING_ONLY;
        else if (designType==DESIGN_CEILING_AND_WALLS)
            this.designType=DESIGN_CEILING_AND_WALLS;
    }

    /**
     * Names come in repository order; these are the strings setFloorMaterialSelected accepts.
     */
    @Override
    public ArrayList<String> getAvailableFloorMaterialStrings() {
        ArrayList<String> floorMaterialList = new ArrayList<String>();
        for (FloorMaterialBean floorMaterial : floorMaterialRepository.getFloorMaterials()) {
            floorMaterialList.add(floorMaterial.getName());
        }
        return floorMaterialList;
    }

    /**
     * These are the names setAnteOperamCeilingMaterial accepts.
     */
    @Override
    public ArrayList<String> getAvailableDefaultCeilingMaterialStrings() {
        ArrayList<String> defaultCeilingMaterialList = new ArrayList<String>();
        for (DefaultCeilingMaterialBean mat : defaultCeilingMaterialRepository
                .getDefaultCeilingMaterials()) {
            defaultCeilingMaterialList.add(mat.getName());
        }
        return defaultCeilingMaterialList;
    }

    /**
     * Parses a percentage such as "25", stores that share of the wall area in wallsSurface, and
     * returns it rounded for display. Example: 25% of 40 m² stores 10; unit 0 returns 10, and any
     * other unit returns 10·3.2808² ≈ 107.6, rounded to 108. Non-numeric text makes parseFloat
     * throw.
     */
    @Override
    public float getWallSurfaceCovered(String wallSurfaceCovered) {
        float percentage = Float.parseFloat(wallSurfaceCovered);
        // S - 2·Sf is the wall area, excluding both the floor and the ceiling; 0 until S is known.
        float deskTwoWallsTotalSurface = room.getWallSurface();
        wallsSurface = (percentage/100)*deskTwoWallsTotalSurface;
        // A unit setting of 0 returns the stored value. Any other setting scales it by 3.2808
        // squared, to square feet, before rounding.
        if (settings.getInt("MEASUREMENT_UNIT",0) == 0)
            return (float) Math.round(wallsSurface);
        else
            return (float) Math.round(wallsSurface * 3.2808 * 3.2808);

    }

    /**
     * Same as the wall version but over the floor surface, which the ceiling matches in area: "50"
     * on a 20 m² floor stores 10 in ceilingSurface.
     */
    @Override
    public float getCeilingSurfaceCovered(String ceilingSurfaceCovered) {
        float percentage = Float.parseFloat(ceilingSurfaceCovered);
        ceilingSurface = (percentage/100)*room.getFloorSurface();
        if (settings.getInt("MEASUREMENT_UNIT",0) == 0)
            return (float) Math.round(ceilingSurface);
        else
            return (float) Math.round(ceilingSurface * 3.2808 * 3.2808);

    }

    /**
     * Returns null while volume, floor or perimeter is 0. Otherwise it returns the names of
     * materials whose predicted time suits the purpose: sponsor ones in shuffled order, then
     * default ones when enabled. Every candidate passes through isMaterialOkForPurpose, which also
     * sets it as the room's absorbing material and overwrites the result fields. On return they
     * therefore hold the last candidate checked, which need not be in the list.
     */
    @Override
    public ArrayList<String> usefulMaterialStringsList() {

        if ((room.getVolume()==0) || (room.getFloorSurface()==0) || (room.getPerimeter()==0))
            return null;

        // A candidate with the same name as the current ceiling is never offered.
        CeilingMaterialBean initialCeilingMaterial = room.getAnteOperamCeilingMaterial();
        ArrayList<String> usefulMaterialStrings = new ArrayList<>();

        // Materiali sponsor
        List<SponsorMaterialBean> sponsorMaterialsList = sponsorMaterialRepository.getSponsorMaterials();
        // to shuffle selected materials
        Collections.shuffle(sponsorMaterialsList);
        // isMaterialOkForPurpose comes first in the condition, so it runs for every sponsor
        // material, even ones the name or label tests then drop.
        for (SponsorMaterialBean sponsorMaterial : sponsorMaterialsList) {
            if (isMaterialOkForPurpose(sponsorMaterial)
                    && !sponsorMaterial.getName().equals(initialCeilingMaterial.getName())) {

                // In the ceiling-and-walls design, materials labelled PHONOLOOK30 or PHONOLOOK50
                // with 20, 40 or 60 are left out; the two nested tests act as one combined
                // condition.
                if (!((designType==DESIGN_CEILING_AND_WALLS) &&
                        ((sponsorMaterial.getLabel().equals("PHONOLOOK30_20")) ||
                                (sponsorMaterial.getLabel().equals("PHONOLOOK30_40")) ||
                                (sponsorMaterial.getLabel().equals("PHONOLOOK30_60")) ) ))
                    if (!((designType==DESIGN_CEILING_AND_WALLS) &&
                            ((sponsorMaterial.getLabel().equals("PHONOLOOK50_20")) ||
                                    (sponsorMaterial.getLabel().equals("PHONOLOOK50_40")) ||
                                    (sponsorMaterial.getLabel().equals("PHONOLOOK50_60")) ) ))


                        usefulMaterialStrings.add(sponsorMaterial.getName());
            }
        }
        // Materiali di default
        List<DefaultCeilingMaterialBean> defaultCeilingMaterials = defaultCeilingMaterialRepository.getDefaultCeilingMaterials();
        // Default materials are offered only when the app version enables this feature.
        if (versionSpecificFeaturesRepository.isFeatureEnabledForAppVersion(VersionSpecificFeatures.DEFAULT_TARGET_ROOM_MATERIALS)) {
            for (DefaultCeilingMaterialBean ceilingMat : defaultCeilingMaterials) {
                if (isMaterialOkForPurpose(ceilingMat)
                        && !ceilingMat.getName().equals(initialCeilingMaterial.getName())) {
                    usefulMaterialStrings.add(ceilingMat.getName());
                }
            }
        }
        return usefulMaterialStrings;
    }

    /**
     * Returns the field array itself, not a copy, so a caller's reference changes on the next
     * material check; getRt60NuovoArau behaves the same way.
     */
    @Override
    public float[] getRt60NuovoNE() {
        return rt60NuovoNE;
    }

    @Override
    public float[] getRt60NuovoArau() {
        return rt60NuovoArau;
    }

    /**
     * Reruns the full calculation for the sponsor material with this name, leaving the room's
     * absorbing material and every result field set for it. Only those side effects remain, and
     * default materials are not searched.
     */
    @Override
    public void isMaterialOkForPurpose(String materialSelected) {
        for (SponsorMaterialBean mat : sponsorMaterialRepository.getSponsorMaterials()) {
            if (mat.getName().equals(materialSelected)) {
                isMaterialOkForPurpose(mat);
            }
        }
    }

    /**
     * Expects a fraction of 1, not a percentage, because the model uses 1 − ceilingPercentage;
     * setWallsPercentage follows the same rule.
     */
    @Override
    public void setCeilingPercentage(float ceilingPercentage) {
        this.ceilingPercentage=ceilingPercentage;
    }

    @Override
    public void setWallsPercentage(float wallsPercentage) {
        this.wallsPercentage=wallsPercentage;
    }

    /**
     * Sets the candidate as the room's absorbing material. For each of the five bands it works
     * back from the measured time to the current average absorption and predicts a new time two
     * ways. Returns true when either midrange estimate passes room.isRT60AdattoAlloScopo.
     */
    private boolean isMaterialOkForPurpose(CeilingMaterialBean absorbingMaterial) {
        // definisco per la stanza il materiale assorbente selezionato
        room.setAbsorbingMaterialSelected(absorbingMaterial);

        //S
        float totalSurface = room.getTotalSurface();
        //S - Sf
        float deskWallsTotSurface=room.getTotalSurface()-room.getFloorSurface();
        //S - 2Sf
        float deskTwoWallsTotalSurface=room.getTotalSurface()-2*room.getFloorSurface();

        //V
        float volume = room.getVolume();

        // Only the first measurement position is used; a missing results object or an empty list
        // throws here.
        ResultsInAPosition  res = ((MyApplication)(MyApplication.getContext())).getResults().getRes().get(0);

        // Picks five mean T20 values. With fewer than 10 entries it takes indices 2 to 6;
        // otherwise it takes every third index from 2, that is 2, 5, 8, 11, 14. The array
        // therefore needs at least 7 or at least 15 values.
        float[] midRT60AdattiSoloStanza = new float[5];
        if (res.getMeanT20s().length < 10)
        {
            for(int i=0;i<=4;i++) {
                midRT60AdattiSoloStanza[i]=res.getMeanT20s()[i+2];
            }
        }
        else
        {
            for(int i=0;i<=4;i++) {
                midRT60AdattiSoloStanza[i]=res.getMeanT20s()[3*i+2];
            }
        }

        // ciclo sulle 5 frequeze da 250 a 4kHz
        for (int i=0; i<=4; i++){

            // a_soffitto,i: assorbimento medio del soffitto standard (poco assorbente)
            aSoffittoIniziale[i] = ( (room.getFloorSurface() * room.getAnteOperamCeilingMaterial().getCoefficients()[i+1]) );

            // a_soffitto,i: assorbimento medio del soffitto con il materiale scelto
            aSoffittoNuovo[i] = ( (room.getFloorSurface() * absorbingMaterial.getCoefficients()[i+1]) );


            // Coefficient arrays are read at i+1, so element 0 is skipped and each needs at least
            // six entries; aSoffittoIniziale, computed above, feeds both branches. Worked case for
            // a 5×4×3 m room: Sf = 20, V = 60, S = 94. A measured T of 1.0 s gives α = 1 −
            // e^(−0.16·60/94) ≈ 0.097, and putting an unchanged α back into the rt60 line gives
            // 1.0 s again.
            if(designType==DESIGN_CEILING_ONLY) // we apply Eyring formula
            {
                // alfaTotaleI: assorbimento medio dell'ambiente solo con il soffitto classico e senza arredi
                // calcolato invertendo la formula di Eyring abbinata alla misura di RT60 fatta inizialmente senza arredi
                alfaTotaleInizialeNE[i] = (1-Math.exp(SABINE_COEFFICIENT * volume / (totalSurface * midRT60AdattiSoloStanza[i]) ));

                // a_incognito: assorbimento medio delle pareti
                // calcolato come: a_totaleI * S = a_soffittoNE + S_non_horizontal_areas * a_incognito
                aIncognitoNE[i] = ( ( (room.getTotalSurface()*alfaTotaleInizialeNE[i]) - aSoffittoIniziale[i] ) / (deskWallsTotSurface) );

                // a_totale_nuovo: assorbimento medio dell'ambiente con il nuovo soffitto e le pareti come prima
                aTotaleNuovoNE[i] = ((aSoffittoNuovo[i] + (deskWallsTotSurface * aIncognitoNE[i]))/(room.getTotalSurface()));

                // calcolo dell'RT60 tramite Eyring
                rt60NuovoNE[i]=(float) (SABINE_COEFFICIENT * room.getVolume() / (room.getTotalSurface() * Math.log(1-aTotaleNuovoNE[i]) ));

                // a_pavimento
                aPavimentoIniziale[i] = (room.getFloorSurface()* room.getFloorMaterialSelected().getCoefficients()[i+1] );

                // alfaMedioPavimentoSoffittoIniziale
                alfaMedioPavimentoSoffittoIniziale[i] = (room.getFloorMaterialSelected().getCoefficients()[i+1] + room.getAnteOperamCeilingMaterial().getCoefficients()[i+1])/2;

                // alfaMedioPavimentoSoffittoNuovo
                alfaMedioPavimentoSoffittoNuovo[i] = (room.getFloorMaterialSelected().getCoefficients()[i+1] + absorbingMaterial.getCoefficients()[i+1])/2;

                // Removes floor and ceiling absorption so the remaining α covers only the S − 2Sf
                // walls, which the second estimate needs. It is the same quantity that the other
                // branch stores in aIncognitoNE.
                alfaIncognitoResiduoParetiArau[i] = ( ( (alfaTotaleInizialeNE[i]* totalSurface) - aSoffittoIniziale[i] - aPavimentoIniziale[i] )/ deskTwoWallsTotalSurface);

                // Second estimate: one Eyring time from the mean floor/ceiling α and one from the
                // wall α, raised to their area shares 2Sf/S and (S−2Sf)/S. The exponents sum to 1,
                // so the result is a weighted geometric mean; with Sf = 20 and S = 94 the weights
                // are about 0.43 and 0.57. An α of 1 or more makes the log −Infinity or NaN.
                rt60NuovoArau[i] =  (float) Math.pow(SABINE_COEFFICIENT * volume / (totalSurface * Math.log (1-alfaMedioPavimentoSoffittoNuovo[i]) ),(room.getFloorSurface()*2 / totalSurface)) * (float) Math.pow(SABINE_COEFFICIENT * volume / (totalSurface * Math.log(1-alfaIncognitoResiduoParetiArau[i]) ), (deskTwoWallsTotalSurface / totalSurface));
            }
            else // designType==DESIGN_CEILING_AND_WALLS -- we apply Eyring formula
            {
                // alfaTotaleI: assorbimento medio dell'ambiente solo con il soffitto classico e senza arredi
                // calcolato invertendo la formula di Eyring abbinata alla misura di RT60 fatta inizialmente senza arredi
                alfaTotaleInizialeNE[i] = (1-Math.exp(SABINE_COEFFICIENT * volume / ( midRT60AdattiSoloStanza[i] * totalSurface) ) );

                // a_pavimento
                aPavimentoIniziale[i] = (room.getFloorSurface()* room.getFloorMaterialSelected().getCoefficients()[i+1] );

                // a_incognito: assorbimento medio delle pareti
                // calcolato come: = a_totaleI * S - a_pavimento - aSoffittoNE / (S - 2*Sf) = a_wall * (deskTwoWallsTotalSurface) / (deskTwoWallsTotalSurface) = a_wall
                aIncognitoNE[i] = ((alfaTotaleInizialeNE[i] * totalSurface - aSoffittoIniziale[i] - aPavimentoIniziale[i]) / deskTwoWallsTotalSurface);

                // a_totale_nuovo: assorbimento medio dell'ambiente con il nuovo soffitto e le pareti come prima
                aTotaleNuovoNE[i] = ((alfaTotaleInizialeNE[i] * totalSurface
                        + ceilingPercentage * room.getFloorSurface()  * (absorbingMaterial.getCoefficients()[i+1] - room.getAnteOperamCeilingMaterial().getCoefficients()[i+1])
                        + wallsPercentage * deskTwoWallsTotalSurface  * (absorbingMaterial.getCoefficients()[i+1] - aIncognitoNE[i]) ) / totalSurface);

                // calcolo dell'RT60 tramite Eyring
                rt60NuovoNE[i]=(float) (SABINE_COEFFICIENT * room.getVolume() / (room.getTotalSurface() * Math.log(1-aTotaleNuovoNE[i]) ));

                // alfaMedioPavimentoSoffittoNuovo
                alfaMedioPavimentoSoffittoNuovo[i] = ((aPavimentoIniziale[i] + room.getAnteOperamCeilingMaterial().getCoefficients()[i+1] * (1-ceilingPercentage)*room.getFloorSurface() + absorbingMaterial.getCoefficients()[i+1] * ceilingPercentage*room.getFloorSurface() ) / (2*room.getFloorSurface()) );

                // Post-treatment wall α: the untreated share keeps aIncognitoNE and the treated
                // share takes the new coefficient, and the surface factor cancels. Example: 0.10
                // and 0.80 with wallsPercentage 0.25 give 0.275. The total just above adds each
                // treated share's change in absorption to the measured α·S.
                alfaIncognitoResiduoParetiArau[i] = ( (aIncognitoNE[i] * (deskTwoWallsTotalSurface) * (1-wallsPercentage) + absorbingMaterial.getCoefficients()[i+1] * wallsPercentage*deskTwoWallsTotalSurface) / deskTwoWallsTotalSurface);

                // Same weighted product as the ceiling-only branch, now fed with the partly
                // treated floor/ceiling mean and wall α.
                rt60NuovoArau[i] =  (float) Math.pow(SABINE_COEFFICIENT * volume / (totalSurface * Math.log (1-alfaMedioPavimentoSoffittoNuovo[i]) ),(room.getFloorSurface()*2 / totalSurface)) * (float) Math.pow(SABINE_COEFFICIENT * volume / (totalSurface * Math.log(1-alfaIncognitoResiduoParetiArau[i]) ), (deskTwoWallsTotalSurface / totalSurface));

            }
        }
        // calcolo RT60 mid
        rtMidNE = ((rt60NuovoNE[1]+rt60NuovoNE[2])/2);
        rtMidArau = ((rt60NuovoArau[1]+rt60NuovoArau[2])/2);

        // Passing under either model is enough.
        return (room.isRT60AdattoAlloScopo(rtMidNE) || room.isRT60AdattoAlloScopo(rtMidArau));
    }


    @Override
    public RoomRepository getRoom() {
        return room;
    }

    /**
     * Writes a semicolon-separated report to <external files dir>/wizard_output/<fileName>.csv and
     * returns 0. On an empty name or any exception it shows a toast and returns -1. It only reads
     * stored state, so the material check, the surface getters and computeAOptimal must run first
     * for the figures to match.
     */
    @Override
    public int buildTextualWizardReport(String fileName) {
        FileWriter fw = null;

        // "0.##" keeps at most two decimals, e.g. 1.234 becomes 1.23. Its output follows the
        // default locale, so every formatted number also has commas turned into dots.
        DecimalFormat df = new DecimalFormat("0.##");

        // Check if there is any text in the file name
        if ((fileName==null) || (fileName.equals(""))) {
            ActivitiesUtils.getInstance().displayToast(MyApplication.getContext(), "File name is empty", Toast.LENGTH_SHORT);
            return -1;
        }
        // sendRoomCorrectionProposedViaMail builds this same path, so the two must stay in step.
        String wiz_results_path=MyApplication.getContext().getExternalFilesDir(null)+"/wizard_output";
        String name = wiz_results_path+"/"+fileName+".csv";

        try {
            File folder = new File(wiz_results_path);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            fw = new FileWriter(name);

            // room features
            fw.append("ROOM_FEATURES \n\n");
            // Commas become dots, so a locale decimal comma cannot mix with the field layout.
            fw.append("Heigth:;"+ (String.valueOf(room.getHeight())).replaceAll(",",".") + "\n");
            fw.append("Floor surface:;"+ (String.valueOf(room.getFloorSurface())).replaceAll(",",".")+"\n");
            fw.append("Glass surface:;"+ (String.valueOf(room.getGlassSurface())).replaceAll(",",".")+"\n");
            fw.append("Volume:;"+ (String.valueOf(room.getVolume())).replaceAll(",",".")+"\n");
            fw.append("Floor material:;"+room.getFloorMaterialSelected().getName()+"\n");
            fw.append("Initial ceiling material:;"+room.getAnteOperamCeilingMaterial().getName()+"\n");
            fw.append("Destination chosen:;"+room.getRoomPurposeSelected().getPurposeForPurposeList()+"\n");

            // room proposal
            fw.append("\nSOLUTION_PROPOSED\n\n");
            fw.append("Proposed ceiling material:;"+room.getAbsorbingMaterialSelected().getName()+"\n");
            // Only sponsor materials carry a website.
            if (room.getAbsorbingMaterialSelected() instanceof SponsorMaterialBean)
                fw.append("Proposed material website:;"+((SponsorMaterialBean)room.getAbsorbingMaterialSelected()).getWebSite());
            fw.append("\nDesign strategy:;"+((designType==DESIGN_CEILING_ONLY)?"Ceiling":"Ceiling and walls")+"\n");

            // These are the square-meter values stored by the surface getters, written without the
            // unit conversion shown on screen.
            if (designType==DESIGN_CEILING_AND_WALLS) {
                fw.append("Ceiling surface to treat;: " + ceilingSurface + "\n");
                fw.append("Walls surface to treat;: " + wallsSurface + "\n");
            }
            // rt60
            fw.append("\nRT60 ESTIMATION\n\n");
            fw.append("250Hz;500Hz;1KHz;2KHz;4KHz;");
            fw.append("\nMeasured\n");

            // Measured times of the first position, in the same 250 Hz to 4 kHz order as the
            // header row.
            float[] rtMeasured = fillRTMeasuredForReport();
            for (float rt : rtMeasured)
                fw.append(df.format(rt).replaceAll(",",".")+";");
            fw.append("\n\nPost operam 1\n");

            for (float rt : rt60NuovoNE)
                fw.append(df.format(rt).replaceAll(",",".")+";");
            fw.append("\nRTmid 1:; "+df.format(rtMidNE).replaceAll(",",".")+"\n");

            fw.append("\nPost operam 2\n");

            for (float rt : rt60NuovoArau)
                fw.append(df.format(rt).replaceAll(",",".")+";");
            fw.append("\nRTmid 2:; "+df.format(rtMidArau).replaceAll(",",".")+";");
            // Each extra line appears only when the app version enables its feature.
            if (versionSpecificFeaturesRepository.isFeatureEnabledForAppVersion(VersionSpecificFeatures.MAX_RT60_ALLOWED_FOR_ROOM)) {
                fw.append("\nMax RT60 allowed for the room purpose selected: " + df.format(room.getMaxRT60At500Hz()).replaceAll(",","."));
            }

            if (versionSpecificFeaturesRepository.isFeatureEnabledForAppVersion(VersionSpecificFeatures.OPTIMAL_ROOM_SURFACE_TO_COVER)) {
                // aOptimal is rounded to a whole number before formatting.
                fw.append("\nMinimal surface to cover with the chosen material: " + df.format(Math.round(aOptimal)).replaceAll(",","."));
            }
            // The finally block still runs, and its return -1 replaces this 0 if closing the
            // writer throws.
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            ActivitiesUtils.getInstance().displayToast(MyApplication.getContext(),"Error in exporting file",Toast.LENGTH_SHORT);
            return -1;
        } finally {
            if (fw != null)
                try {
                    fw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    return -1;
                }
        }
    }

    @Override
    public float getRtMidNE() {
        return rtMidNE;
    }
    @Override
    public float getRtMidArau() {
        return rtMidArau;
    }

    /**
     * Inverse Sabine relation A = 0.16·V / T, using rtMidNE, so it reflects the last material
     * checked. Example: V = 60 and rtMidNE = 0.8 give 12. While rtMidNE is still 0, float division
     * yields Infinity rather than throwing.
     */
    @Override
    public float computeAOptimal() {

        try{
            aOptimal = ((room.getVolume()*(-1*(float) SABINE_COEFFICIENT))/rtMidNE);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return aOptimal;
    }

    /**
     * Searches sponsor materials, then default ones, so a name present in both ends with the
     * default one. It only sets the material; results change only on a later check.
     */
    @Override
    public void setAbsorbingCeilingMaterial(String absorbingCeilingMaterialString) {
        for (SponsorMaterialBean mat : sponsorMaterialRepository.getSponsorMaterials()) {
            if (absorbingCeilingMaterialString.equals(mat.getName())) {
                room.setAbsorbingMaterialSelected(mat);
            }
        }
        for (DefaultCeilingMaterialBean defaultMat : defaultCeilingMaterialRepository
                .getDefaultCeilingMaterials()) {
            if (absorbingCeilingMaterialString.equals(defaultMat.getName())) {
                room.setAbsorbingMaterialSelected(defaultMat);
            }
        }
    }

    /**
     * Searches basic purposes, then additional ones regardless of the feature flag; a later match
     * overwrites an earlier one.
     */
    @Override
    public void setRoomPurposeSelected(String roomPurposeString) {
        for (RoomPurposeBean purp : room.getBasicRoomPurposes()) {
            if (purp.getPurposeForPurposeList().equals(roomPurposeString)) {
                room.setRoomPurposeSelected(purp);
            }
        }
        for (RoomPurposeBean purp : room.getAdditionalRoomPurposes()) {
            if (purp.getPurposeForPurposeList().equals(roomPurposeString)) {
                room.setRoomPurposeSelected(purp);
            }
        }
    }

    /**
     * Additional purposes, when the version enables them, are appended to the list that
     * getBasicRoomPurposes returned.
     */
    @Override
    public List<RoomPurposeBean> getRoomPurposes() {
        List<RoomPurposeBean> roomPurposes = room.getBasicRoomPurposes();
        if (versionSpecificFeaturesRepository.isFeatureEnabledForAppVersion(VersionSpecificFeatures.ADDITIONAL_ROOM_PURPOSES))
            roomPurposes.addAll(room.getAdditionalRoomPurposes());
        return roomPurposes;
    }

    /**
     * Attaches the CSV that buildTextualWizardReport wrote under the same name. The recipient list
     * stays empty unless recipientTypeSelected is 2, which adds the single address from resources.
     */
    @Override
    public void sendRoomCorrectionProposedViaMail(Context ctx, String fileName, int recipientTypeSelected) {
        String subject = ActivitiesUtils.getInstance().adaptStringToAppVersion("$APP_LABEL$") + ": Wizard";
        List<String> recipientsList = new ArrayList<>();
        if (recipientTypeSelected == 2)
        {
            recipientsList.add(ctx.getResources().getString(R.string.mail_apmtool_elsaza));
        }
        String body = ActivitiesUtils.getInstance().adaptStringToAppVersion(ctx.getResources().getString(R.string.mail_wiz))+fileName+".csv";
        String filePath = MyApplication.getContext().getExternalFilesDir(null)+"/wizard_output/"+fileName+".csv";

        String[] recipients = recipientsList.toArray(new String[recipientsList.size()]);

        ActivitiesUtils.getInstance().sendMail(ctx,subject, recipients, body, filePath);
    }

    @Override
    public CeilingMaterialBean getAbsorbingMaterialSelected() {
        return room.getAbsorbingMaterialSelected();
    }


    /**
     * Returns null when the first position entry is null.
     */
    private float[] fillRTMeasuredForReport() {
        float[] rtMeasured = null;
        ResultsInAPosition res = ((MyApplication) MyApplication.getContext()).getResults().getRes().get(0);

        if (res != null) {
            rtMeasured = new float[5];
            rtMeasured[0] = res.getRT60at250Hz().floatValue();
            rtMeasured[1] = res.getRT60at500Hz().floatValue();
            rtMeasured[2] = res.getRT60at1kHz().floatValue();
            rtMeasured[3] = res.getRT60at2kHz().floatValue();
            rtMeasured[4] = res.getRT60at4kHz().floatValue();
        }

        return rtMeasured;
    }
    /**
     * This getter and the RT60 ones below return 0 while no results object exists; otherwise they
     * read the first position, and an empty position list still throws.
     */
    @Override
    public float getTMid() {
        return  (((MyApplication) MyApplication.getContext()).getResults() != null) ?
                ((MyApplication) MyApplication.getContext()).getResults().getRes().get(0).getTMid().floatValue() : 0;

    }

    @Override
    public float getRT60at250Hz() {
        return  (((MyApplication) MyApplication.getContext()).getResults() != null) ?
                ((MyApplication) MyApplication.getContext()).getResults().getRes().get(0).getRT60at250Hz().floatValue() : 0;

    }
    @Override
    public float getRT60at500Hz() {
        return  (((MyApplication) MyApplication.getContext()).getResults() != null) ?
                ((MyApplication) MyApplication.getContext()).getResults().getRes().get(0).getRT60at500Hz().floatValue() : 0;
    }
    @Override
    public float getRT60at1kHz() {
        return  (((MyApplication) MyApplication.getContext()).getResults() != null) ?
                ((MyApplication) MyApplication.getContext()).getResults().getRes().get(0).getRT60at1kHz().floatValue() : 0;
    }

    @Override
    public float getRT60at2kHz() {
        return  (((MyApplication) MyApplication.getContext()).getResults() != null) ?
                ((MyApplication) MyApplication.getContext()).getResults().getRes().get(0).getRT60at2kHz().floatValue() : 0;

    }

    @Override
    public float getRT60at4kHz() {
        return  (((MyApplication) MyApplication.getContext()).getResults() != null) ?
                ((MyApplication) MyApplication.getContext()).getResults().getRes().get(0).getRT60at4kHz().floatValue() : 0;

    }

    /**
     * Only unit 1 counts as feet and is divided by 3.2808 to meters, e.g. 16.4 ft becomes about 5
     * m. The surface getters, in contrast, treat any nonzero unit as feet.
     */
    @Override
    public void onAdditionalInfoInserted(float width, float length) {
        // feet
        if(settings.getInt("MEASUREMENT_UNIT",0) == 1) {
            room.setWidth((float) (width / 3.2808)); // from feet to meters
            room.setLength((float) (length / 3.2808)); // from feet to meters
        } else {
            room.setWidth(width);
            room.setLength(length);
        }
    }


}
