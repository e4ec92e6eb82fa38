/*
 * Holds one room's wizard state in a single lazily created instance and computes acoustic targets
 * from it. The constructor fills two purpose lists with beans that carry line parameters, volume
 * bounds and a localized label read from the application context's resources. Setters store
 * dimensions and selections. The derived methods chain together: total surface feeds wall surface,
 * and volume feeds the base-10 log line that gives the maximum RT60 at 500 Hz. The acceptance band
 * and optimal value both use that line. Both the dimensions and a selected purpose must be set
 * before the RT60 methods are read.
 */
package it.elsaza.apmcore.wizard.repositories;

import it.elsaza.apmcore.R;
import it.elsaza.apmcore.common.utils.MyApplication;
import it.elsaza.apmcore.wizard.beans.CeilingMaterialBean;
import it.elsaza.apmcore.wizard.beans.DefaultCeilingMaterialBean;
import it.elsaza.apmcore.wizard.beans.FloorMaterialBean;
import it.elsaza.apmcore.wizard.beans.RoomPurposeBean;

import java.util.ArrayList;
import java.util.List;

public class RoomRepositoryImpl implements RoomRepository {

    /**
     * Same names and values as the interface constants, so a purpose code matches whether it is
     * read through this class or the interface.
     */
    public static final String AULA_MUSICA = "AULA_MUSICA";
    public static final String MUSICA_SINFONICA = "MUSICA_SINFONICA";
    public static final String HOME_CINEMA = "HOME_CINEMA";
    public static final String RISTORANTE = "RISTORANTE";
    public static final String MUSICA_JAZZ = "MUSICA_JAZZ";
    public static final String MUSICA_RELIGIOSA = "MUSICA_RELIGIOSA";
    public static final String AULA_DIDATTICA = "AULA_DIDATTICA";
    public static final String REFETTORIO_MENSA = "REFETTORIO_MENSA";
    public static final String PALESTRA_SCOLASTICA = "PALESTRA_SCOLASTICA";
    public static final String PISCINA_UNI11532DK = "PISCINA_UNI11532DK";
    public static final String SALA_CONFERENZA_UNI11532SE = "SALA_CONFERENZA_UNI11532SE";
    public static final String CAMERA_DA_LETTO_UNI11532SE = "CAMERA_DA_LETTO_UNI11532SE";
    public static final String CAMERA_DEGENZA_STUDIO_MEDICO_UNI11532SE = "CAMERA_DEGENZA_STUDIO_MEDICO_UNI11532SE";
    public static final String MUSIC_DIN18041 = "MUSIC_DIN18041";
    public static final String SPEECH_DIN18041 = "SPEECH_DIN18041";
    public static final String TEACHING_DIN18041 = "TEACHING_DIN18041";
    public static final String SPORT_SINGOLO_DIN18041 = "SPORT_SINGOLO_DIN18041";
    public static final String PARLATO_UNI11532 = "PARLATO_UNI11532";
    public static final String SPORT_MULTIPLO_DIN18041 = "SPORT_MULTIPLO_DIN18041";
    public static final String UFFICIO_PRIVATO = "UFFICIO_PRIVATO";
    public static final String SPORTIVO_UNI11367 = "SPORTIVO_UNI11367";
    public static final String PARLATO_UNI11367 = "PARLATO_UNI11367";
    public static final String RECORDING_STUDIO = "RECORDING_STUDIO";

    private static final long serialVersionUID = 1L;

    /**
     * Backing field for getInstance; once created, the one instance is shared by every caller.
     */
    private static RoomRepository roomRepository;

    /**
     * The surface, volume and RT60 methods here read perimeter, floorSurface and height; length
     * and width are only stored and returned.
     */
    private float length;
    private float width;
    private float height;
    private float floorSurface;
    private float perimeter;
    private float glassSurface;
    private FloorMaterialBean floorMaterialSelected;
    private RoomPurposeBean roomPurposeSelected;
    private DefaultCeilingMaterialBean anteOperamCeilingMaterial;
    private CeilingMaterialBean absorbingMaterialSelected;
    /**
     * Public, and handed out directly by the getters, so changes made through a returned list
     * alter the repository's own list.
     */
    public List<RoomPurposeBean> basicRoomPurposes = new ArrayList<>();
    public List<RoomPurposeBean> additionalRoomPurposes = new ArrayList<>();

