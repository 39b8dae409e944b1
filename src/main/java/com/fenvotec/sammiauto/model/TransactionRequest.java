/*
 * Holds the nine settings of one card payment request, all given to the constructor and read back
 * through getters; with no setters, a request cannot change once built.
 */
package com.fenvotec.sammiauto.model;

public class TransactionRequest {
    private String type;
    /**
     * Boxed, so unlike the int and boolean fields it can be null.
     */
    private Long amount;
    private String typeTransaction;
    private String creditType;
    private int installment;
    private boolean isTyped;
    private boolean isPreAuth;
    private String interestType;
    private boolean printReceipt;

    /**
     * Stores each argument as given, with no checks, so null strings pass straight through to the
     * getters.
     */
    public TransactionRequest(String type, Long amount, String typeTransaction, String creditType, int installment, boolean isTyped, boolean isPreAuth, String interestType, boolean printReceipt) {
        this.type = type;
        this.amount = amount;
        this.typeTransaction = typeTransaction;
        this.creditType = creditType;
        this.installment = installment;
        this.isTyped = isTyped;
        this.isPreAuth = isPreAuth;
        this.interestType = interestType;
        this.printReceipt = printReceipt;
    }

    // Getters para todos los campos
    public String getType() { return type; }

    public Long getAmount() {
        return amount;
    }

    public String getTypeTransaction(){
        return typeTransaction;
    }

    public String getCreditType() {
        return creditType;
    }

    public int getInstallments() {
        return installment;
    }

    public boolean isTyped() {
        return isTyped;
    }

    public boolean isPreAuth() {
        return isPreAuth;
    }

    public String getInterestType() {
        return interestType;
    }

    public boolean isPrintReceipt() {
        return printReceipt;
    }
}
