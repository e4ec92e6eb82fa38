/*
 * Ceiling material that also carries a web site string. Like DefaultCeilingMaterialBean, it
 * redeclares label, name and coefficients, hiding the superclass fields.
 */
package it.elsaza.apmcore.wizard.beans;

import java.io.Serializable;

public class SponsorMaterialBean extends CeilingMaterialBean implements Serializable {

    private String label;
    private String name;
    private String webSite;

    @Override
    public String getLabel() {
        return this.label;
    }

    @Override
    public String getName() {
        return this.name;
    }

    public String getWebSite() {
        return this.webSite;
    }

    float coefficients[];

    @Override
    public float[] getCoefficients() {
        return this.coefficients;
    }

    /**
     * webSite is the third argument; the other three are also passed to super, so both field sets
     * match.
     */
    public SponsorMaterialBean(String label, String localizedName, String webSite, float coefficients[]) {
        super(label, localizedName, coefficients);
        this.label = label;
        this.name = localizedName;
        this.webSite = webSite;
        this.coefficients = coefficients;
    }
}
