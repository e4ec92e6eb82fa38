/*
 * Ceiling material variant whose own label, name and coefficients fields hide those of
 * CeilingMaterialBean; the overriding getters read these fields.
 */
package it.elsaza.apmcore.wizard.beans;

import java.io.Serializable;

public class DefaultCeilingMaterialBean extends CeilingMaterialBean implements Serializable {

    private String label;
    private String name;

    @Override
    public String getLabel() {
        return this.label;
    }

    @Override
    public String getName() {
        return this.name;
    }

    float coefficients[];

    @Override
    public float[] getCoefficients() {
        return this.coefficients;
    }

    public DefaultCeilingMaterialBean(String label, String localizedName, float coefficients[]) {
        // Both field sets receive the same values, so the superclass's fields agree with what the
        // overridden getters return.
        super(label, localizedName, coefficients);
        this.label = label;
        this.name = localizedName;
        this.coefficients = coefficients;
    }
}
