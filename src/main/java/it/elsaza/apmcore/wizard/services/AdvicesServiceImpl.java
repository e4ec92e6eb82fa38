/*
 * Implements the advice checks as a lazily created single instance. It keeps a growable list of
 * advice strings and answers boolean questions about the room held by the shared room repository.
 * No check caches a result: each one reads the repository's current dimensions, volume or purpose
 * label on every call, so answers follow whatever room is loaded at that moment.
 */
package it.elsaza.apmcore.wizard.services;

import it.elsaza.apmcore.wizard.repositories.RoomRepository;
import it.elsaza.apmcore.wizard.repositories.RoomRepositoryImpl;

import java.util.ArrayList;
import java.util.List;

public class AdvicesServiceImpl implements AdvicesService{

    /**
     * Created by the first getInstance call and returned unchanged by every later call.
     */
    private static AdvicesService advicesService = null;
    /**
     * Stays null until setAdvices or the first addAdvices, so getAdvices returns null before
     * either one.
     */
    private List<String> advices;
    /**
     * Fetched when the single instance is built; the checks below read its values on each call.
     */
    private RoomRepository stanza = RoomRepositoryImpl.getInstance();

    /**
     * Private, so instances come only through getInstance.
     */
    private AdvicesServiceImpl(){

    }

    public static AdvicesService getInstance(){
        if(advicesService == null)
            advicesService = new AdvicesServiceImpl();
        return advicesService;
    }


    @Override
    public List<String> getAdvices(){
        return advices;
    }

    public void setAdvices(ArrayList<String> advices){
        // Keeps the caller's list itself, so later addAdvices calls append to that same list.
        this.advices = advices;
    }

    public void addAdvices(String s){
        // Creating the list lazily lets callers add advice without calling setAdvices first.
        if(advices == null)
            advices = new ArrayList<String>();
        advices.add(s);
    }

    public boolean isBigPrivateOffice(){
        // Both plan sides must exceed three times the height (strict). For example, with height 3,
        // length 10 and width 9.5 both sides exceed 9, so the result is true when the label
        // matches; a length of exactly 9 gives false.
        if((stanza.getRoomPurposeSelected().getLabel().equals("UFFICIO_PRIVATO")) && (stanza.getLength() > (3 * stanza.getHeight())
                && (stanza.getWidth() > (3 * stanza.getHeight()))))
            return true;
        else
            return false;
    }

    public boolean isCounterCeilingSufficient(){
        // The plan sides must exceed three times the height and be under three times each other.
        // For example, length 10, width 4 and height 1 give 10 < 12 and 4 < 30, so true; a length
        // of 13 fails.
        if((stanza.getLength() > (3 * stanza.getHeight()) &&
                (stanza.getWidth() > (3 * stanza.getHeight())) && (stanza.getLength() < (3 * stanza.getWidth())) &&
                (stanza.getWidth() < (3 * stanza.getLength()))))
            return true;
        else
            return false;
    }

    public boolean isWallCorrectionNecessary(){
        // True for a plan stretched more than 3:1 either way, or for a height over twice both
        // sides. For example, length 4, width 1.5 and height 3.5 give no 3:1 ratio and 3.5 < 8, so
        // false.
        if((stanza.getLength() > (3 * stanza.getWidth()) || (stanza.getWidth() > (3 * stanza.getLength()))
                || (stanza.getHeight() > (2 * stanza.getWidth()) && (stanza.getHeight() > (2 * stanza.getLength())))))
            return true;
        else
            return false;
    }

    public boolean isVolumeTooSmall(){
        // The comparison is strict, so a volume of exactly 300 is not too small.
        if(stanza.getVolume() < (float)300.00)
            return true;
        else
            return false;
    }

    public boolean isPurposeSpecialWithHighVolume(){
        // The selected purpose and its label are dereferenced directly, so a purpose must be
        // selected first; label matching is exact and case-sensitive.
        if(stanza.getRoomPurposeSelected().getLabel().equals("RISTORANTE") ||
                stanza.getRoomPurposeSelected().getLabel().equals("REFETTORIO_MENSA") ||
                stanza.getRoomPurposeSelected().getLabel().equals("SALA_CONFERENZA_UNI11532SE"))
            return true;
        else
            return false;
    }

    public boolean isMusicActivityPurpose(){
        // True for any of seven exact purpose labels; anything else, including a different case,
        // gives false.
        if(stanza.getRoomPurposeSelected().getLabel().equals("RECORDING_STUDIO") || stanza.getRoomPurposeSelected().getLabel().equals("HOME_CINEMA") ||
                stanza.getRoomPurposeSelected().getLabel().equals("MUSICA_JAZZ") || stanza.getRoomPurposeSelected().getLabel().equals("MUSIC_DIN18041") ||
                stanza.getRoomPurposeSelected().getLabel().equals("MUSICA_RELIGIOSA") || stanza.getRoomPurposeSelected().getLabel().equals("MUSICA_SINFONICA") ||
                stanza.getRoomPurposeSelected().getLabel().equals("AULA_MUSICA"))
            return true;
        else
            return false;
    }
}
