/*
 * Holds a material's label, display name and coefficients, set only by the constructor and read
 * back through getters.
 */
package it.elsaza.apmcore.wizard.beans;

import java.io.Serializable;

public class CeilingMaterialBean implements Serializable {

    public String getLabel() {
        return this.label;
    }

    public String getName() {
        return this.name;
    }

    public float[] getCoefficients() {
        return this.coefficients;
    }

    private String label;
    private String name;
    /**
     * getCoefficients returns this array as is, so a caller's writes to it change this bean.
     */
    float coefficients[];

    public CeilingMaterialBean(String label, String localizedName, float coefficients[]) {
        this.label = label;
        this.name = localizedName;
        this.coefficients = coefficients;
    }

}
