// Stand-in for the CliSiTef payment client's listener (a billing service, not rebuilt here).
package br.com.softwareexpress.sitef.android;

public interface ICliSiTefListener {

    void onData(int currentStage, int command, int fieldId, int minLength, int maxLength, byte[] input);

    void onTransactionResult(int currentStage, int resultCode);
}
