/*
 * Declares the room wizard contract. Its methods select a purpose and materials, set ceiling and
 * wall coverage percentages, compute an optimal value, and read reverberation times at five bands
 * from 250 Hz to 4 kHz plus mid-band values. They also produce a textual report, list material
 * names and mail a proposed correction. Android appears only as the Context that the mailing
 * method takes.
 */
package it.elsaza.apmcore.wizard.services;

import android.content.Context;

import it.elsaza.apmcore.wizard.beans.CeilingMaterialBean;
import it.elsaza.apmcore.wizard.beans.RoomPurposeBean;
import it.elsaza.apmcore.wizard.repositories.RoomRepository;

import java.util.ArrayList;
import java.util.List;

public interface WizardService {

    public List<RoomPurposeBean> getRoomPurposes();

    public void setRoomPurposeSelected(String purpose);

    public void setFloorMaterialSelected(String floorMaterial);

    /**
     * Exposes the room repository that the advice checks also read from.
     */
    public RoomRepository getRoom();

    public void onAdditionalInfoInserted(float cube, float square);



    public void setCeilingPercentage(float perc);
    public float getCeilingSurfaceCovered(String material);
    public CeilingMaterialBean getAbsorbingMaterialSelected();

    public void setAbsorbingCeilingMaterial(String material);
    public void setWallsPercentage(float perc);
    public float getWallSurfaceCovered(String material);
    public void setAnteOperamCeilingMaterial(String material);

    public float computeAOptimal();

    /**
     * One getter per octave band; the array getters below return several values at once.
     */
    public float getRT60at250Hz();
    public float getRT60at500Hz();
    public float getRT60at1kHz();
    public float getRT60at2kHz();
    public float getRT60at4kHz();

    /**
     * Returns an int whose meaning the implementing class defines.
     */
    public int buildTextualWizardReport(String filePrefix);
    public float[] getRt60NuovoArau();
    public float[] getRt60NuovoNE();
    public float getTMid();
    public float getRtMidNE();
    public float getRtMidArau();
    public ArrayList<String> getAvailableDefaultCeilingMaterialStrings();
    public ArrayList<String> getAvailableFloorMaterialStrings();
    /**
     * Returns nothing, so any outcome must be read through other members.
     */
    public void isMaterialOkForPurpose(String string);
    public ArrayList<String> usefulMaterialStringsList();

    /**
     * Takes an Android Context for sending, a file name and an int activity code.
     */
    public void sendRoomCorrectionProposedViaMail(Context context, String fileName, int activity);
    public void setDesignType(int designType);

}
