package com.galrodor.resortnavigator.model;

/**
 * One charge on a PMS booking, read with Gson from the pmsIntegration "get_charges" answer.
 */
public class PMSCharge {

    /**
     * The charged amount.
     */
    private Double amount;
    /**
     * What the charge is for.
     */
    private String description;

    public PMSCharge() { }

    public Double getAmount() {
        return amount;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