    /**
     * Builds 5 basic and 18 additional purposes in a fixed order, which is the order the getters
     * return. Every label is resolved through MyApplication.getContext(), so the application
     * context must be available before the first getInstance call.
     */
    private RoomRepositoryImpl() {
        basicRoomPurposes.add(new RoomPurposeBean(PARLATO_UNI11367,0.32f,0.03f,1f,50,2000,String.valueOf(MyApplication.getContext().getResources().getText(R.string.parlato_uni11367))));
        basicRoomPurposes.add(new RoomPurposeBean(SPORTIVO_UNI11367,1.27f,-2.49f,1f,1500,10000,String.valueOf(MyApplication.getContext().getResources().getText(R.string.sportivo_uni11367))));
        basicRoomPurposes.add(new RoomPurposeBean(RECORDING_STUDIO,0.31f,-0.13f,0.2f,40,3000,String.valueOf(MyApplication.getContext().getResources().getText(R.string.recording_studio))));
        basicRoomPurposes.add(new RoomPurposeBean(MUSICA_SINFONICA,0.3147f,-0.0088f,0.3f,250,20000,String.valueOf(MyApplication.getContext().getResources().getText(R.string.musica_sinfonica))));
        basicRoomPurposes.add(new RoomPurposeBean(UFFICIO_PRIVATO,0f,0.8f,0.6f,0,300,String.valueOf(MyApplication.getContext().getResources().getText(R.string.ufficio_privato))));
        additionalRoomPurposes.add(new RoomPurposeBean(SPORT_MULTIPLO_DIN18041,0.95f,-1.74f,0.3f,1000,8500,String.valueOf(MyApplication.getContext().getResources().getText(R.string.sport_multiplo_din18041))));
        additionalRoomPurposes.add(new RoomPurposeBean(PARLATO_UNI11532,0.32f,0.03f,1f,50,2000,String.valueOf(MyApplication.getContext().getResources().getText(R.string.parlato_uni11532))));
        additionalRoomPurposes.add(new RoomPurposeBean(HOME_CINEMA,0.31f,-0.13f,0.2f,25,500,String.valueOf(MyApplication.getContext().getResources().getText(R.string.home_cinema))));
        additionalRoomPurposes.add(new RoomPurposeBean(RISTORANTE,0.3844f,0.0365f,1f,200,4000,String.valueOf(MyApplication.getContext().getResources().getText(R.string.ristorante))));
        additionalRoomPurposes.add(new RoomPurposeBean(MUSICA_JAZZ,0.3147f,-0.0088f,0.3f,150,10000,String.valueOf(MyApplication.getContext().getResources().getText(R.string.musica_jazz))));
        additionalRoomPurposes.add(new RoomPurposeBean(MUSICA_RELIGIOSA,0.3147f,0.6912f,0.3f,400,20000,String.valueOf(MyApplication.getContext().getResources().getText(R.string.musica_religiosa))));
        additionalRoomPurposes.add(new RoomPurposeBean(AULA_DIDATTICA,0f,1.2f,0.8f,80,400,String.valueOf(MyApplication.getContext().getResources().getText(R.string.aula_didattica))));
        additionalRoomPurposes.add(new RoomPurposeBean(AULA_MUSICA,0f,1f,0.5f,60,500,String.valueOf(MyApplication.getContext().getResources().getText(R.string.aula_musica))));
        additionalRoomPurposes.add(new RoomPurposeBean(REFETTORIO_MENSA,0f,1f,0.5f,200,2000,String.valueOf(MyApplication.getContext().getResources().getText(R.string.refettorio_mensa))));
        additionalRoomPurposes.add(new RoomPurposeBean(PALESTRA_SCOLASTICA,0f,2.2f,1.5f,1800,6000,String.valueOf(MyApplication.getContext().getResources().getText(R.string.palestra_scolastica))));
        additionalRoomPurposes.add(new RoomPurposeBean(PISCINA_UNI11532DK,0f,2.3f,0.3f,1500,5000,String.valueOf(MyApplication.getContext().getResources().getText(R.string.piscina_uni11532))));
        additionalRoomPurposes.add(new RoomPurposeBean(SALA_CONFERENZA_UNI11532SE,0f,0.6f,0.3f,500,3000,String.valueOf(MyApplication.getContext().getResources().getText(R.string.sala_conferenza_uni11532))));
        additionalRoomPurposes.add(new RoomPurposeBean(CAMERA_DA_LETTO_UNI11532SE,0f,0.8f,0.3f,25,300,String.valueOf(MyApplication.getContext().getResources().getText(R.string.camera_da_letto_uni11532))));
        additionalRoomPurposes.add(new RoomPurposeBean(CAMERA_DEGENZA_STUDIO_MEDICO_UNI11532SE,0f,0.6f,0.3f,40,300,String.valueOf(MyApplication.getContext().getResources().getText(R.string.camera_degenza_studio_medico_uni11532))));
        additionalRoomPurposes.add(new RoomPurposeBean(MUSIC_DIN18041,0.45f,0.07f,0.3f,50,3000,String.valueOf(MyApplication.getContext().getResources().getText(R.string.music_din18041))));
        additionalRoomPurposes.add(new RoomPurposeBean(SPEECH_DIN18041,0.37f,-0.14f,0.3f,40,5000,String.valueOf(MyApplication.getContext().getResources().getText(R.string.speech_din18041))));
        additionalRoomPurposes.add(new RoomPurposeBean(TEACHING_DIN18041,0.32f,-0.17f,0.3f,40,5000,String.valueOf(MyApplication.getContext().getResources().getText(R.string.teaching_din18041))));
        additionalRoomPurposes.add(new RoomPurposeBean(SPORT_SINGOLO_DIN18041,1.27f,-2.49f,0.3f,1000,8500,String.valueOf(MyApplication.getContext().getResources().getText(R.string.sport_singolo_din18041))));
    }

