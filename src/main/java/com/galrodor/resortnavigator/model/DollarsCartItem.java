package com.galrodor.resortnavigator.model;

import java.util.List;

/**
 * A purchase of resort dollars waiting for checkout, stored under
 * "user-written/system-data/dollars-cart/<uid>".
 */
public class DollarsCartItem {

    /**
     * The buyer's name and e-mail.
     */
    private String name;
    private String email;
    /**
     * Who receives the dollars, and how much each.
     */
    private List<DollarsAssignees> assignees;
    /**
     * The amount to pay.
     */
    private double total;
    /**
     * When the purchase was submitted, in epoch milliseconds.
     */
    private long createTime;

    public DollarsCartItem() { }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public List<DollarsAssignees> getAssignees() {
        return assignees;
    }

    public void setAssignees(List<DollarsAssignees> assignees) {
        this.assignees = assignees;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    /**
     * One recipient of purchased dollars.
     */
    public static class DollarsAssignees {

        private String name;
        private String email;
        /**
         * The dollars this recipient gets.
         */
        private double amount;

        public DollarsAssignees() { }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public double getAmount() {
            return amount;
        }

        public void setAmount(double amount) {
            this.amount = amount;
        }
    }
}
