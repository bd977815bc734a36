package com.app.tca.models;

/**
 * One stored Star printer: the port found by the search, the model chosen for it and whether it
 * prints receipts ("R") or kitchen tickets ("K"). PrinterSettingManager keeps it as JSON.
 */
public class PrinterSettings {
    private int modelIndex;
    private String modelTitle;
    private String portName;
    private String portSettings;
    private String macAddress;
    private String modelName;
    private boolean cashDrawerOpenActiveHigh;
    private int paperSize;
    private String printerType;

    public PrinterSettings(int modelIndex, String modelTitle, String portName, String portSettings,
                           String macAddress, String modelName, boolean cashDrawerOpenActiveHigh,
                           int paperSize, String printerType) {
        this.modelIndex = modelIndex;
        this.modelTitle = modelTitle;
        this.portName = portName;
        this.portSettings = portSettings;
        this.macAddress = macAddress;
        this.modelName = modelName;
        this.cashDrawerOpenActiveHigh = cashDrawerOpenActiveHigh;
        this.paperSize = paperSize;
        this.printerType = printerType;
    }

    public int getModelIndex() {
        return modelIndex;
    }

    public String getModelTitle() {
        return modelTitle;
    }

    public String getPortName() {
        return portName;
    }

    public String getPortSettings() {
        return portSettings;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getPrinterType() {
        return printerType;
    }
}
