/*
 * Describes a room purpose by a label, three float parameters, an allowed volume range and the
 * string purposeForPurposeList. The constructor sets every field, and each field has a plain
 * getter and setter, so any value can be replaced after creation.
 */
package it.elsaza.apmcore.wizard.beans;

import java.io.Serializable;

public class RoomPurposeBean implements Serializable {

    private String label;
    private float coefficienteAngolareRetta;
    private float termineNotoRetta;
    private float offsetPerLimiteMinimo;
    /**
     * The 50 default, and the 2000 below, are always replaced, because the only constructor
     * assigns both fields.
     */
    private int minVolumeAdattoAlloScopo = 50;
    private int maxVolumeAdattoAlloScopo = 2000;
    private String purposeForPurposeList;

    /**
     * Stores the arguments exactly as given. For example, passing 100 as the minimum and 80 as the
     * maximum is kept, because the two bounds are never compared here.
     */
    public RoomPurposeBean(String label, float coefficienteAngolareRetta, float termineNotoRetta, float offsetPerLimiteMinimo, int minVolumeAdattoAlloScopo, int maxVolumeAdattoAlloScopo, String purposeForPurposeList) {
        this.label = label;
        this.coefficienteAngolareRetta = coefficienteAngolareRetta;
        this.termineNotoRetta = termineNotoRetta;
        this.offsetPerLimiteMinimo = offsetPerLimiteMinimo;
        this.minVolumeAdattoAlloScopo = minVolumeAdattoAlloScopo;
        this.maxVolumeAdattoAlloScopo = maxVolumeAdattoAlloScopo;
        this.purposeForPurposeList = purposeForPurposeList;
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public float getCoefficienteAngolareRetta() {
        return this.coefficienteAngolareRetta;
    }

    public float getTermineNotoRetta() {
        return this.termineNotoRetta;
    }

    public float getOffsetPerLimiteMinimo() {
        return this.offsetPerLimiteMinimo;
    }

    public int getMinVolumeAdattoAlloScopo() {
        return this.minVolumeAdattoAlloScopo;
    }

    public int getMaxVolumeAdattoAlloScopo() {
        return this.maxVolumeAdattoAlloScopo;
    }

    public String getPurposeForPurposeList() {
        return this.purposeForPurposeList;
    }

    public void setCoefficienteAngolareRetta(float coefficienteAngolareRetta) {
        this.coefficienteAngolareRetta = coefficienteAngolareRetta;
    }

    public void setTermineNotoRetta(float termineNotoRetta) {
        this.termineNotoRetta = termineNotoRetta;
    }

    public void setOffsetPerLimiteMinimo(float offsetPerLimiteMinimo) {
        this.offsetPerLimiteMinimo = offsetPerLimiteMinimo;
    }

    /**
     * Takes any int, including one above the current maximum.
     */
    public void setMinVolumeAdattoAlloScopo(int minVolumeAdattoAlloScopo) {
        this.minVolumeAdattoAlloScopo = minVolumeAdattoAlloScopo;
    }

    public void setMaxVolumeAdattoAlloScopo(int maxVolumeAdattoAlloScopo) {
        this.maxVolumeAdattoAlloScopo = maxVolumeAdattoAlloScopo;
    }

    public void setPurposeForPurposeList(String purposeForPurposeList) {
        this.purposeForPurposeList = purposeForPurposeList;
    }
}