    /**
     * Creates the repository on the first call and returns that same object on every later call;
     * there is no reset, so state set by one screen is visible to all others.
     */
    public static RoomRepository getInstance() {
        if (roomRepository == null) {
            roomRepository = new RoomRepositoryImpl();
        }
        return roomRepository;
    }

    public FloorMaterialBean getFloorMaterialSelected() {
        return floorMaterialSelected;
    }

    public void setFloorMaterialSelected(FloorMaterialBean floorMaterialSelected) {
        this.floorMaterialSelected = floorMaterialSelected;
    }

    /**
     * Writes anteOperamCeilingMaterial, the same field that setAnteOperamCeilingMaterial writes,
     * so either call replaces the other's value.
     */
    public void setDefaultCeilingMaterial(DefaultCeilingMaterialBean ceilingMaterial) {
        anteOperamCeilingMaterial = ceilingMaterial;
    }

    public List<RoomPurposeBean> getBasicRoomPurposes() {
        return basicRoomPurposes;
    }

    /**
     * Replaces the list object itself, so callers still holding the old list no longer see the
     * repository's contents.
     */
    public void setBasicRoomPurposes(List<RoomPurposeBean> basicRoomPurposes) {
        this.basicRoomPurposes = basicRoomPurposes;
    }

    public List<RoomPurposeBean> getAdditionalRoomPurposes() {
        return additionalRoomPurposes;
    }

    public void setAdditionalRoomPurposes(List<RoomPurposeBean> additionalRoomPurposes) {
        this.additionalRoomPurposes = additionalRoomPurposes;
    }

    public RoomPurposeBean getRoomPurposeSelected() {
        return roomPurposeSelected;
    }

    public void setRoomPurposeSelected(RoomPurposeBean roomPurposeSelected) {
        this.roomPurposeSelected = roomPurposeSelected;
    }

    public DefaultCeilingMaterialBean getAnteOperamCeilingMaterial() {
        return anteOperamCeilingMaterial;
    }

    public void setAnteOperamCeilingMaterial(DefaultCeilingMaterialBean anteOperamCeilingMaterial) {
        this.anteOperamCeilingMaterial = anteOperamCeilingMaterial;
    }

    public CeilingMaterialBean getAbsorbingMaterialSelected() {
        return absorbingMaterialSelected;
    }

    public void setAbsorbingMaterialSelected(CeilingMaterialBean absorbingMaterialSelected) {
        this.absorbingMaterialSelected = absorbingMaterialSelected;
    }

    public float getPerimeter() {
        return perimeter;
    }

    public void setPerimeter(float perimeter) {
        this.perimeter = perimeter;
    }

    public float getFloorSurface() {
        return floorSurface;
    }

