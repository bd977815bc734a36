package com.pax.poslink;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the PAX payment terminal that POSLink talks to. It approves what it is sent and
 * keeps, in memory for the life of the JVM, the transactions of its open batch and of the batches
 * it has closed, so that void, return and tip adjust find the original by its reference number,
 * the local reports are made from the open batch, and a batch close moves the open batch away.
 *
 * The card "presented" is a test card, set by system properties: pax.card.number (default
 * 4111111111111111; the card type follows from its first digits), pax.card.name (default
 * "TEST CARD") and pax.card.entry (the PLEntryMode code: 0 keyed, 1 swiped, 2 tapped,
 * 4 inserted; default 4). A sale with the same tender, amount, tip, ECR reference and card as one
 * approved in the last pax.dup.seconds seconds (default 60) is answered "DUP TRANSACTION" unless
 * its ExtData holds "<Force>T</Force>".
 */
class Terminal {

    // Names a request's Parse methods turn into codes: the code is the index. EDC codes 1 to 3
    // match tender codes 1 to 3.
    static final String[] TENDER_TYPES = {"UNKNOWN", "CREDIT", "DEBIT", "EBT_CASHBENEFIT"};
    static final String[] EDC_TYPES = {"ALL", "CREDIT", "DEBIT", "EBT"};
    static final String[] PAYMENT_TYPES = {"UNKNOWN", "SALE", "RETURN", "VOID", "ADJUST"};
    static final String[] REPORT_TYPES = {"UNKNOWN", "LOCALTOTALREPORT", "LOCALDETAILREPORT"};
    static final String[] BATCH_TYPES = {"UNKNOWN", "BATCHCLOSE"};
    static final String[] CARD_TYPES = {"UNKNOWN", "VISA", "MASTERCARD", "AMEX", "DISCOVER",
            "DINERCLUB", "ENROUTE", "JCB", "REVOLUTIONCARD", "OTHER"};

    private static final int SALE = 1, RETURN = 2, VOID = 3, ADJUST = 4;
    private static final int CREDIT = 1;
    private static final int LOCAL_TOTAL_REPORT = 1, LOCAL_DETAIL_REPORT = 2;
    private static final int BATCH_CLOSE = 1;
    // ManageRequest.TransType as the app sets it.
    private static final int GET_SIGNATURE = 5, DO_SIGNATURE = 10;

    /** One approved transaction. */
    private static class Record {
        String refNum;
        String origRefNum;
        String ecrRefNum;
        int type;
        int tender;
        long amount;
        long tip;
        String cardNumber;
        int cardType;
        String name;
        String entryMode;
        int batchNum;
        long time;
        boolean voided;
    }

    private static final List<Record> openBatch = new ArrayList<>();
    private static final List<Record> closedBatches = new ArrayList<>();
    private static int batchNum = 1;
    private static int lastRefNum;
    private static String signature;
    private static int signatureCount;

