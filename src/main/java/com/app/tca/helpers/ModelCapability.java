package com.app.tca.helpers;

import com.starmicronics.starioextension.StarIoExt.Emulation;

/**
 * What the app needs to know about each Star printer model, by model index: the title shown in the
 * printer lists, the port settings passed to StarIOPort.getPort, the paper width in dots and the
 * command emulation. Index -1 stands for no model.
 */
public class ModelCapability {
    private static final int PAPER_TWO_INCH = 384;
    private static final int PAPER_THREE_INCH = 576;
    private static final int PAPER_FOUR_INCH = 832;

    private static final String[] TITLES = {
            "mPOP", "FVP10", "TSP100", "TSP650II", "TSP700II", "TSP800II", "SP700",
            "SM-S210i", "SM-S220i", "SM-S230i", "SM-T300i/T300", "SM-T400i", "SM-L200", "BSC10",
            "SM-S210i StarPRNT", "SM-S220i StarPRNT", "SM-S230i StarPRNT", "SM-T300i/T300 StarPRNT", "SM-T400i StarPRNT",
            "SM-L300", "mC-Print2", "mC-Print3"
    };

    // "" for desktop printers, "mini" for portable printers in ESC/POS mode, "Portable" for
    // portable printers in StarPRNT mode, "escpos" for ESC/POS desktop printers.
    private static final String[] PORT_SETTINGS = {
            "", "", "", "", "", "", "",
            "mini", "mini", "mini", "mini", "mini", "Portable", "escpos",
            "Portable", "Portable", "Portable", "Portable", "Portable",
            "Portable", "", ""
    };

    private static final int[] PAPER_SIZES = {
            PAPER_TWO_INCH, PAPER_THREE_INCH, PAPER_THREE_INCH, PAPER_THREE_INCH, PAPER_THREE_INCH, PAPER_FOUR_INCH, PAPER_THREE_INCH,
            PAPER_TWO_INCH, PAPER_TWO_INCH, PAPER_TWO_INCH, PAPER_THREE_INCH, PAPER_FOUR_INCH, PAPER_TWO_INCH, PAPER_THREE_INCH,
            PAPER_TWO_INCH, PAPER_TWO_INCH, PAPER_TWO_INCH, PAPER_THREE_INCH, PAPER_FOUR_INCH,
            PAPER_THREE_INCH, PAPER_TWO_INCH, PAPER_THREE_INCH
    };

    private static final Emulation[] EMULATIONS = {
            Emulation.StarPRNT, Emulation.StarLine, Emulation.StarGraphic, Emulation.StarLine, Emulation.StarLine, Emulation.StarLine, Emulation.StarDotImpact,
            Emulation.EscPosMobile, Emulation.EscPosMobile, Emulation.EscPosMobile, Emulation.EscPosMobile, Emulation.EscPosMobile, Emulation.StarPRNT, Emulation.EscPos,
            Emulation.StarPRNT, Emulation.StarPRNT, Emulation.StarPRNT, Emulation.StarPRNT, Emulation.StarPRNT,
            Emulation.StarPRNTL, Emulation.StarPRNT, Emulation.StarPRNT
    };

    private static boolean isModel(int model) {
        return model >= 0 && model < TITLES.length;
    }

    public static String getModelTitle(int model) {
        return isModel(model) ? TITLES[model] : "";
    }

    public static String getPortSettings(int model) {
        return isModel(model) ? PORT_SETTINGS[model] : "";
    }

    public static int getDefaultPaperSize(int model) {
        return isModel(model) ? PAPER_SIZES[model] : 0;
    }

    public static Emulation getEmulation(int model) {
        return isModel(model) ? EMULATIONS[model] : Emulation.None;
    }
}
