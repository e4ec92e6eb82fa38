/*
 * Declares the shared state of a room being set up in the wizard: its dimensions, glass area,
 * chosen floor, ceiling and absorbing materials, and chosen purpose. It also declares the values
 * derived from that state: surfaces, volume and reverberation-time (RT60) limits at 500 Hz.
 * Callers set the dimensions and a purpose first, then read the derived values, which depend on
 * both.
 */
package it.elsaza.apmcore.wizard.repositories;

import it.elsaza.apmcore.wizard.beans.CeilingMaterialBean;
import it.elsaza.apmcore.wizard.beans.DefaultCeilingMaterialBean;
import it.elsaza.apmcore.wizard.beans.FloorMaterialBean;
import it.elsaza.apmcore.wizard.beans.RoomPurposeBean;

import java.util.List;

public interface RoomRepository {

    /**
     * String codes that identify room purposes; each purpose bean built by the implementation
     * carries one of them.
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

    FloorMaterialBean getFloorMaterialSelected();

    void setFloorMaterialSelected(FloorMaterialBean floorMaterialSelected);

    /**
     * Purposes are split into a basic list and an additional list; only the additional list has a
     * setter in this contract.
     */
    List<RoomPurposeBean> getBasicRoomPurposes();

    List<RoomPurposeBean> getAdditionalRoomPurposes();

    void setAdditionalRoomPurposes(List<RoomPurposeBean> additionalRoomPurposes);

    RoomPurposeBean getRoomPurposeSelected();

    void setRoomPurposeSelected(RoomPurposeBean roomPurposeSelected);

    DefaultCeilingMaterialBean getAnteOperamCeilingMaterial();

    void setAnteOperamCeilingMaterial(DefaultCeilingMaterialBean anteOperamCeilingMaterial);

    CeilingMaterialBean getAbsorbingMaterialSelected();

    void setAbsorbingMaterialSelected(CeilingMaterialBean absorbingMaterialSelected);

    float getPerimeter();

    void setPerimeter(float perimeter);

    float getFloorSurface();

    void setFloorSurface(float floorSurface);

    float getHeight();

    void setHeight(float height);

    float getGlassSurface();

    void setGlassSurface(float glassSurface);

    float getWidth();

    void setWidth(float width);

    float getLength();

    void setLength(float length);

    /**
     * Derived from perimeter, floor surface and height rather than stored, so it has no setter.
     */
    float getTotalSurface();

    float getWallSurface();

    float getVolume();

    /**
     * Yields 0 when the volume or the selected purpose's line parameters make the estimate
     * undefined.
     */
    float getOptimalRT60BasedOnVolume();

    boolean isVolumeAdattoAlloScopo();

    double getMaxRT60At500Hz();

    /**
     * Tests a measured or computed 500 Hz value against the band allowed for the selected purpose
     * and volume.
     */
    boolean isRT60AdattoAlloScopo(float rt60At500);

    float getOptimalRT60At500();

    /**
     * Writes the same value that setAnteOperamCeilingMaterial writes in the implementation.
     */
    void setDefaultCeilingMaterial(DefaultCeilingMaterialBean ceilingMaterial);
}