    static int code(String[] names, String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    static synchronized PaymentResponse payment(PaymentRequest request) {
        PaymentResponse response = new PaymentResponse();
        if (request.TransType == SALE) {
            sale(request, response);
        } else if (request.TransType == RETURN) {
            refund(request, response);
        } else if (request.TransType == VOID) {
            voidSale(request, response);
        } else if (request.TransType == ADJUST) {
            adjust(request, response);
        } else {
            response.ResultTxt = "TRANS TYPE NOT SUPPORTED";
        }
        log("payment " + name(PAYMENT_TYPES, request.TransType) + " Amount=" + request.Amount
                + " TipAmt=" + request.TipAmt + " OrigRefNum=" + request.OrigRefNum
                + " ExtData=" + request.ExtData + " -> " + response);
        return response;
    }

    private static void sale(PaymentRequest request, PaymentResponse response) {
        long amount = number(request.Amount);
        long tip = request.TipAmt.isEmpty() ? 0 : number(request.TipAmt);
        if (request.TenderType < 1 || request.TenderType >= TENDER_TYPES.length) {
            response.ResultTxt = "TENDER TYPE NOT SUPPORTED";
            return;
        }
        if (amount <= 0 || tip < 0) {
            response.ResultTxt = "INVALID AMOUNT";
            return;
        }
        String cardNumber = System.getProperty("pax.card.number", "4111111111111111");
        boolean force = request.ExtData.contains("<Force>T</Force>");
        long now = System.currentTimeMillis();
        long window = Long.getLong("pax.dup.seconds", 60L) * 1000L;
        for (Record r : openBatch) {
            if (!force && r.type == SALE && !r.voided && r.tender == request.TenderType
                    && r.amount == amount && r.tip == tip && r.ecrRefNum.equals(request.ECRRefNum)
                    && r.cardNumber.equals(cardNumber) && now - r.time < window) {
                response.ResultTxt = "DUP TRANSACTION";
                return;
            }
        }
        Record sale = new Record();
        sale.type = SALE;
        sale.tender = request.TenderType;
        sale.amount = amount;
        sale.tip = tip;
        sale.ecrRefNum = request.ECRRefNum;
        sale.cardNumber = cardNumber;
        sale.cardType = cardType(cardNumber);
        sale.name = System.getProperty("pax.card.name", "TEST CARD");
        sale.entryMode = System.getProperty("pax.card.entry", "4");
        record(sale);
        approve(response, sale);
    }

    /** A return of (part of) an earlier sale, which may be in a closed batch. */
    private static void refund(PaymentRequest request, PaymentResponse response) {
        Record orig = find(request.OrigRefNum, true);
        if (orig == null || orig.type != SALE) {
            response.ResultTxt = "TRANS NOT FOUND";
            return;
        }
        if (orig.voided) {
            response.ResultTxt = "ALREADY VOIDED";
            return;
        }
        long amount = request.Amount.isEmpty() ? orig.amount + orig.tip : number(request.Amount);
        if (amount <= 0) {
            response.ResultTxt = "INVALID AMOUNT";
            return;
        }
        Record refund = copy(orig, RETURN, request.ECRRefNum);
        refund.amount = amount;
        refund.tip = 0;
        record(refund);
        approve(response, refund);
    }

    /** A void of a sale or return of the open batch. */
    private static void voidSale(PaymentRequest request, PaymentResponse response) {
        Record orig = find(request.OrigRefNum, false);
        if (orig == null || orig.type == VOID) {
            response.ResultTxt = "TRANS NOT FOUND";
            return;
        }
        if (orig.voided) {
            response.ResultTxt = "ALREADY VOIDED";
            return;
        }
        orig.voided = true;
        Record voided = copy(orig, VOID, request.ECRRefNum);
        record(voided);
        approve(response, voided);
    }

    /** Sets the tip of a sale of the open batch to Amount (cents). */
    private static void adjust(PaymentRequest request, PaymentResponse response) {
        Record orig = find(request.OrigRefNum, false);
        if (orig == null || orig.type != SALE) {
            response.ResultTxt = "TRANS NOT FOUND";
            return;
        }
        if (orig.voided) {
            response.ResultTxt = "ALREADY VOIDED";
            return;
        }
        long tip = number(request.Amount);
        if (tip < 0) {
            response.ResultTxt = "INVALID AMOUNT";
            return;
        }
        orig.tip = tip;
        approve(response, orig);
    }

    static synchronized ReportResponse report(ReportRequest request) {
        ReportResponse response = new ReportResponse();
        List<Record> records = new ArrayList<>();
        for (Record r : openBatch) {
            if ((request.EDCType == 0 || request.EDCType == r.tender)
                    && (request.CardType == 0 || request.CardType == r.cardType)
                    && (request.PaymentType == 0 || request.PaymentType == r.type)) {
                records.add(r);
            }
        }
        if (request.TransType == LOCAL_TOTAL_REPORT) {
            // A voided sale and its void cancel out of the totals.
            int creditCount = 0;
            for (Record r : records) {
                if (r.tender == CREDIT && r.type != VOID && !r.voided) {
                    creditCount++;
                }
            }
            response.CreditCount = String.valueOf(creditCount);
        } else if (request.TransType == LOCAL_DETAIL_REPORT) {
            response.TotalRecord = String.valueOf(records.size());
            int index = request.RecordNum.isEmpty() ? -1 : (int) number(request.RecordNum);
            if (index >= 0 && index < records.size()) {
                response.BatchNum = String.valueOf(records.get(index).batchNum);
            }
        }
        log("report " + name(REPORT_TYPES, request.TransType) + " EDC=" + name(EDC_TYPES, request.EDCType)
                + " card=" + name(CARD_TYPES, request.CardType) + " type=" + name(PAYMENT_TYPES, request.PaymentType)
                + " RecordNum=" + request.RecordNum + " -> CreditCount=" + response.CreditCount
                + " TotalRecord=" + response.TotalRecord + " BatchNum=" + response.BatchNum);
        return response;
    }

    /** Closes the open batch (of one EDC type, or all): its records move to the closed batches. */
    static synchronized BatchResponse batch(BatchRequest request) {
        BatchResponse response = new BatchResponse();
        if (request.TransType != BATCH_CLOSE) {
            response.ResultTxt = "TRANS TYPE NOT SUPPORTED";
            return response;
        }
        List<Record> closing = new ArrayList<>();
        for (Record r : openBatch) {
            if (request.EDCType == 0 || request.EDCType == r.tender) {
                closing.add(r);
            }
        }
        response.ResultTxt = "OK";
        response.BatchNum = String.valueOf(batchNum);
        if (!closing.isEmpty()) {
            openBatch.removeAll(closing);
            closedBatches.addAll(closing);
            batchNum++;
        }
        log("batch close EDC=" + name(EDC_TYPES, request.EDCType) + " -> " + closing.size()
                + " records, BatchNum=" + response.BatchNum);
        return response;
    }

    /** Signature capture on the terminal's pad (10) and its fetch into a file (5). */
    static synchronized ManageResponse manage(ManageRequest request) {
        ManageResponse response = new ManageResponse();
        if (request.TransType == DO_SIGNATURE) {
            signatureCount++;
            signature = drawSignature(signatureCount);
            response.ResultTxt = "OK";
        } else if (request.TransType == GET_SIGNATURE) {
            if (signature == null) {
                response.ResultTxt = "NO SIGNATURE";
            } else {
                File dir = new File(request.SigSavePath.isEmpty() ? "." : request.SigSavePath);
                File file = new File(dir, "sig" + signatureCount + ".txt");
                try {
                    dir.mkdirs();
                    Writer out = new FileWriter(file);
                    try {
                        out.write(signature);
                    } finally {
                        out.close();
                    }
                    response.ResultTxt = "OK";
                    response.SigFileName = file.getPath();
                } catch (IOException e) {
                    response.ResultTxt = "FILE ERROR " + e.getMessage();
                }
            }
        } else {
            response.ResultTxt = "TRANS TYPE NOT SUPPORTED";
        }
        log("manage " + request.TransType + " -> " + response);
        return response;
    }

    /**
     * What a customer's pen leaves on the pad, as the terminal writes it: "x,y^" points, with
     * y 65535 where the pen is lifted. Here a wavy name and an underline, a little different each
     * time.
     */
    private static String drawSignature(int n) {
        StringBuilder points = new StringBuilder();
        for (int i = 0; i <= 60; i++) {
            int x = 20 + i * 5;
            int y = 60 + (int) Math.round(25 * Math.sin(i / 3.0 + n) + 10 * Math.cos(i / 1.5));
            points.append(x).append(',').append(y).append('^');
        }
        points.append("0,65535^");
        for (int x = 30; x <= 300; x += 30) {
            points.append(x).append(',').append(110 + n % 5).append('^');
        }
        points.append("0,65535^");
        return points.toString();
    }

    private static void record(Record r) {
        lastRefNum++;
        r.refNum = String.valueOf(lastRefNum);
        r.batchNum = batchNum;
        r.time = System.currentTimeMillis();
        openBatch.add(r);
    }

    private static Record copy(Record orig, int type, String ecrRefNum) {
        Record r = new Record();
        r.type = type;
        r.origRefNum = orig.refNum;
        r.ecrRefNum = ecrRefNum;
        r.tender = orig.tender;
        r.amount = orig.amount;
        r.tip = orig.tip;
        r.cardNumber = orig.cardNumber;
        r.cardType = orig.cardType;
        r.name = orig.name;
        r.entryMode = orig.entryMode;
        return r;
    }

    private static Record find(String refNum, boolean closedToo) {
        for (Record r : openBatch) {
            if (r.refNum.equals(refNum)) {
                return r;
            }
        }
        if (closedToo) {
            for (Record r : closedBatches) {
                if (r.refNum.equals(refNum)) {
                    return r;
                }
            }
        }
        return null;
    }

    private static void approve(PaymentResponse response, Record r) {
        response.ResultTxt = "OK";
        response.RefNum = r.refNum;
        response.CardType = CARD_TYPES[r.cardType];
        response.BogusAccountNum = r.cardNumber.substring(Math.max(0, r.cardNumber.length() - 4));
        response.ExtData = "<PLEntryMode>" + r.entryMode + "</PLEntryMode>"
                + "<PLNameOnCard>" + xml(r.name) + "</PLNameOnCard>"
                + "<BatchNum>" + r.batchNum + "</BatchNum>"
                + "<TipAmount>" + r.tip + "</TipAmount>";
    }

    /** The card type from the number's first digits. */
    private static int cardType(String number) {
        String digits = (number + "000000").substring(0, 6);
        int p2 = Integer.parseInt(digits.substring(0, 2));
        int p3 = Integer.parseInt(digits.substring(0, 3));
        int p4 = Integer.parseInt(digits.substring(0, 4));
        String type;
        if (digits.startsWith("4")) {
            type = "VISA";
        } else if ((p2 >= 51 && p2 <= 55) || (p4 >= 2221 && p4 <= 2720)) {
            type = "MASTERCARD";
        } else if (p2 == 34 || p2 == 37) {
            type = "AMEX";
        } else if (p4 == 6011 || p2 == 65 || (p3 >= 644 && p3 <= 649)) {
            type = "DISCOVER";
        } else if (p4 == 2014 || p4 == 2149) {
            type = "ENROUTE";
        } else if (p4 >= 3528 && p4 <= 3589) {
            type = "JCB";
        } else if (p2 == 36 || p2 == 38 || (p3 >= 300 && p3 <= 305)) {
            type = "DINERCLUB";
        } else {
            type = "OTHER";
        }
        return code(CARD_TYPES, type);
    }

    /** A whole number (cents, or a record number) from digits; -1 when the text is not one. */
    private static long number(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String name(String[] names, int code) {
        return code >= 0 && code < names.length ? names[code] : String.valueOf(code);
    }

    private static void log(String line) {
        if (LogSetting.isLoggable()) {
            System.out.println("PAX terminal: " + line);
        }
    }
}
