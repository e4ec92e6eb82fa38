/*
 * Declares the advice operations: a mutable list of advice strings plus yes/no checks on the
 * current room's size, proportions and purpose, with no implementation here.
 */
package it.elsaza.apmcore.wizard.services;

import java.util.ArrayList;
import java.util.List;

public interface AdvicesService{

    public List<String> getAdvices();

    public void setAdvices(ArrayList<String> advices);

    public void addAdvices(String advice);

    public boolean isPurposeSpecialWithHighVolume();

    public boolean isVolumeTooSmall();

    public boolean isWallCorrectionNecessary();

    public boolean isCounterCeilingSufficient();

    public boolean isBigPrivateOffice();

    public boolean isMusicActivityPurpose();

}