    public void setFloorSurface(float floorSurface) {
        this.floorSurface = floorSurface;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public float getGlassSurface() {
        return glassSurface;
    }

    public void setGlassSurface(float glassSurface) {
        this.glassSurface = glassSurface;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getLength() {
        return length;
    }

    public void setLength(float length) {
        this.length = length;
    }

    public float getTotalSurface() {
        // Returns 0 as soon as any of the three inputs is zero, so a partly filled form yields no
        // surface instead of a partial one.
        if(perimeter==0 || floorSurface == 0 || height == 0) {
            return (float) 0.0;
        }
        else {
            // Walls are perimeter times height, plus floor and ceiling; for example perimeter 20,
            // height 3 and floor 24 give 60 + 48 = 108.
            return (perimeter * height) + 2 * floorSurface;
        }
    }

    /**
     * Restituisce la superficie in m^2 delle pareti (superficie totale meno pavimento e soffitto)
     * @return Float
     */
    public float getWallSurface() {
        // With the values above this is 108 - 48 = 60. If any input is zero the total is 0, and
        // so is the result.
        return getTotalSurface() == 0 ? 0f : getTotalSurface() - 2*getFloorSurface();
    }

    /**
     * Restituisce il volume in m^3
     */
    public float getVolume() {
        // Volume is floor area times height, such as 24 × 3 = 72; a zero input returns 0, which
        // getOptimalRT60BasedOnVolume treats as "no estimate".
        if (floorSurface==0 || height==0)
            return (float) 0.0;
        else
            return floorSurface * height;
    }

    /**
     * Restituisce il TR60 ottimale in base al volume della stanza e allo scopo
     */
    public float getOptimalRT60BasedOnVolume() {
        // The volume check runs first, so a zero volume never reaches log10(0). A purpose whose
        // slope or intercept is 0 also gets 0 here, even though getMaxRT60At500Hz would still give
        // a value. With a non-zero volume, this line reads roomPurposeSelected, so a purpose must
        // already be selected.
        if (getVolume() == 0 || roomPurposeSelected.getTermineNotoRetta()==0 || roomPurposeSelected.getCoefficienteAngolareRetta()==0) {
            return (float)0.0;
        }
        else {
            // Narrowed from double to float for callers working in float.
            return (float) getMaxRT60At500Hz();
        }
    }
    /**
     * Determina se il volume calcolato è adatto allo scopo o meno
     * @return true se il volume è adatto calcolo RT60 ottimale, false se siamo fuori range
     */
    public boolean isVolumeAdattoAlloScopo() {
        // The lower bound is exclusive and the upper bound is inclusive. With bounds 50 and 2000,
        // a volume of 50 is rejected and a volume of 2000 is accepted.
        if (getVolume() > roomPurposeSelected.getMinVolumeAdattoAlloScopo() && getVolume() <= roomPurposeSelected.getMaxVolumeAdattoAlloScopo()) {
            return true;
        }
        else
            return false;
    }

    /**
     * Determina il tempo di riverberazione massimo per la stanza allo scopo indicato calcolato sulla retta definita per lo scopo scelto
     *
     * @return tempo di riverberazione massimo a 500Hz
     */
    public double getMaxRT60At500Hz() {
        // Only the missing purpose is checked here, not the volume. A volume of 0 makes log10
        // return negative infinity, so the result becomes infinite, or NaN when the slope is 0.
        if (roomPurposeSelected == null) {
            return 0.0;
        }
        else {
            // Straight line in log10 of the volume. For example, a slope of 0.32, an intercept of
            // 0.03 and a volume of 100 give 0.32 × 2 + 0.03 = 0.67 s.
            return roomPurposeSelected.getCoefficienteAngolareRetta() * Math.log10(getVolume()) + roomPurposeSelected.getTermineNotoRetta();
        }
    }

    public boolean isRT60AdattoAlloScopo(float rt60At500) {
        // Recomputes the same line as getMaxRT60At500Hz, but without the null check on the
        // purpose.
        float maxAlloScopo = (float) (roomPurposeSelected.getCoefficienteAngolareRetta() * Math.log10(getVolume()) + roomPurposeSelected.getTermineNotoRetta());
        // Accepts values in the half-open band (max − offset, max]. With max 0.67 and offset 0.3,
        // 0.67 passes, 0.37 fails and 0.5 passes.
        if (rt60At500 <= maxAlloScopo && rt60At500 > maxAlloScopo - roomPurposeSelected.getOffsetPerLimiteMinimo()) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Reutilizza gli stessi parametri della funzione getMaxRT60At500Hz per determinare una via di mezzo rispetto
     * al limite minimo
     *
     * @return tempo di riverberazione ottimo a 500Hz
     */
    @Override
    public float getOptimalRT60At500() {
        // Same line as getMaxRT60At500Hz; it needs a selected purpose and a non-zero volume to
        // give a finite value.
        float maximumOptimalRT60At500 = (float) ((roomPurposeSelected.getCoefficienteAngolareRetta() * Math.log10(getVolume()) + roomPurposeSelected.getTermineNotoRetta()));
        float minimumOptimalRT60At500 = maximumOptimalRT60At500 - roomPurposeSelected.getOffsetPerLimiteMinimo();
        // The midpoint of the band, which equals max − offset/2. With max 0.67 and offset 0.3 this
        // is 0.52.
        float averageRT60At500 = (maximumOptimalRT60At500 + minimumOptimalRT60At500) / 2;
        return averageRT60At500;
    }
}
